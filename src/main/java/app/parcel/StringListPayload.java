/*
 * Parcelable carrying an optional list of strings and a tag, framed in one object header.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;

import core.AppLifecycle;

import java.util.ArrayList;
import java.util.List;

public final class StringListPayload extends safeparcel.SafeParcelBase {
    public static final Parcelable.Creator<StringListPayload> CREATOR = new ParcelCreator(16);
    public final List names;
    public final String tag;

    public StringListPayload(String tag, ArrayList names) {
        this.names = names;
        this.tag = tag;
    }

    @Override // safeparcel.SafeParcelBase
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = AppLifecycle.beginObjectHeader(parcel, 20293);
        List list = this.names;
        // A null list writes nothing for field 1, so a reader sees the field as absent. An empty
        // list still writes a frame holding a zero-length string list.
        if (list != null) {
            // The list gets its own frame, opened with field id 1 and closed with the returned
            // start position.
            int listStart = AppLifecycle.beginObjectHeader(parcel, 1);
            parcel.writeStringList(list);
            AppLifecycle.endObjectHeader(parcel, listStart);
        }
        AppLifecycle.writeStringField(parcel, 2, this.tag);
        AppLifecycle.endObjectHeader(parcel, headerStart);
    }
}
