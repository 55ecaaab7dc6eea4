/*
 * Base for parcelables written through AppLifecycle: describeContents reports no special contents,
 * and writeToParcel writes one empty object field.
 */
package safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import core.AppLifecycle;

/** A parcelable written as numbered fields; one that has no fields writes an empty object. */
public abstract class SafeParcelBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Ending right after beginning patches in a size of 0, so only the 8-byte header is
        // written.
        AppLifecycle.endObjectHeader(parcel, AppLifecycle.beginObjectHeader(parcel, 20293));
    }
}
