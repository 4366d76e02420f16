/*
 * Holds a list of text entries, each made of header, description, note, source and url strings,
 * and writes it to an Android Parcel. The outer object writes its list as a typed list, which
 * calls each InfoText's writeToParcel in turn. Equality and hashing of the outer object defer to
 * the list, and so to the field-by-field comparison in InfoText.
 */
package org.calrera.sal;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelCreator;

import java.util.ArrayList;
import java.util.Objects;

public class InfoTexts implements Parcelable {
    public static final Creator<InfoTexts> CREATOR
            = new ParcelCreator(21);

    /**
     * The no-argument constructor starts this list empty, while the int constructor leaves it
     * null; equals, hashCode and writeToParcel all read it directly.
     */
    public ArrayList<InfoText> texts;

    public InfoTexts() {
        texts = new ArrayList<>();
    }

    // leaves the list unset
    public InfoTexts(int i) {}

    @Override
    public final boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass() && texts.equals(((InfoTexts) o).texts);
    }

    @Override
    public final int hashCode() {
        return texts.hashCode();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // writeTypedList writes the element count and then each element's own fields, with no
        // class names, so the reading side must already know the element type.
        out.writeTypedList(texts);
    }

    public static class InfoText implements Parcelable {
        public String header;
        public String description;
        public String note;
        public String source;
        public String url;

        public static final Creator<InfoText> CREATOR = new InfoTextCreator();

        @Override
        public final boolean equals(Object o) {
            return this == o
                    || o != null
                    && getClass() == o.getClass()
                    && Objects.equals(header, ((InfoText) o).header)
                    && Objects.equals(description, ((InfoText) o).description)
                    && Objects.equals(note, ((InfoText) o).note)
                    && Objects.equals(source, ((InfoText) o).source)
                    && Objects.equals(url, ((InfoText) o).url);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(
                    header,
                    description,
                    note,
                    source,
                    url
            );
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel out, int flags) {
            // The five strings go out in this fixed order, and whatever reads an InfoText back
            // must take them in the same order.
            out.writeString(header);
            out.writeString(description);
            out.writeString(note);
            out.writeString(source);
            out.writeString(url);
        }
    }
}
