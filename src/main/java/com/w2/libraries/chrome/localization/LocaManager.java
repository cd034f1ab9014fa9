/*
 * Turns string resources and format strings into display text. setViewText loads a resource and
 * renders it as HTML only when it contains a tag. formatPlr picks one half of a "singular|plural"
 * string by count and passes it to formatSng, which applies String.format only when arguments are
 * given. getInstance lazily creates one shared instance.
 */
package com.w2.libraries.chrome.localization;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Localized text from the app's string resources. Sng formats one form; Plr first picks the
 * singular or plural form of a "singular|plural" string by count.
 */
public class LocaManager {

    /**
     * Needs a letter or "/" right after "<", so "a < b" or "<3" is not taken for markup, while
     * "<b>" or "</i>" is.
     */
    private static final Pattern kHTML_TAG = Pattern.compile("<[a-zA-Z/][^>]*>");

    private static LocaManager sInstance;

    public static synchronized LocaManager getInstance() {
        if (sInstance == null) {
            sInstance = new LocaManager();
        }
        return sInstance;
    }

    /**
     * Sets the string resource as the view's text; text holding HTML tags is rendered as HTML.
     */
    public void setViewText(Context context, TextView view, int resId) {
        CharSequence text = context.getText(resId);
        // Resources that already carry styling come back as a non-String CharSequence and are set
        // unchanged; only plain strings are scanned for tags.
        if (text instanceof String && kHTML_TAG.matcher(text).find()) {
            text = Html.fromHtml((String) text);
        }
        view.setText(text);
    }

    public String formatSng(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * String.format(fmt, args), or fmt unchanged when no args are given.
     */
    public String formatSng(String fmt, Object... args) {
        // Skipping format when there are no args keeps a lone "%" in a plain string from making
        // String.format throw.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }

    /**
     * For "one robot|%d robots" a count of 1 picks the first form and any other count the second;
     * a string without "|" is used as it is. The chosen form is then formatted with args.
     */
    public String formatPlr(int count, String fmt, Object... args) {
        int separator = fmt.indexOf('|');
        if (separator >= 0) {
            // Only the first "|" splits: for "a|b|c", a count of 1 gives "a" and any other count,
            // including 0, gives "b|c".
            fmt = count == 1 ? fmt.substring(0, separator) : fmt.substring(separator + 1);
        }
        return formatSng(fmt, args);
    }

    /**
     * No first-time-use video is configured, so this returns null.
     */
    public String getFTUEVideoUrl() {
        return null;
    }
}
