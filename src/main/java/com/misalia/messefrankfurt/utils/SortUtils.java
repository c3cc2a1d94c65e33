package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Comparisons and word matching for sorting and filtering lists. "Normalized" means case and
 * accents are ignored, so "Müller" matches "mul". Null sorts before any value.
 */
public class SortUtils {

    private static final String[] NO_WORDS = new String[0];

    /**
     * Splits on whitespace, e.g. " jane  ann doe" gives [jane, ann, doe]; blank text gives [].
     */
    public static String[] splitWords(String text) {
        String trimmed = text == null ? "" : text.trim();
        return trimmed.isEmpty() ? NO_WORDS : trimmed.split("\\s+");
    }

    /** True when any of the words starts with the prefix. */
    public static boolean startsWithNormalized(String prefix, String[] words) {
        return words != null && startsWithNormalized(prefix, Arrays.asList(words));
    }

    public static boolean startsWithNormalized(String prefix, List<String> words) {
        String normalizedPrefix = normalize(prefix);
        for (String word : words) {
            if (word != null && normalize(word).startsWith(normalizedPrefix)) {
                return true;
            }
        }
        return false;
    }

    /** True when text starts with prefix. */
    public static boolean startsWithNormalized(String prefix, String text) {
        return text != null && normalize(text).startsWith(normalize(prefix));
    }

    /** True when any of the words contains the text. */
    public static boolean containsNormalized(String text, String[] words) {
        String normalizedText = normalize(text);
        for (String word : words) {
            if (word != null && normalize(word).contains(normalizedText)) {
                return true;
            }
        }
        return false;
    }

    public static int compareInt(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    public static int compareDate(Date lhs, Date rhs) {
        if (lhs == null || rhs == null) {
            return compareNull(lhs, rhs);
        }
        return lhs.compareTo(rhs);
    }

    public static int compareText(String lhs, String rhs) {
        if (lhs == null || rhs == null) {
            return compareNull(lhs, rhs);
        }
        return lhs.compareTo(rhs);
    }

    public static int compareTextNormalized(String lhs, String rhs) {
        return compareText(normalize(lhs), normalize(rhs));
    }

    /**
     * Compares texts by their number value, so hall "2" comes before "10". Numbers come before
     * texts that are no number; two such texts, or equal numbers ("3" and "3.0"), give 0 so the
     * caller can fall back to a text comparison.
     */
    public static int compareTextAsNumber(String lhs, String rhs) {
        BigDecimal lhsNumber = toNumber(lhs);
        BigDecimal rhsNumber = toNumber(rhs);
        if (lhsNumber == null || rhsNumber == null) {
            return lhsNumber == rhsNumber ? 0 : (lhsNumber == null ? 1 : -1);
        }
        return lhsNumber.compareTo(rhsNumber);
    }

    /**
     * The first letter or digit, without its accent, used as section header ("Äpfel" gives "A").
     * Text without any letter or digit gives "#", never null.
     */
    public static String getFirstAlphanumeric(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    return stripAccents(String.valueOf(c));
                }
            }
        }
        return "#";
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    private static int compareNull(Object lhs, Object rhs) {
        return lhs == rhs ? 0 : (lhs == null ? -1 : 1);
    }

    private static BigDecimal toNumber(String text) {
        try {
            return text == null ? null : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String stripAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static String normalize(String text) {
        return text == null ? null : stripAccents(text).toLowerCase(Locale.US);
    }
}
