/*
 * Declares the abstract database type whose only added member yields a JourneyDao.
 */
package org.calrera.db;

import A0.y_2;

import data.JourneyDao;

public abstract class CoreDatabase extends y_2 {

    public abstract JourneyDao journeyDao();

}
