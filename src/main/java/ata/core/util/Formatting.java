/*
 * Turns format strings containing bracket tags into display text. plainFormattedString drops the
 * tags and then applies MessageFormat. richFormattedString builds a Spannable, making [b] regions
 * bold and coloring other named regions with the color resource of that name. Color values are
 * looked up through the application context and kept in a static map shared across calls.
 */
package ata.core.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import ata.core.ATAApplication;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

public class Formatting {

    private static Map<String, Integer> colors = new HashMap<String, Integer>();
    /**
     * Matches a bracketed word with an optional leading slash, such as [b] or [/red]; names with
     * hyphens or spaces are not treated as tags.
     */
    private static Pattern tagPattern = Pattern.compile("(\\[/?\\w+\\])");

    private static class Style {
        Style(String t, int s) { tag = t; start = s; }
        final String tag;
        final int start;
    }

    // Resolves a color resource by name, caching the result
    public static int getColorValue(String colorName) {
        Context context = ATAApplication.sharedApplication;
        Integer colorValue = colors.get(colorName);
        if (colorValue == null) {
            String packageName = context.getPackageName();
            int resourceId = context.getResources().getIdentifier(
                    colorName, "color", packageName);
            if (resourceId != 0) {
                colorValue = context.getResources().getColor(resourceId);
                colors.put(colorName, colorValue);
            } else {
                throw new RuntimeException(
                        "No such color resource: "+colorName);
            }
        }
        return colorValue;
    }

    // Strips [tag] markers and formats the rest
    public static String plainFormattedString(final String format, Object... args){
        StringBuilder sb = new StringBuilder();
        // Only the tags are removed, and placeholders are formatted once over the joined text, so
        // argument indices refer to the whole string.
        for (String s : tagPattern.split(format)) {
            sb.append(s);
        }

        return MessageFormat.format(sb.toString(), args);
    }

    // [b]...[/b] makes bold text, any other [name]...[/name] applies the color resource of that name
    public static Spannable richFormattedString(final String format, Object... args)
    {
        String fmt = format;

        SpannableStringBuilder sb = new SpannableStringBuilder();
        LinkedList<Style> stack = new LinkedList<Style>();
        while (true) {
            // A limit of 2 yields the text before the first tag and the rest; each piece is
            // formatted on its own, so a placeholder or quote cannot span a tag.
            String[] m = tagPattern.split(fmt, 2);
            if (m.length > 0) {
                String p = m[0];
                p = MessageFormat.format(p, args);
                sb.append(p);
            }
            if (m.length < 2) {
                break;
            }
            // For "a[b]c", m[0] is "a" and m[1] is "c", so substring(2, 3) gives "b".
            String tag = fmt.substring(m[0].length()+1, fmt.length()-m[1].length()-1);
            if (tag.startsWith("/")) {
                // Closes the innermost open tag whatever its name; a close with nothing open
                // throws, and tags never closed get no span.
                Style style = stack.removeFirst();
                if (style.tag.equals("b")) {
                    sb.setSpan(new StyleSpan(Typeface.BOLD), style.start, sb.length(), 0);
                } else {
                    sb.setSpan(new ForegroundColorSpan(getColorValue(style.tag)), style.start, sb.length(), 0);
                }
            } else {
                stack.addFirst(new Style(tag, sb.length()));
            }
            fmt = m[1];
        }

        return sb;
    }
}
