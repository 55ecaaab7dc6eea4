package app.bridge;

/** ScheduledTripAlarmReceiver's companion object; nothing is called on it. */
public final class AlarmReceiverCompanion {
}
