/*
 * Edits the saved bedtime reminder: onCreate reads the stored model through MixManager, fills a
 * 24-hour TimePicker and the switch, and only then attaches listeners, so each later toggle or
 * time change calls save. save writes all three preference values at once and then asks
 * BedRemindHelper to schedule from them.
 */
package melvilor.relaxandsleep.whitenoise.bed;

import android.os.Bundle;
import android.widget.Switch;
import android.widget.TimePicker;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.BaseActivity;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;

/**
 * Bedtime reminder settings: a switch and the time. Every change is saved and the reminder job
 * rescheduled (or cancelled when switched off).
 */
public class BedReminderActivity extends BaseActivity {

    private Switch remindSwitch;
    private TimePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bed_reminder);
        initWindow();
        remindSwitch = findViewById(R.id.switch_bed_reminder);
        timePicker = findViewById(R.id.tp_bed_reminder);
        BedRemindModel model = MixManager.getInstance(this).getBedRemindModel();
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(model.getHour());
        timePicker.setCurrentMinute(model.getMinute());
        remindSwitch.setChecked(model.isEnabled());
        // Listeners are attached after the initial values are set, so filling the controls from
        // the model does not trigger a save.
        remindSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> save());
        timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> save());
        findViewById(R.id.btn_bed_reminder_back).setOnClickListener(v -> finish());
    }

    private void save() {
        SharedPrefs prefs = SharedPrefs.getInstance(this);
        prefs.setBoolean("share_pref_bed_remind_is_open", remindSwitch.isChecked());
        // Hour and minute are rewritten on each save, even when only the switch changed, so the
        // three stored values always match the screen.
        prefs.setInt("pref_key_bed_remind_hour", timePicker.getCurrentHour());
        prefs.setInt("pref_key_bed_remind_minute", timePicker.getCurrentMinute());
        BedRemindHelper.scheduleNextRemind(this);
    }

    @Override
    protected String getPageName() {
        return "BedReminderActivity";
    }
}
