/*
 * Concrete CoreDatabase that builds its single JourneyDao lazily and passes itself into every
 * helper object it creates. The overrides return fixed values: an i_2 tied to the "journeys" name,
 * a CoreDatabaseOpenDelegate bound to this instance, an empty list, an empty set, and a map with
 * one JourneyDao entry.
 */
package org.calrera.db;

import A0.D_2;
import A0.G_2;
import A0.i_2;

import F4.j_2;

import G4.t_2;

import U4.o_2;

import data.CoreDatabaseOpenDelegate;
import data.JourneyDao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CoreDatabase_Impl extends CoreDatabase {

    // DAO instance, created on first access
    public final j_2 journeyDaoLazy = new j_2(new G_2(7, this));

    @Override // A0.y_2
    public final i_2 e() {
        // The two maps are created empty, so "journeys" is the only name this object is given.
        return new i_2(this, new LinkedHashMap(), new LinkedHashMap(), "journeys");
    }

    @Override // A0.y_2
    public final D_2 f() {
        return new CoreDatabaseOpenDelegate(this);
    }

    @Override // A0.y_2
    public final List d(LinkedHashMap linkedHashMap) {
        // The argument is ignored, and each call returns a new empty list.
        return new ArrayList();
    }

    @Override // A0.y_2
    public final Set j() {
        return new LinkedHashSet();
    }

    @Override // A0.y_2
    public final LinkedHashMap k() {
        // The DAO requires no type converters
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put(o_2.a(JourneyDao.class), t_2.A);
        return linkedHashMap;
    }

    @Override // org.calrera.db.CoreDatabase
    public final JourneyDao journeyDao() {
        // Every call reads the same journeyDaoLazy holder, so that holder decides whether the DAO
        // is built once or again.
        return (JourneyDao) this.journeyDaoLazy.getValue();
    }
}
