/*
 * Formats text for display. In plain text, lines beginning with "*" are treated as list entries:
 * formatTutorialText turns them into bullet spans, getList collects them, and getTextWithoutList
 * drops them, joining the other lines with blank lines. fromHtml renders HTML with MyTagHandler,
 * which puts a bullet or a running number in front of list items.
 */
package com.misalia.messefrankfurt.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class FairTextUtils {

	public static CharSequence formatTutorialText(String text) {
		// Null or empty input returns null. Single-line text is returned unchanged, even when it
		// starts with "*".
		if (!TextUtils.isEmpty(text)) {
			String[] split = text.split("\n");

			if (split.length > 1) {
				CharSequence allText = "";

				for (String line : split) {
					if (!TextUtils.isEmpty(line) && line.startsWith("*")) {
						// Removes every asterisk in the line, not only the leading one: "*a*b"
						// becomes "ab".
						String trimmed = line.replace("*", "");

						SpannableString span = new SpannableString(trimmed + "\n\n");
						// The span covers the text plus its first newline, so "*Tea" gives
						// "Tea\n\n" with bullet and alignment on 0 to 4. The bullet gap is 16
						// pixels.
						span.setSpan(new BulletSpan(16), 0, trimmed.length() + 1, 0);
						span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0,
								trimmed.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						allText = TextUtils.concat(allText, span);

					} else {
						allText = TextUtils.concat(allText, line + "\n\n");
					}
				}

				// Cuts the final "\n\n": "A\n*B" builds "A\n\nB\n\n" and returns "A\n\nB".
				return allText.subSequence(0,
						allText.length() - 2);

			} else {
				return text;
			}
		}

		return null;
	}

	/**
	 * Split by line break.
	 * 
	 * @param value
	 * @return the lines of value.
	 */
	public static String[] splitByLineBreak(String value) {
		return value.split("\n");
	}

	/**
	 * Returns the trimmed lines starting with an asterisk, with all asterisks removed.
	 * 
	 * @param value
	 * @return the list entries.
	 */
	public static ArrayList<String> getList(String value) {
		String[] split = value.split("\n");
		ArrayList<String> list = new ArrayList<String>();

		for (String line : split) {
			// Lines are trimmed before the test, unlike in getTextWithoutList: " *x" is an entry
			// here but stays as text there.
			String trimmed = line.trim();

			if (trimmed.startsWith("*")) {
				list.add(trimmed.replace("*", ""));
			}
		}

		return list;
	}

	/**
	 * Returns value without lines starting with asterisks.
	 * 
	 * @param value
	 * @return the remaining lines, separated by blank lines.
	 */
	public static String getTextWithoutList(String value) {
		String[] split = value.split("\n");
		String complete = "";

		for (String line : split) {
			if (!line.startsWith("*")) {
				complete += line + "\n\n";
			}
		}

		// Strips the last separator; input made only of list lines yields "".
		if (complete.length() >= 2) {
			complete = complete.substring(0, complete.length() - 2);
		}

		return complete;
	}

	public static Spanned fromHtml(String text) {
		return Html.fromHtml(text, null, new MyTagHandler());

	}

	public static class MyTagHandler implements Html.TagHandler {
		/**
		 * handleTag ignores opening and instead toggles first, so the prefix is written on the
		 * first of the two calls for each li and skipped on the second. index only grows, so
		 * numbering continues across ordered lists handled by one instance; fromHtml creates a new
		 * instance per call.
		 */
		boolean first = true;
		String parent = null;
		int index = 1;

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

			// parent holds the last list tag seen, whether opening or closing.
			if (tag.equals("ul")) {
				parent = "ul";
			} else if (tag.equals("ol")) {
				parent = "ol";
			}
			if (tag.equals("li")) {
				if (parent.equals("ul")) {
					if (first) {
						output.append("\n\t•");
						first = false;
					} else {
						first = true;
					}
				} else {
					if (first) {
						output.append("\n\t" + index + ". ");
						first = false;
						index++;
					} else {
						first = true;
					}
				}

			}
		}
	}
}
