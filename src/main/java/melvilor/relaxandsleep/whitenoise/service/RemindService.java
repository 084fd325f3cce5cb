/*
 * Shows the bedtime reminder only when the job runs within ten minutes of the reminder time
 * carried in its extras and the reminder is switched on in shared preferences. Either way it then
 * asks BedRemindHelper to schedule the next reminder and marks the job finished.
 */
package melvilor.relaxandsleep.whitenoise.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import melvilor.relaxandsleep.whitenoise.analytics.Analytics;
import melvilor.relaxandsleep.whitenoise.bed.BedRemindHelper;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class RemindService extends JobService {


    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.debug("onStartJob");

        long bedRemindTime = jobParameters.getExtras().getLong("extra_bedremind_time");
        boolean isOpen = SharedPrefs.getInstance(this).getBoolean("share_pref_bed_remind_is_open", false);

        // The window is 600000 ms, ten minutes on either side of the target. A job that runs 7
        // minutes late gives 420000, which is under the limit, so it still shows; 12 minutes early
        // gives 720000 and is skipped.
        if (Math.abs(bedRemindTime - System.currentTimeMillis()) < 600000 && isOpen) {
            // 10分钟以内调用才有效
            // 同步下时间
            BedRemindHelper.showRemindNotification(this, bedRemindTime);
            Logger.debug("showBedRemindNotification");
            Analytics.trackBedRemind(this);

        }

        // 安排下次的提醒时间
        BedRemindHelper.scheduleNextRemind(this);
        jobFinished(jobParameters, false);

        // The work is already done and jobFinished was called, so false tells the system nothing
        // is still running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        return false;
    }
}
