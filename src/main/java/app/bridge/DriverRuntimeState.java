/*
 * Immutable snapshot of a driver's session, trip and device settings with value semantics. Every
 * field is set once in the constructor, and equals, hashCode and toString each cover all sixteen
 * fields in the same order.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class DriverRuntimeState {
    /**
     * endpoint, mobile, authToken, appVersion, installationId, fcmToken and activeTripCode must be
     * non-null: equals and hashCode call methods on them directly, so a null one throws
     * NullPointerException.
     */
    public final String endpoint;
    public final int driverId;
    public final String mobile;
    public final String authToken;
    public final boolean isOnline;
    public final boolean isAvailable;
    public final int intervalSeconds;
    public final String appVersion;
    public final String installationId;
    public final String fcmToken;
    public final int activeTripId;
    public final String activeTripCode;
    /**
     * originLat and originLng are the only nullable fields. A null coordinate equals only another
     * null and hashes to 0.
     */
    public final Double originLat;
    public final Double originLng;
    public final boolean canStartTrip;
    public final int arrivalAlertedTripId;

    /**
     * Arguments are stored as given, with no validation.
     */
    public DriverRuntimeState(String endpoint, int driverId, String mobile, String authToken, boolean isOnline, boolean isAvailable, int intervalSeconds, String appVersion, String installationId, String fcmToken, int activeTripId, String activeTripCode, Double originLat, Double originLng, boolean canStartTrip, int arrivalAlertedTripId) {
        this.endpoint = endpoint;
        this.driverId = driverId;
        this.mobile = mobile;
        this.authToken = authToken;
        this.isOnline = isOnline;
        this.isAvailable = isAvailable;
        this.intervalSeconds = intervalSeconds;
        this.appVersion = appVersion;
        this.installationId = installationId;
        this.fcmToken = fcmToken;
        this.activeTripId = activeTripId;
        this.activeTripCode = activeTripCode;
        this.originLat = originLat;
        this.originLng = originLng;
        this.canStartTrip = canStartTrip;
        this.arrivalAlertedTripId = arrivalAlertedTripId;
    }

    @Override
    public final boolean equals(Object other) {
        // The same reference short-circuits to true. Otherwise the fields are checked in
        // declaration order, and the first difference returns false.
        if (this != other) {
            if (!(other instanceof DriverRuntimeState)) {
                return false;
            }
            DriverRuntimeState state = (DriverRuntimeState) other;
            // Intrinsics.areEqual compares the Double coordinates null-safely and falls back to
            // Double.equals, so NaN equals NaN while 0.0 differs from -0.0.
            if (!this.endpoint.equals(state.endpoint) || this.driverId != state.driverId || !this.mobile.equals(state.mobile) || !this.authToken.equals(state.authToken) || this.isOnline != state.isOnline || this.isAvailable != state.isAvailable || this.intervalSeconds != state.intervalSeconds || !this.appVersion.equals(state.appVersion) || !this.installationId.equals(state.installationId) || !this.fcmToken.equals(state.fcmToken) || this.activeTripId != state.activeTripId || !this.activeTripCode.equals(state.activeTripCode) || !Intrinsics.areEqual(this.originLat, state.originLat) || !Intrinsics.areEqual(this.originLng, state.originLng) || this.canStartTrip != state.canStartTrip || this.arrivalAlertedTripId != state.arrivalAlertedTripId) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier polynomial: the running total is multiplied by 31 after every
        // field but the last. The endpoint hash therefore ends up weighted by 31^15 and
        // arrivalAlertedTripId by 1, and int overflow simply wraps.
        int result = this.endpoint.hashCode() * 31;
        result = (Integer.hashCode(this.driverId) + result) * 31;
        result = (this.mobile.hashCode() + result) * 31;
        result = (this.authToken.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.isOnline) + result) * 31;
        result = (Boolean.hashCode(this.isAvailable) + result) * 31;
        result = (Integer.hashCode(this.intervalSeconds) + result) * 31;
        result = (this.appVersion.hashCode() + result) * 31;
        result = (this.installationId.hashCode() + result) * 31;
        result = (this.fcmToken.hashCode() + result) * 31;
        result = (Integer.hashCode(this.activeTripId) + result) * 31;
        result = (this.activeTripCode.hashCode() + result) * 31;
        Double coordinate = this.originLat;
        // A null coordinate contributes 0, which matches the null-equals-null rule in equals, so
        // equal states always share a hash.
        result = (result + (coordinate == null ? 0 : coordinate.hashCode())) * 31;
        coordinate = this.originLng;
        result = (result + (coordinate == null ? 0 : coordinate.hashCode())) * 31;
        result = (Boolean.hashCode(this.canStartTrip) + result) * 31;
        return Integer.hashCode(this.arrivalAlertedTripId) + result;
    }

    @Override
    public final String toString() {
        // Every field is printed as stored, and null values appear as the text null.
        return "DriverRuntimeState(endpoint=" + this.endpoint + ", driverId=" + this.driverId + ", mobile=" + this.mobile + ", authToken=" + this.authToken + ", isOnline=" + this.isOnline + ", isAvailable=" + this.isAvailable + ", intervalSeconds=" + this.intervalSeconds + ", appVersion=" + this.appVersion + ", installationId=" + this.installationId + ", fcmToken=" + this.fcmToken + ", activeTripId=" + this.activeTripId + ", activeTripCode=" + this.activeTripCode + ", originLat=" + this.originLat + ", originLng=" + this.originLng + ", canStartTrip=" + this.canStartTrip + ", arrivalAlertedTripId=" + this.arrivalAlertedTripId + ')';
    }
}
