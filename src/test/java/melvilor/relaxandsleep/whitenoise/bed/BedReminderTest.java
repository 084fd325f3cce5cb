/*
 * Robolectric tests of the bedtime reminder, driven through the real screens and through a
 * JobService run by hand. The reminder screen's switch books a one-off JobScheduler job whose
 * extras carry the planned time in milliseconds. Running RemindService with those extras shows a
 * high-importance notification when the run is near that time, and books the next job whenever the
 * reminder is on. Tests share the application's JobScheduler and NotificationManager, whose
 * Robolectric shadows list the pending jobs and posted notifications. Where no screen is needed,
 * the reminder settings are stored in SharedPrefs directly.
 */
package melvilor.relaxandsleep.whitenoise.bed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.service.RemindService;
import melvilor.relaxandsleep.whitenoise.util.DateTimeUtil;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BedReminderTest {

    /**
     * The Robolectric application; the system services below and the prefs written by saveReminder
     * come from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private JobScheduler scheduler;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Fetched before each test; their shadows give the pending-job and posted-notification
        // lists the assertions read.
        scheduler = context.getSystemService(JobScheduler.class);
        notifications = context.getSystemService(NotificationManager.class);
    }

    /** Settings row -> reminder screen -> job booked -> the job shows the notification and books the next one. */
    @Test
    public void reminderSetFromSettingsRunsJobShowsNotificationAndBooksNext() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.openSettings(main.get());
        TextView row = main.get().findViewById(R.id.tv_reminder_time);
        // With no reminder set, the settings row reads Off.
        assertEquals("Off", row.getText().toString());

        main.get().findViewById(R.id.ll_reminder_settings).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BedReminderActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused while the reminder screen is in front and resumed after it
        // closes, as on a device, and the row is checked only after the resume.
        main.pause();
        BedReminderActivity screen = Robolectric.buildActivity(BedReminderActivity.class, intent).setup().get();
        // Two minutes ahead with seconds zeroed: the picker holds only hour and minute, so the
        // booked time can equal planned exactly. The time is still ahead today, so it is booked
        // for today and not tomorrow.
        long planned = minuteFromNow(2);
        TimePicker picker = screen.findViewById(R.id.tp_bed_reminder);
        picker.setHour(hourOf(planned));
        picker.setMinute(minuteOf(planned));
        // Turning the switch on books the job from the picker's hour and minute.
        screen.findViewById(R.id.switch_bed_reminder).performClick();
        JobInfo job = onlyJob();
        assertEquals(RemindService.class.getName(), job.getService().getClassName());
        assertEquals(planned, job.getExtras().getLong("extra_bedremind_time"));
        screen.findViewById(R.id.btn_bed_reminder_back).performClick();
        assertTrue(screen.isFinishing());
        main.resume();
        assertEquals(DateTimeUtil.formatHourMinute(hourOf(planned), minuteOf(planned)), row.getText().toString());

        // The system drops a one-off job when it runs it; the service books the next one itself.
        scheduler.cancelAll();
        RemindService service = runJob(job.getExtras());
        // Robolectric's shadow records whether the service reported the job finished.
        assertTrue(shadowOf(service).getIsJobFinished());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // It alerts: its channel is of high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(shown.get(0).getChannelId()).getImportance());
        // A RemoteViews layout has no views until applied; applying it into a throwaway parent
        // inflates them so the reminder text can be read.
        FrameLayout parent = new FrameLayout(context);
        TextView text = shown.get(0).contentView.apply(context, parent).findViewById(R.id.tv_remind_text);
        assertTrue(text.getText().toString().contains(DateTimeUtil.formatTime(planned)));
        // Tapping the notification leads to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // All jobs were cancelled before the run, so the single pending job now was booked by the
        // service. Since planned is still ahead today, the next booking is planned itself.
        assertEquals(planned, onlyJob().getExtras().getLong("extra_bedremind_time"));
    }

    /** Only a run within 10 minutes of the planned time shows the reminder; every run books the next. */
    @Test
    public void runOutsideTenMinuteWindowOnlyBooksNext() {
        // The saved time only keeps the reminder on here. The window check uses the extras'
        // planned time: the run 9 minutes late still shows the notification although the saved
        // time is 30 minutes back.
        saveReminder(true, minuteFromNow(-30));
        // Eleven minutes after the planned time falls outside the 10-minute window, so nothing is
        // shown.
        runJob(plannedAt(System.currentTimeMillis() - 11 * 60 * 1000));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // One job after each run: the second booking, with no cancel in between, still leaves a
        // single pending job.
        onlyJob();

        runJob(plannedAt(System.currentTimeMillis() - 9 * 60 * 1000));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        onlyJob();
    }

    /** A time already passed today is booked for tomorrow (one still ahead: the job test). */
    @Test
    public void nextOccurrenceOfAPassedTimeIsTomorrow() {
        long passed = minuteFromNow(-1);
        saveReminder(true, passed);
        // Booked straight from the helper, with no screen involved.
        BedRemindHelper.scheduleNextRemind(context);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(passed);
        tomorrow.add(Calendar.DATE, 1);
        JobInfo job = onlyJob();
        assertEquals(tomorrow.getTimeInMillis(), job.getExtras().getLong("extra_bedremind_time"));
        // Example: at 21:30:40 the saved time is 21:29:00, so the job waits until 21:29:00
        // tomorrow, about 23 h 58 min away, above the 20-hour bound.
        assertTrue(job.getMinLatencyMillis() > 20 * 60 * 60 * 1000L);
    }

    /** Switching the reminder off cancels the job; a job run while off shows nothing and books nothing. */
    @Test
    public void switchingOffCancelsTheJob() {
        // Saved as off with a time ahead, so the first click turns the reminder on and books a
        // job, and the second turns it off.
        saveReminder(false, minuteFromNow(2));
        BedReminderActivity screen = Robolectric.buildActivity(BedReminderActivity.class).setup().get();
        screen.findViewById(R.id.switch_bed_reminder).performClick();
        onlyJob();
        screen.findViewById(R.id.switch_bed_reminder).performClick();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        assertFalse(MixManager.getInstance(context).getBedRemindModel().isEnabled());

        // A run at exactly the planned time is inside the window, so only the off state keeps it
        // from showing anything.
        runJob(plannedAt(System.currentTimeMillis()));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    /**
     * setupService creates the service. onStartJob returning false tells the system the work is
     * done on return, so its notification and next booking can be checked at once.
     */
    private RemindService runJob(PersistableBundle extras) {
        // The JobParameters carry job id 1001 and the given extras; every other argument is empty.
        RemindService service = Robolectric.setupService(RemindService.class);
        // sdk 35's JobParameters constructor (robolectric.properties fixes the sdk).
        assertFalse(service.onStartJob(new JobParameters(null, null, 1001, extras, null, null, 0,
                false, false, false, null, null, null)));
        return service;
    }

    /**
     * Fails unless exactly one job is pending, then returns it.
     */
    private JobInfo onlyJob() {
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    /**
     * Only the hour and minute of time are stored, so its date and seconds play no part in the
     * booking.
     */
    private void saveReminder(boolean on, long time) {
        SharedPrefs prefs = SharedPrefs.getInstance(context);
        prefs.setBoolean("share_pref_bed_remind_is_open", on);
        prefs.setInt("pref_key_bed_remind_hour", hourOf(time));
        prefs.setInt("pref_key_bed_remind_minute", minuteOf(time));
    }

    /**
     * Extras in the form the booked jobs carry: the planned time under the same key the tests read
     * from a job's extras.
     */
    private static PersistableBundle plannedAt(long time) {
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("extra_bedremind_time", time);
        return extras;
    }

    /** The start of the minute that is the given number of minutes from now. */
    private static long minuteFromNow(int minutes) {
        // Calendar.add carries into hours and days: minus one minute at 00:00:30 gives 23:59:00 of
        // the day before.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Local time zone, 24-hour clock.
     */
    private static int hourOf(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    private static int minuteOf(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.MINUTE);
    }
}
