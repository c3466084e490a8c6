/*
 * Holds the text shown by the authentication dialogs, looked up by key name and device language,
 * plus four boolean settings copied from AuthSettings. Each text getter first uses the default
 * entry filled from the capsule info. It falls back to entries stored through the setters only
 * when that field is null. Locale fallback runs from the device language to a "_default" locale,
 * then to "en" for languages other than ja and en. Within a locale, fallback runs from the key to
 * the "_default" and then the "_common" keys. Several getters then apply normalizeText, which
 * drops an access-key ampersand marker and one trailing colon.
 */
package app.license.alert;

import flags.AuthSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;

/**
 * A localized strings store by dialog.
 */
public class LocalizedStrings {
    private boolean allowEdit;
    private boolean allowPeriod;
    private boolean allowTimes;
    private boolean allowTerminal;
    /**
     * Maps a locale string to a HashMap from key name to LocaleEntry; the inner maps are created
     * on demand by putEntry.
     */
    private HashMap entriesByLocale = null;
    @SuppressWarnings("unused")
    private final String pattern = "[\\w\\.@]";
    /**
     * Starts as an empty entry, so without capsule info every text getter falls through to the
     * locale lookup.
     */
    private LocaleEntry defaultEntry = new LocaleEntry();

    /**
     * One set of dialog strings; clone makes a shallow copy of the string fields.
     */
    private class LocaleEntry implements Cloneable{
        public String description = null;
        public String hintRaw = null;
        public String hintText = null;
        public String notice = null;
        public String key = null;
        public String footer = null;
        public String extra = null;
        public String label = null;
        public String afterFirstLine = null;

        public LocaleEntry() {}
        /**
         * hintRaw and hintText are read from the same info ID. afterFirstLine is not filled here,
         * so for the default entry getAfterFirstLine derives it from hintRaw instead.
         */
        public LocaleEntry(CapsuleServiceInfo info) {
            description = info.getInfoStringWithId(7);
            hintRaw = info.getInfoStringWithId(10);
            hintText = info.getInfoStringWithId(10);
            notice = info.getInfoStringWithId(11);
            key = info.getInfoStringWithId(8);
            footer = info.getInfoStringWithId(9);
            extra = info.getInfoStringWithId(3);
            label = info.getInfoStringWithId(6);
        }

