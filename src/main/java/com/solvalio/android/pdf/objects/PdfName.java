/*
 * Represents a PDF name and writes it in escaped form: a slash, then each character either as
 * itself or as #XX hex escapes. Two writeName overloads apply the same escaping, one to a
 * ContentStreamWriter and one to a CountingOutputStream, and write uses the latter. isEqual and
 * equals compare the text with exact case, while isKey ignores case.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PdfName extends PdfObject {
    private String name;

    public PdfName(String nm) {
        name = nm;
    }

    /**
     * Applies the same escaping as the CountingOutputStream overload; only the output calls
     * differ.
     */
    public static void writeName(ContentStreamWriter out, String name) {
        out.writeByte('/');

        char c;
        String rep;
        for (int i = 0; i < name.length(); i++) {
            c = name.charAt(i);

            // Space, line feed and carriage return are handled first and continue the loop. The
            // second switch covers delimiters and the remaining ranges.
            switch (c) {
                case ' ':
                    rep = "#20";
                    break;
                case '\n':
                    rep = "#0A";
                    break;
                case '\r':
                    rep = "#0D";
                    break;
                default:
                    rep = null;
            }

            if (rep != null) {
                out.writeString(rep);
                continue;
            }

            switch (c) {
                case '%':
                    rep = "#25";
                    break;
                case '/':
                    rep = "#2F";
                    break;
                case '(':
                    rep = "#28";
                    break;
                case ')':
                    rep = "#29";
                    break;
                case '[':
                    rep = "#5B";
                    break;
                case ']':
                    rep = "#5D";
                    break;
                default:
                    // A character outside printable ASCII 0x21 to 0x7E, or one of # < > { }, is
                    // escaped. Example: é (U+00E9) fits in a byte and becomes #E9, while €
                    // (U+20AC) is encoded as UTF-8 and becomes #E2#82#AC.
                    if (c < 0x21 || c > 0x7E || c == '#' || c == '<' || c == '>' || c == '{' || c == '}') {
                        if (c <= 0xFF) {
                            rep = hexEscape(new byte[]{(byte) c});
                        } else {
                            // codePointAt joins a surrogate pair, and i skips the low surrogate so
                            // it is not escaped a second time. Example: U+1F600 becomes
                            // #F0#9F#98#80.
                            int cp = name.codePointAt(i);
                            rep = hexEscape(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
                            i += Character.charCount(cp) - 1;
                        }
                    } else {
                        // any regular character
                        out.writeByte(c);
                        rep = null;
                    }
                    break;
            }

            if (rep != null) {
                out.writeString(rep);
            }

        }
    }

    public static void writeName(CountingOutputStream out, String name)
            throws IOException {
        out.write('/');

        char c;
        String rep;
        for (int i = 0; i < name.length(); i++) {
            c = name.charAt(i);

            switch (c) {
                case ' ':
                    rep = "#20";
                    break;
                case '\n':
                    rep = "#0A";
                    break;
                case '\r':
                    rep = "#0D";
                    break;
                default:
                    rep = null;
            }

            if (rep != null) {
                out.writeString(rep);
                continue;
            }

            switch (c) {
                case '%':
                    rep = "#25";
                    break;
                case '/':
                    rep = "#2F";
                    break;
                case '(':
                    rep = "#28";
                    break;
                case ')':
                    rep = "#29";
                    break;
                case '[':
                    rep = "#5B";
                    break;
                case ']':
                    rep = "#5D";
                    break;
                default:
                    if (c < 0x21 || c > 0x7E || c == '#' || c == '<' || c == '>' || c == '{' || c == '}') {
                        if (c <= 0xFF) {
                            rep = hexEscape(new byte[]{(byte) c});
                        } else {
                            int cp = name.codePointAt(i);
                            // The named-charset form can throw UnsupportedEncodingException, which
                            // the IOException clause covers.
                            rep = hexEscape(new String(Character.toChars(cp)).getBytes("UTF-8"));
                            i += Character.charCount(cp) - 1;
                        }
                    } else {
                        // any regular character
                        out.write(c);
                        rep = null;
                    }
                    break;
            }

            if (rep != null) {
                out.writeString(rep);
            }

        }
    }

    /**
     * The & 0xF after the shift strips sign extension from negative bytes, so 0xE9 yields the
     * digits E and 9. forDigit returns lowercase letters, hence toUpperCase.
     */
    private static String hexEscape(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append('#');
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return sb.toString();
    }

    @Override
    public PdfDict toNode(String key) throws PDFException {
        // VAL holds the raw, unescaped name text.
        PdfDict node = new PdfDict("NAME");
        node.setAttribute("KEY", key);
        node.setAttribute("VAL", name);

        return node;
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public void write(CountingOutputStream out, SecurityContext decrypter, int objectNumber, int generation) throws IOException, PDFException {
        // The name is written the same way whatever decrypter is passed, since PDF encrypts only
        // strings and streams.
        writeName(out, name);
    }

    @Override
    public boolean isEqual(PdfObject rhs) {
        if (rhs instanceof PdfName)
            return this.name.equals(((PdfName) rhs).name);
        return false;
    }

    @Override
    public boolean isKey(String key) {
        // Ignores case, so Sig, SIG and sig all match the Type check in PdfDictionary.decrypt.
        return GeometryUtils.equalsIgnoreCaseObjects(this.name, key);
    }

    @Override
    public boolean equals(Object other) {
        if (other != null && other instanceof PdfName) {
            return this.name.equals(((PdfName) other).name);
        }
        return false;
    }

    /**
     * Consistent with equals, so names can serve as Hashtable keys; isKey matches a wider set than
     * equals does.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public String getValue() {
        return name;
    }
}
