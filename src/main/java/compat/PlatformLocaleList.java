/*
 * Implements LocaleListInterface by forwarding each call to a wrapped android.os.LocaleList, so
 * size, lookup, tags, text, equality and hash code all come from that list.
 */
package compat;

import android.os.LocaleList;

import java.util.Locale;

final class PlatformLocaleList implements LocaleListInterface {
    private final LocaleList localeList;

    /**
     * The argument must be a LocaleList, since it is cast here without a check.
     */
    PlatformLocaleList(Object obj) {
        this.localeList = (LocaleList) obj;
    }

    @Override
    public String toLanguageTags() {
        return this.localeList.toLanguageTags();
    }

    @Override
    public Object unwrap() {
        return this.localeList;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the wrapped list with the other wrapper's unwrapped list, which keeps equals in
        // step with hashCode, also taken from the wrapped list.
        return this.localeList.equals(((LocaleListInterface) obj).unwrap());
    }

    @Override
    public Locale get(int i) {
        return this.localeList.get(i);
    }

    @Override
    public int hashCode() {
        return this.localeList.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return this.localeList.isEmpty();
    }

    @Override
    public int size() {
        return this.localeList.size();
    }

    @Override
    public String toString() {
        return this.localeList.toString();
    }
}
