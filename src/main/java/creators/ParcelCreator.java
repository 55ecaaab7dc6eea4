/*
 * Parcelable.Creator shared by three result types and chosen by kind: it reads an outer object
 * header, collects fields 0 to 3 into an array by id, then builds that kind's object from them.
 * newArray follows the same kind switch.
 */
package creators;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ActivityResult;
import app.parcel.ResultPair;
import app.parcel.StringListPayload;

import java.util.ArrayList;

import response.ResultPayload;
import status.ResultMetadata;

/**
 * Reads back what core.AppLifecycle wrote: kind 15 an ActivityResult, 16 a StringListPayload, 17 a
 * ResultPair. A field that is absent stays null, or 0 for an int.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // end is the position just after the object's contents, whichever header form held the
        // size.
        int end = fieldSize(parcel, parcel.readInt());
        end += parcel.dataPosition();
        Object[] fields = new Object[4];
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int id = header & 0xFFFF;
            int fieldEnd = fieldSize(parcel, header);
            fieldEnd += parcel.dataPosition();
            // Ids of 4 or more are not kept, and reading still moves on because every field is
            // skipped to its own end.
            if (id < fields.length) {
                fields[id] = readField(id, parcel);
            }
            // Jumping to fieldEnd also passes over contents readField leaves unread, such as a
            // kind 17 metadata or payload field, for which it returns a new empty instance.
            parcel.setDataPosition(fieldEnd);
        }
        parcel.setDataPosition(end);
        switch (kind) {
            case 15:
                return new ActivityResult(intField(fields[1]), intField(fields[2]), (Intent) fields[3]);
            case 16:
                return new StringListPayload((String) fields[2], (ArrayList) fields[1]);
            default:
                return new ResultPair(intField(fields[1]), (ResultMetadata) fields[2], (ResultPayload) fields[3]);
        }
    }

    private Object readField(int id, Parcel parcel) {
        // Kind and id form one key, so kind 16 field 1 gives 161, a string list; any pair not
        // listed is read as an int.
        switch (kind * 10 + id) {
            case 153:
                return Intent.CREATOR.createFromParcel(parcel);
            case 161:
                return parcel.createStringArrayList();
            case 162:
                return parcel.readString();
            case 172:
                return new ResultMetadata();
            case 173:
                return new ResultPayload();
            default:
                return parcel.readInt();
        }
    }

    private static int fieldSize(Parcel parcel, int header) {
        // A high half of all ones means the size is in the next int; otherwise the high 16 bits
        // are the size.
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }

    private static int intField(Object value) {
        return value != null ? (Integer) value : 0;
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 15:
                return new ActivityResult[size];
            case 16:
                return new StringListPayload[size];
            default:
                return new ResultPair[size];
        }
    }
}
