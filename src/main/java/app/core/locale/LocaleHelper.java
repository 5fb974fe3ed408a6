package app.core.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language chosen in the app (pref "locale", file "sleep") to a screen's resources.
 */
public class LocaleHelper {

    /**
     * Sets the configuration's locale when the pref is set; without it the device language stays.
     */
    public static void applyLocale(Context context) {
        String language = context.getSharedPreferences("sleep", Context.MODE_PRIVATE).getString("locale", "");
        if (language.equals("")) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
