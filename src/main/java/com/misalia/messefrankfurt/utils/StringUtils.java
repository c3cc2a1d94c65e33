package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Joins text parts; null or empty parts are skipped everywhere.
 */
public class StringUtils {

    /** Appends text, with separator in front when the builder already holds text. */
    public static void append(StringBuilder builder, String text, String separator) {
        if (!TextUtils.isEmpty(text)) {
            if (builder.length() > 0 && separator != null) {
                builder.append(separator);
            }
            builder.append(text);
        }
    }

    /** Puts text in front, with separator after it when the builder already holds text. */
    public static void prepend(StringBuilder builder, String text, String separator) {
        if (!TextUtils.isEmpty(text)) {
            if (builder.length() > 0 && separator != null) {
                builder.insert(0, separator);
            }
            builder.insert(0, text);
        }
    }

    public static String join(String separator, String... parts) {
        return join(separator, Arrays.asList(parts));
    }

    public static String join(String separator, List<String> parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            append(builder, part, separator);
        }
        return builder.toString();
    }

    /** The string resource with this name, or null when the app has none. */
    public static String getString(Context context, String resourceName) {
        int resId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : null;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds lines of words, e.g. addLine("ACME").addWord("Mr").addWord("Doe") gives "ACME\nMr Doe".
     */
    public static class Builder {
        private final StringBuilder text = new StringBuilder();
        private final StringBuilder line = new StringBuilder();

        /** Puts this text on a line of its own. */
        public Builder addLine(String part) {
            append(text, line.toString(), "\n");
            line.setLength(0);
            append(text, part, "\n");
            return this;
        }

        /** Adds this text to the current line, after a space. */
        public Builder addWord(String part) {
            append(line, part, " ");
            return this;
        }

        public String build() {
            addLine(null);
            return text.toString();
        }
    }
}
