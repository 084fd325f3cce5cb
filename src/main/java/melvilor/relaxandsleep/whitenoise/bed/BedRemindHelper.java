package melvilor.relaxandsleep.whitenoise.bed;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.widget.RemoteViews;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.notification.NotificationHelper;
import melvilor.relaxandsleep.whitenoise.service.RemindService;
import melvilor.relaxandsleep.whitenoise.util.DateTimeUtil;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

/**
 * Books the bedtime reminder job (service.RemindService) and shows the reminder notification.
 */
public class BedRemindHelper {

    private static final int JOB_ID = 1001;
    private static final int NOTIFICATION_ID = 2024;
    /** How long after the planned time the job may still be run. */
    private static final long DEADLINE_MILLIS = 5 * 60 * 1000;

    /**
     * Schedules RemindService at the next occurrence of the saved time (today while it is still
     * ahead, else tomorrow) with that time as extra `extra_bedremind_time`; with the reminder
     * off, cancels the job.
     */
    public static void scheduleNextRemind(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        BedRemindModel model = MixManager.getInstance(context).getBedRemindModel();
        if (!model.isEnabled()) {
            Logger.debug("cancel bed remind");
            // Cancels by the fixed JOB_ID, the same id that schedule uses.
            scheduler.cancel(JOB_ID);
            return;
        }
        long remindTime = getNextRemindTime(model.getHour(), model.getMinute());
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("extra_bedremind_time", remindTime);
        // Positive, because getNextRemindTime only returns a time that is still ahead.
        long delay = remindTime - System.currentTimeMillis();
        // The fixed JOB_ID makes each schedule replace the pending reminder job, so only one is
        // ever booked.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, RemindService.class))
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay + DEADLINE_MILLIS)
                .setExtras(extras)
                .build();
        scheduler.schedule(job);
        Logger.debug("scheduleNextRemind " + DateTimeUtil.formatDateTime(remindTime));
    }

    static long getNextRemindTime(int hour, int minute) {
        long time = DateTimeUtil.toTimeMillis(hour, minute);
        // A time equal to now counts as passed. With 22:30 saved and the clock at 23:00, the
        // reminder moves to 22:30 tomorrow.
        if (time <= System.currentTimeMillis()) {
            // The numbers are not zero-padded: 22:05 gives "22:5:0".
            time = DateTimeUtil.parseDateTimeMillis(DateTimeUtil.getDateAfterDays(1) + " " + hour + ":" + minute + ":0");
        }
        return time;
    }

    /**
     * Brings the reminder of the planned time to the user: posts the bedtime notification, which
     * opens the app when tapped.
     */
    public static void showRemindNotification(Context context, long remindTimeMillis) {
        NotificationHelper helper = new NotificationHelper(context);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_notification_remind);
        rv.setTextViewText(R.id.tv_remind_text, context.getString(R.string.bed_remind_notification_text, DateTimeUtil.formatTime(remindTimeMillis)));
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT, so every reminder reuses one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = helper.buildNotification(rv, contentIntent);
        // The fixed id makes a new reminder replace the last one instead of stacking.
        helper.getNotificationManager().notify(NOTIFICATION_ID, notification);
    }
}
