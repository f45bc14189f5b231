/*
 * Static helpers with no shared state: a check for the file connection API, a list of file system
 * roots, file name cleanup, and URL percent-encoding and decoding over UTF-8 bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

public class UtilClass {

    /* True when the platform has the JSR-75 FileConnection API */
    public static boolean ValidateFileConnectionAPI() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static Vector GetFileSystemRoots() {
        Vector roots = new Vector();
        // Roots are returned in the order the registry lists them.
        Enumeration rootsEnum = FileSystemRegistry.listRoots();
        while (rootsEnum.hasMoreElements()) {
            roots.addElement(rootsEnum.nextElement());
        }
        return roots;
    }

    /* Replace the characters that file systems refuse in a file name */
    public static String MakeValidFilename(String title) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < title.length(); ++i) {
            char c = title.charAt(i);
            // Control characters below space and the nine reserved characters each become '_',
            // keeping the length, e.g. "a/b: c" gives "a_b_ c".
            if (c < ' ' || "\\/:*?\"<>|".indexOf(c) != -1) {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /* Percent-encode the UTF-8 bytes of the string */
    public static String URLEncode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default encoding if UTF-8 is unavailable.
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so every escape has two hex
            // digits, e.g. a space gives "%20" and "é" (bytes C3 A9) gives "%C3%A9".
            char c = (char) (bytes[i] & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1) {
                sb.append(c);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(c >> 4));
                sb.append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return sb.toString();
    }

    /* Decode %XX as UTF-8 bytes and + as a space */
    public static String URLDecode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                if (c == '+') {
                    bos.write(' ');
                } else if (c == '%' && i + 2 < s.length()) {
                    bos.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    // Other characters are turned back into UTF-8 bytes, so they join the decoded
                    // bytes and one final decode rebuilds multi-byte sequences such as "%C3%A9".
                    byte[] bytes = String.valueOf(c).getBytes("UTF-8");
                    bos.write(bytes, 0, bytes.length);
                }
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8 the input is returned undecoded.
            return s;
        }
    }
}
