/*
 * Lists the timer labels from a string array and checks the row whose seconds in TIMES equal the
 * stored value. A tap stores that row's seconds under the shared key. Then, if the sound service
 * is bound, it starts a timer of that length, or stops the timer for the 0 row, and closes the
 * screen. The labels array must match TIMES in length and order, since the tapped position indexes
 * TIMES directly.
 */
package melvilor.relaxandsleep.whitenoise.mix.settime;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.BindSoundServiceActivity;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;

/**
 * Picks the sleep timer: stores it for the next mix and applies it to the playing one.
 */
public class SetTimeActivity extends BindSoundServiceActivity {

    /**
     * Seconds per row of R.array.set_time_labels; 0 is "no timer".
     */
    private static final int[] TIMES = {0, 5 * 60, 10 * 60, 20 * 60, 30 * 60, 60 * 60, 2 * 60 * 60};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_time);
        bindSoundService();

        ListView timeList = findViewById(R.id.list_time);
        timeList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.set_time_labels)));
        // PlayActivity reads the same key with the same default.
        int current = SharedPrefs.getInstance(this).getInt("pref_key_mix_set_timer", 20 * 60);
        // With the default 1200 seconds the loop checks row 3 (20 minutes); a stored value not in
        // TIMES leaves no row checked.
        for (int i = 0; i < TIMES.length; i++) {
            if (TIMES[i] == current) {
                timeList.setItemChecked(i, true);
            }
        }
        timeList.setOnItemClickListener((parent, view, position, id) -> {
            int seconds = TIMES[position];
            SharedPrefs.getInstance(this).setInt("pref_key_mix_set_timer", seconds);
            if (isBound) {
                if (seconds > 0) {
                    soundService.setTimer(seconds);
                } else {
                    soundService.stopTimer();
                }
            }
            finish();
        });
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
    }

    @Override
    protected void onServiceConnectedInit() {
    }

    @Override
    protected String getPageName() {
        return "SetTimeActivity";
    }
}
