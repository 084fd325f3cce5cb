package melvilor.relaxandsleep.whitenoise.bed;

/**
 * The bedtime reminder as saved: on or off and the time of day.
 */
public class BedRemindModel {

    /**
     * Fields are final, so a changed setting means a new instance rather than an update.
     */
    private final boolean enabled;
    private final int hour;
    private final int minute;

    public BedRemindModel(boolean enabled, int hour, int minute) {
        this.enabled = enabled;
        this.hour = hour;
        this.minute = minute;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