        @Override
        public LocaleEntry clone() {
            try {
                return (LocaleEntry)super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Create localized strings with default values of capsuleInfo.
     * @param capsuleInfo content info.
     * @param authSettings auth setting
     */
    public LocalizedStrings(CapsuleServiceInfo capsuleInfo, AuthSettings authSettings) {
        this.entriesByLocale = new HashMap();
        if (capsuleInfo != null) {
            this.defaultEntry = new LocaleEntry(capsuleInfo);
        }
        // With a null authSettings the four flags stay false.
        if (authSettings != null) {
            this.allowEdit = authSettings.allowSaveUserId();
            this.allowTerminal = authSettings.allowSavePassword();
            this.allowTimes = authSettings.allowAutoAuth();
            this.allowPeriod = authSettings.checkAutoAuthAtFirst();
        }
    }

    /**
     * True for a single access-key marker such as "&File". False for "A & B", for runs of three
     * ampersands, for strings holding an escaped entity like "&amp;", and for query-string text
     * such as "p?a=1&b=2".
     */
    private boolean hasAmpersandMarker(String s) {
        return (
                s.contains("&") &&
                        !s.contains("& ") &&
                        !s.contains("&&&") &&
                        !this.containsEscapedEntity(s) &&
                        !this.looksLikeQueryString(s)
        );
    }

    private boolean hasParenthesizedAmpersand(String s) {
        // Matches an access key in parentheses, such as "Save (&S)"; the cheap contains check runs
        // before the regex.
        return s.contains("(&") && s.matches("(?s)^.*?\\(\\&[\\w\\.@]\\).*$");
    }

    private String stripAmpersand(String s) {
        // Removes only the first ampersand that precedes a word character, dot or @, keeping that
        // character: "&File" becomes "File".
        return s.replaceFirst("\\&([\\w\\.@])", "$1");
    }

    private String stripParenthesizedAmpersand(String s) {
        // Removes the first "(&X)" group and then a bare "(&)". Surrounding spaces stay, so "Save
        // (&S)" becomes "Save ".
        return s.replaceFirst("\\(\\&[\\w\\.@]\\)", "").replaceFirst("\\(\\&\\)", "");
    }

    private String normalizeText(String s) {
        if (s == null) {
            return null;
        }

        String tmp;
        // The parenthesized form is checked first, so the whole group goes rather than just its
        // ampersand. The trailing colon is removed afterwards: "Save (&S):" ends as "Save ".
        if (this.hasParenthesizedAmpersand(s)) {
            tmp = this.stripParenthesizedAmpersand(s);
        }
        else if (this.hasAmpersandMarker(s)){
            tmp = this.stripAmpersand(s);
        }
        else {
            tmp = s;
        }

        return this.stripTrailingColon(tmp);
    }

    /**
     * Removes one colon only when it is the last character: "Name::" becomes "Name:", and a colon
     * elsewhere is kept.
     */
    private String stripTrailingColon(String s){
        int index = s.lastIndexOf(":");
        if (index >= 0 && index == s.length()- 1){
            return s.substring(0, s.length()-1);
        }else{
            return s;
        }
    }

    /**
     * Returns null when either the locale or the key has no entry. It does no fallback, so setters
     * update exactly the entry they name.
     */
    private LocaleEntry findEntry(String key, String locale) {
        LocaleEntry entry = null;
        HashMap localeMap = (HashMap) this.entriesByLocale.get(locale);
        if (localeMap != null) {
            entry = (LocaleEntry) localeMap.get(key);
        }

        return entry;
    }

    /**
     * Uses only the language part of the default locale. For "fr" with neither an "fr" nor a
     * "_default" map, the "en" map is returned, or null if none exists. For "ja" or "en" with no
     * map of their own and no "_default", the result is null.
     */
    private Map findLocaleMap() {
        Map localeMap = null;
        String locale = Locale.getDefault().getLanguage();

        localeMap = (HashMap) this.entriesByLocale.get(locale);
        if (localeMap != null) {
            return localeMap;
        }
        localeMap = (HashMap) this.entriesByLocale.get("_default");
        if (localeMap != null) {
            return localeMap;
        }
        if (!locale.equals("ja") && !locale.equals("en")) {
            return (HashMap) this.entriesByLocale.get("en");
        }
        return null;
    }

    /**
     * The entry from findEntry is the stored object, so setters change it in place; storing the
     * map again only matters when it was just created.
     */
    private void putEntry(LocaleEntry entry, String key, String locale) {
        HashMap localeMap = (HashMap) this.entriesByLocale.get(locale);
        if (localeMap == null) {
            localeMap = new HashMap();
        }
        localeMap.put(key, entry);
        this.entriesByLocale.put(locale, localeMap);
    }

    // for example: &lt; should be &lt; not a <
    private boolean containsEscapedEntity(String s) {
        return (
                s.contains("&lt;") ||
                        s.contains("&gt;") ||
                        s.contains("&amp;") ||
                        s.contains("&quot;") ||
                        s.contains("&yen;") ||
                        s.contains("&nbsp;")
        );
    }

    // determine if string looks like URL: http://localhost/path?status=open&order=closed
    private boolean looksLikeQueryString(String s) {
        return (!s.contains("? ") && !s.contains("?=") && s.contains("?") && s.contains("=") && s.contains("&"));
    }

    /**
     * The pattern matches a literal backslash followed by n, turning that two-character escape
     * into a real line break.
     */
    private String unescapeNewlines(String s) {
        if (s == null) {
            return null;
        }

        return s.replaceAll("\\\\n", "\n");
    }

    /**
     * Returns the text after the first line break, or null when there is no break or nothing
     * follows it: "A\nB" gives "B", while "A\n" and "A" give null.
     */
    private String textAfterFirstLine(String s) {
        if (s == null) {
            return null;
        }
        int index = s.indexOf('\n');
        if (index > -1) {
            String str = s.substring(index + 1);
            if (str.isEmpty()) {
                return null; // if hint is one line only
            }
            return str;
        }

        return null; // if hint is one line and ends not with \n
    }

    /**
     * Returns the text up to the first line break: "A\nB" gives "A" and "A" stays "A". "\nB" gives
     * null, so callers fall back.
     */
    private String textBeforeFirstLine(String s) {
        if (s == null) {
            return null;
        }
        int index = s.indexOf('\n');
        if (index > -1) {
            s = s.substring(0, index);
            if (s.isEmpty()) {
                return null; // if hint starts with \n
            }
        }

        return s;
    }

    /**
     * Fallback stays inside the one locale map findLocaleMap chose: the exact key, then the
     * "_default" key, then "_common". Other locales are not tried, even if they hold the key.
     */
    private LocaleEntry findEntryForKey(String key) {
        Map entry = null;

        entry = this.findLocaleMap();
        if (entry == null) {
            return null;
        }

        LocaleEntry localeEntry = (LocaleEntry) entry.get(key);
        if (localeEntry != null) {
            return localeEntry;
        }

        localeEntry = (LocaleEntry) entry.get("_default");
        if (localeEntry != null) {
            return localeEntry;
        }

        localeEntry = (LocaleEntry) entry.get("_common");
        if (localeEntry != null) {
            return localeEntry;
        }

        return null;
    }

    /**
     * Get description string.
     * @param key key string.
     * @return description string.
     */
    public String getDescription(String key) {
        // The default entry's description wins when present. This is the only getter that turns
        // "\n" escapes into line breaks.
        String out = this.defaultEntry.description;
        if (out == null) {
            LocaleEntry entry = this.findEntryForKey(key);
            if (entry != null) {
                out = entry.description;
            }
        }
        return this.unescapeNewlines(out);
    }

    /**
     * Get hint message strings.
     * @param key key string.
     * @return hint string.
     */
    public String getHintLine(String key) {
        // Only the first line of the default hint is used, while a hint from a locale entry is
        // passed whole to normalizeText.
        String out = this.textBeforeFirstLine(this.defaultEntry.hintRaw);
        if (out == null) {
            LocaleEntry entry = this.findEntryForKey(key);
            if (entry != null) {
                out = entry.hintRaw;
            }
        }
        return this.normalizeText(out);
    }

    /**
     * Get notice string.
     * @param key key string.
     * @return notice string.
     */
    public String getNotice(String key) {
        String out = this.defaultEntry.notice;
        if (out == null) {
            LocaleEntry entry = this.findEntryForKey(key);
            if (entry != null) {
                out = entry.notice;
            }
        }
        return this.normalizeText(out);
    }

    /**
     * Get footer string.
     * @param key key string.
     * @return footer string.
     */
    public String getFooter(String key) {
        String out = this.defaultEntry.footer;
        if (out == null) {
            LocaleEntry entry = this.findEntryForKey(key);
            if (entry != null) {
                out = entry.footer;
            }
        }
        return this.normalizeText(out);
    }

    /**
     * Get extra string.
     * @param key key string.
     * @return extra string.
     */
    public String getExtra(String key) {
        // Returns the label field without normalizing it; getLabel below reads hintText instead.
        String out = this.defaultEntry.label;
        if (out == null) {
            LocaleEntry entry = this.findEntryForKey(key);
            if (entry != null) {
                out = entry.label;
            }
        }
        return out;
    }

    /**
     * Get label string.
     * @param key key string.
     * @return label string.
     */
    public String getLabel(String key) {
        // Works like getHintLine but reads hintText, which the capsule constructor fills from the
        // same source as hintRaw.
        String out = this.textBeforeFirstLine(this.defaultEntry.hintText);
        if (out == null) {
            LocaleEntry entry = this.findEntryForKey(key);
            if (entry != null) {
                out = entry.hintText;
            }
        }
        return this.normalizeText(out);
    }

    /**
     * Get after first line string.
     * @param key key string.
     * @return after first line string.
     */
    public String getAfterFirstLine(String key) {
        // The default hint's lines after the first win. Otherwise the locale entry's separately
        // stored afterFirstLine is returned as is, without normalizing.
        String out = this.textAfterFirstLine(this.defaultEntry.hintRaw);
        if (out == null) {
            LocaleEntry entry = this.findEntryForKey(key);
            if (entry != null) {
                out = entry.afterFirstLine;
            }
        }
        return out;
    }

    /**
     * Get  key string.
     * @param key key string.
     * @return key string.
     */
    public String getKey(String key) {
        String out = this.defaultEntry.key;
        if (out == null) {
            LocaleEntry entry = this.findEntryForKey(key);
            if (entry != null) {
                out = entry.key;
            }
        }
        return this.normalizeText(out);
    }

    /**
     * Get extra value string.
     * @param key key string.
     * @return extra value string.
     */
    public String getExtraValue(String key) {
        // Returns the extra field without normalizing it; ClientIdentity adds its purchase button
        // when this is non-null.
        String out = this.defaultEntry.extra;
        if (out == null) {
            LocaleEntry entry = this.findEntryForKey(key);
            if (entry != null) {
                out = entry.extra;
            }
        }
        return out;
    }

    /**
     * Get allowEdit flag.
     * @return allowEdit flag.
     */
    public boolean getAllowEdit() {
        return this.allowEdit;
    }

    /**
     * Get allowPeriod flag.
     * @return allowPeriod flag.
     */
    public boolean getAllowPeriod() {
        return this.allowPeriod;
    }

    /**
     * Get allowTerminal flag.
     * @return allowTerminal flag.
     */
    public boolean getAllowTerminal() {
        return this.allowTerminal;
    }

    /**
     * Get allowTimes flag.
     * @return allowTimes flag.
     */
    public boolean getAllowTimes() {
        return this.allowTimes;
    }

    /**
     * Each setter creates the entry for the key and locale if needed and changes only its own
     * field, so several setters can fill one entry in any order.
     */
    public void setDescription(String description, String key, String locale) {
        LocaleEntry entry = this.findEntry(key, locale);
        if (entry == null) {
            entry = new LocaleEntry();
        }
        entry.description = description;
        this.putEntry(entry, key, locale);
    }

    public void setHintText(String hintText, String key, String locale) {
        LocaleEntry entry = this.findEntry(key, locale);
        if (entry == null) {
            entry = new LocaleEntry();
        }
        entry.hintText = hintText;
        this.putEntry(entry, key, locale);
    }

    public void setNotice(String notice, String key, String locale) {
        LocaleEntry entry = this.findEntry(key, locale);
        if (entry == null) {
            entry = new LocaleEntry();
        }
        entry.notice = notice;
        this.putEntry(entry, key, locale);
    }

    public void setHintRaw(String hint, String key, String locale) {
        LocaleEntry entry = this.findEntry(key, locale);
        if (entry == null) {
            entry = new LocaleEntry();
        }
        entry.hintRaw = hint;
        this.putEntry(entry, key, locale);
    }

    /**
     * Here key is the stored value and keyName selects the entry.
     */
    public void setKey(String key, String keyName, String locale) {
        LocaleEntry entry = this.findEntry(keyName, locale);
        if (entry == null) {
            entry = new LocaleEntry();
        }
        entry.key = key;
        this.putEntry(entry, keyName, locale);
    }

    public void setExtra(String extra, String keyName, String locale) {
        LocaleEntry entry = this.findEntry(keyName, locale);
        if (entry == null) {
            entry = new LocaleEntry();
        }
        entry.extra = extra;
        this.putEntry(entry, keyName, locale);
    }

    public void setLabel(String label, String keyName, String locale) {
        LocaleEntry entry = this.findEntry(keyName, locale);
        if (entry == null) {
            entry = new LocaleEntry();
        }
        entry.label = label;
        this.putEntry(entry, keyName, locale);
    }

    public void setFooter(String footer, String keyName, String locale) {
        LocaleEntry entry = this.findEntry(keyName, locale);
        if (entry == null) {
            entry = new LocaleEntry();
        }
        entry.footer = footer;
        this.putEntry(entry, keyName, locale);
    }


    public void setAfterFirstLine(String afterFirstLine, String keyName, String locale) {
        LocaleEntry entry = this.findEntry(keyName, locale);
        if (entry == null) {
            entry = new LocaleEntry();
        }
        entry.afterFirstLine = afterFirstLine;
        this.putEntry(entry, keyName, locale);
    }
}
