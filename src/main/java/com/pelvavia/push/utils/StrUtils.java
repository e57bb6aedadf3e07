/*
 * Static string helpers used across the SDK: empty and equality checks, printing of Bundles,
 * collections and JSON arrays, ISO 8601 time text, and one-shot regex find and replace. Each call
 * compiles its own pattern or builds its own formatter.
 */
package com.pelvavia.push.utils;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class StrUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Null-safe: two nulls are equal, a null and a string are not.
     */
    public static boolean isEqual(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    public static String toString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // The length check adds the separator only before the second and later entries,
            // because "{" alone has length 1.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }

    /**
     * ISO 8601 with the zone offset, for example "2014-05-13T16:53:20+0000".
     */
    public static String getTimeStringISO8601(Date date) {
        // Each call creates its own SimpleDateFormat, so no formatter instance is shared between
        // threads; the offset shown is that of the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }

    /**
     * A null collection gives "".
     */
    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    public static String linkJSONArrayByComma(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Elements are appended in their string form, so [1,"a",true] gives 1,a,true with no
            // quotes.
            sb.append(array.opt(i));
        }
        return sb.toString();
    }

    /**
     * Replaces every match of regex in origin with replacement, taken literally.
     */
    public static String invokeRegxReplace(String origin, String regex, String replacement) {
        // quoteReplacement makes "$1" or a backslash in replacement plain text rather than a group
        // reference.
        return Pattern.compile(regex).matcher(origin).replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * The first match of regex in text, or "" when there is none.
     */
    public static String invokeRegxFindString(String text, String regex) {
        if (text == null) {
            return "";
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group() : "";
    }
}
