/*
 * Reads the locale list from a Configuration through the platform getLocales call and wraps it as
 * a LocaleListCompat; the nested class only holds that call.
 */
package compat;

import android.content.res.Configuration;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

public abstract class LocaleCompat {
    public static LocaleListCompat wrapLocales(Configuration configuration) {
        return LocaleListCompat.wrap(LocaleApi24.getLocales(configuration));
    }

    static abstract class LocaleApi24 {

        static LocaleList getLocales(Configuration configuration) {
            return configuration.getLocales();
        }
    }
}
