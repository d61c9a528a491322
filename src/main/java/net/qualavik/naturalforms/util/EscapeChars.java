package net.qualavik.naturalforms.util;

import android.text.TextUtils;

/**
 * Escapes text for the places it is written into.
 */
public class EscapeChars {

    /** The text with the characters HTML gives a meaning (&amp; &lt; &gt; &quot; &#39;) escaped. */
    public static String forHTML(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
