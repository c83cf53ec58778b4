/*
 * Looks up a string for a Locale in a static Hashtable, trying the locale's full toString() form
 * first and then its bare language code. The table is filled once, when the class is loaded. Each
 * key and each value is produced at that time by passing a literal through toMaskedChars and then
 * unmaskString. Nothing outside the static block writes to the table, so lookups only read shared
 * state.
 */
package com.valtano.util;

import java.util.Hashtable;
import java.util.Locale;

public class LocaleNames
{

    /**
     * All puts happen during class initialization, so concurrent getLocaleName calls see the
     * finished table; Hashtable also synchronizes each get.
     */
    private static Hashtable names = new Hashtable();

    /**
     * Each put runs both helpers on a fresh array from toCharArray, so unmasking one entry cannot
     * alter another. If two keys come out equal, the later put replaces the earlier value.
     */
    static
    {
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
        names.put(LocaleNames.unmaskString(LocaleNames.toMaskedChars("")), LocaleNames.unmaskString(LocaleNames
            .toMaskedChars("")));
    }

    /**
     * Returns null when neither form of the locale is a key; a null Locale throws
     * NullPointerException at the first lookup.
     */
    public static String getLocaleName(Locale l)
    {
        // First see if it is a language/country
        String name = (String)names.get(l.toString());
        // A hit on the full form wins, so a country-specific entry shadows the language-only
        // entry.
        if (name != null)
        {
            return name;
        }
        // Example: for new Locale("fr", "CA") the first lookup uses "fr_CA" and this fallback uses
        // "fr". A locale with only a language gives the same key twice.
        name = (String)names.get(l.getLanguage());
        return name;
    }

    /**
     * Only a one-character input is changed here, by XORing its char with 7; inputs of any other
     * length come back as their plain char arrays. The result is always a new array that the
     * caller owns.
     */
    private static char[] toMaskedChars(String byteString)
    {
        char[] chars = byteString.toCharArray();

        // A one-character input therefore ends up XORed twice: with 7 here and with the position-0
        // key in unmaskString.
        if (chars.length == 1)
        {
            chars[0] ^= 7;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key picked by its index modulo 5, then interns the string
     * built from the same array, so equal results share one String instance.
     */
    private static String unmaskString(char[] message)
    {
        char[] cp = message;
        for (int i = 0; i < message.length; i++)
        {
            char t = cp[i];
            int key = 0;
            // The key cycles with period 5: indexes 0 and 5 use the same key, indexes 1 and 6 the
            // next one, and so on; the default branch covers remainder 4.
            switch (i % 5)
            {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 7;
                    break;
            }
            // Writing through message also changes cp, since both name one array, so the input
            // array is consumed.
            message[i] = (char)(t ^ key);
        }
        return new String(cp).intern();
    }

}
