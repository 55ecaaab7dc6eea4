/*
 * Parcelable that pairs an int code with metadata and a payload, both written as nested
 * parcelables. Fields go out in id order 1, 2, 3 inside one object header, whose start position is
 * passed back to endObjectHeader once every field is written.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;

import core.AppLifecycle;

import response.ResultPayload;

public final class ResultPair extends safeparcel.SafeParcelBase {
    public static final Parcelable.Creator<ResultPair> CREATOR = new ParcelCreator(17);
    public final int code;
    public final status.ResultMetadata metadata;
    public final ResultPayload payload;

    public ResultPair(int code, status.ResultMetadata metadata, ResultPayload payload) {
        this.code = code;
        this.metadata = metadata;
        this.payload = payload;
    }

    @Override // safeparcel.SafeParcelBase
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = AppLifecycle.beginObjectHeader(parcel, 20293);
        AppLifecycle.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(this.code);
        // Both nested parcelables receive the caller's flags unchanged.
        AppLifecycle.writeParcelableField(parcel, 2, this.metadata, flags);
        AppLifecycle.writeParcelableField(parcel, 3, this.payload, flags);
        AppLifecycle.endObjectHeader(parcel, headerStart);
    }
}
