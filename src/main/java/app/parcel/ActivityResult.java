/*
 * Parcelable record of an activity result: the request code, the result code and the returned
 * Intent. writeToParcel opens an object header, writes each value under field ids 1 to 3, and then
 * hands the start position back to endObjectHeader to close the frame. A reader must use the same
 * ids.
 */
package app.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import creators.ParcelCreator;

import core.AppLifecycle;

public final class ActivityResult extends safeparcel.SafeParcelBase {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new ParcelCreator(15);
    public final Intent data;
    public final int requestCode;
    public final int resultCode;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override // safeparcel.SafeParcelBase
    public final void writeToParcel(Parcel parcel, int flags) {
        // The position returned here must be passed to endObjectHeader after the last field is
        // written.
        int headerStart = AppLifecycle.beginObjectHeader(parcel, 20293);
        AppLifecycle.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(this.requestCode);
        AppLifecycle.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(this.resultCode);
        AppLifecycle.writeParcelableField(parcel, 3, this.data, flags);
        AppLifecycle.endObjectHeader(parcel, headerStart);
    }
}
