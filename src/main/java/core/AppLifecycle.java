/*
 * Low-level writer for the numbered-field parcel layout: an object field is opened with a
 * placeholder size, filled by the caller, then closed by patching the real size in. Begin and end
 * calls must be paired and nested, because end relies on the start position that begin returned.
 */
package core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes parcels as numbered fields. Each field starts with an int header: the field id in the
 * low 16 bits and its size in bytes in the high 16, or 0xFFFF there and the size in the next int.
 * An object is such a field whose contents are its own fields.
 */
public final class AppLifecycle {
    private static final int LONG_SIZE = 0xFFFF0000;

    private AppLifecycle() {
    }

    /** Starts a field whose size is known at its end; returns where its contents start. */
    public static int beginObjectHeader(Parcel parcel, int id) {
        parcel.writeInt(LONG_SIZE | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Writes the size of the field that began at start. */
    public static void endObjectHeader(Parcel parcel, int start) {
        // For example, a begin at position 0 writes 8 bytes and returns 8; after 12 bytes of
        // contents end is 20, so 12 goes into the placeholder at 4 and the position goes back to
        // 20.
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeFieldHeader(Parcel parcel, int id, int size) {
        // Sizes up to 0xFFFE fit the short form, so id 3 with 8 bytes becomes 0x00080003; larger
        // sizes use the two-int form.
        if (size >= 0xFFFF) {
            parcel.writeInt(LONG_SIZE | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt((size << 16) | id);
        }
    }

    /** A null value writes no field. */
    public static void writeParcelableField(Parcel parcel, int id, Parcelable value, int flags) {
        if (value != null) {
            int start = beginObjectHeader(parcel, id);
            value.writeToParcel(parcel, flags);
            endObjectHeader(parcel, start);
        }
    }

    /** A null value writes no field. */
    public static void writeStringField(Parcel parcel, int id, String value) {
        if (value != null) {
            int start = beginObjectHeader(parcel, id);
            parcel.writeString(value);
            endObjectHeader(parcel, start);
        }
    }
}
