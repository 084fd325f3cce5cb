/*
 * Switches the app's UI language. setAppLanguage stores the chosen index under
 * "pref_key_app_lan_index" and applies the matching Locale to the context's Resources
 * configuration. applySavedLanguage reads that index back, defaulting to 0 (English) when unset,
 * and applies it again. languageNames and locales are parallel arrays, so picking label i selects
 * locales[i].
 */
package melvilor.relaxandsleep.whitenoise.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleHelper {

    /**
     * The labels are matched by index to locales; both arrays hold 22 entries and must stay the
     * same length and order.
     */
    public static String[] languageNames = {
            "English en",
            " ar العربية",
            "Deutsch de",
            "Español es",
            "Français fr",
            "Indonesia in",
            "Italiano it",
            "日本語",
            "한국어",
            "my",
            "Nederlands nl",
            "Polski pl",
            "Português pt",
            "ro",
            "Русский ru",
            "sv",
            "th",
            "Türkçe tr",
            "uk",
            "Việt vi",
            "简体中文",
            "繁體中文",
    };

    /**
     * The order must match languageNames, entry for entry.
     */
    private static Locale[] locales = {
            Locale.ENGLISH,
            new Locale("ar"),
            Locale.GERMANY,
            new Locale("es"),
            Locale.FRENCH,
            new Locale("in", "ID"),
            Locale.ITALY,
            new Locale("ja"),
            Locale.KOREA,
            new Locale("my"),
            new Locale("nl"),
            new Locale("pl"),
            new Locale("pt", "BR"),
            new Locale("ro"),
            new Locale("ru"),
            new Locale("sv"),
            new Locale("th"),
            new Locale("tr"),
            new Locale("uk"),
            new Locale("vi"),
            Locale.SIMPLIFIED_CHINESE,
            Locale.TAIWAN
    };

    public static void setAppLanguage(Context context, int idx) {
        // commit writes synchronously, so the index is stored before the configuration changes. If
        // writing fails, the error is printed and the locale is still applied.
        try {
            SharedPreferences.Editor editor = SharedPrefs.getInstance(context).getPreferences().edit();
            editor.putInt("pref_key_app_lan_index", idx);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Locale locale;
        // An out-of-range index such as -1 or 22 falls back to the device default locale, although
        // that index has already been stored.
        if (idx < 0 || idx >= locales.length) {
            locale = Locale.getDefault();
        } else {
            locale = locales[idx];
        }
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        // setLocale is used from API 17 onward; older versions assign the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        // This updates only this Resources object; views that are already inflated keep their text
        // until they are recreated.
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }

    public static void applySavedLanguage(Context context) {
        int savedIdx = SharedPrefs.getInstance(context).getInt("pref_key_app_lan_index", 0);
        setAppLanguage(context, savedIdx);
    }
}
