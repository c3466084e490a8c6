/*
 * Read-only view over a locale list, where unwrap returns the underlying list object.
 */
package compat;

import java.util.Locale;

interface LocaleListInterface {
    Locale get(int i);

    boolean isEmpty();

    int size();

    String toLanguageTags();

    Object unwrap();
}
