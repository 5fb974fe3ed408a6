package app.core.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

//
// Applies the language chosen in the menu (pref "locale") to a context.
//
public class LocaleHelper {

    // the locale in use, null until one is applied
    public static Locale locale = null;

    // apply the stored language to the context's resources; without a stored language the
    // system language stays
    public static Context onAttach(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
        String language = prefs.getString("locale", null);
        if (language == null || language.equals("")) {
            return context;
        }

        locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        return context;
    }
}
