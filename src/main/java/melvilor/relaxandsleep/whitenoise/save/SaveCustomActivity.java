/*
 * Finds the mix by the index in the intent extra and, on save, adds a new custom mix under the
 * trimmed name with that mix's sounds passed through addCustomMix, then closes. addCustomMix gives
 * the mix the next custom id, places it last on the custom page and stores both the custom list
 * and the orders.
 */
package melvilor.relaxandsleep.whitenoise.save;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.BaseActivity;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;

/**
 * Saves the sounds of a mix as a new custom mix under the name the user types.
 */
public class SaveCustomActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_custom);

        MixSound mixSound = MixManager.getInstance(this).getMixByIndex(getIntent().getIntExtra("extra_mixsound_position", -1));
        EditText nameEdit = findViewById(R.id.edit_name);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            // Trimming first means a name of only spaces is refused like an empty one, with a
            // toast and the screen left open.
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, R.string.save_custom_empty_name, Toast.LENGTH_SHORT).show();
                return;
            }
            MixManager.getInstance(this).addCustomMix(this, name, mixSound.getSoundList());
            finish();
        });
    }

    @Override
    protected String getPageName() {
        return "SaveCustomActivity";
    }
}
