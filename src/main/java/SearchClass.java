/*
 * Fetches a video search feed over HTTP, reads the whole body as UTF-8 and pulls a title and page
 * link out of each entry by plain string searching, with no XML parser. Entries without a link are
 * dropped. The rest become VideoClass objects in a new Vector, which replaces searchResults only
 * once the whole feed is parsed. The network work runs outside the class lock, so GetSearchResults
 * sees either the previous list or the complete new one.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class SearchClass {

    /**
     * Null until the first successful search; a failed search leaves the previous list in place.
     */
    private static Vector searchResults = null;

    public static synchronized Vector GetSearchResults() {
        return searchResults;
    }

    /* Search YouTube and keep the videos of its Atom feed */
    public static void MakeSearch(String query) throws IOException {
        HttpConnection c = null;
        InputStream is = null;
        try {
            c = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl("http://gdata.youtube.com/feeds/api/videos?vq=" + UtilClass.URLEncode(query) + "&max-results=25"));
            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("User-Agent", "YourTube");
            HandlerUI.Request(c);
            // Any status other than 200 becomes an IOException, and the finally block still closes
            // the connection.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("Invalid server response: " + String.valueOf(c.getResponseCode()) + " " + c.getResponseMessage());
            }
            is = c.openInputStream();
            // The body is read in 16 KB chunks until end of stream and held in memory whole.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            String feed = new String(bos.toByteArray(), "UTF-8");

            Vector results = new Vector();
            int entryStart = feed.indexOf("<entry");
            while (entryStart != -1) {
                int entryEnd = feed.indexOf("</entry>", entryStart);
                // Without a closing tag the entry runs to the end of the feed, and the next search
                // from there finds nothing, ending the loop.
                if (entryEnd == -1) {
                    entryEnd = feed.length();
                }
                String entry = feed.substring(entryStart, entryEnd);
                String title = "";
                String url = "";
                int idx = entry.indexOf("<title");
                if (idx != -1 && entry.indexOf("</title>", idx) != -1) {
                    // Takes the text after the '>' that ends the opening title tag, so attributes
                    // on that tag are skipped.
                    title = XMLDecode(entry.substring(entry.indexOf(">", idx) + 1, entry.indexOf("</title>", idx)));
                }
                // Matches only the single-quoted attribute form; a link written with double quotes
                // is not found and the entry is dropped.
                idx = entry.indexOf("rel='alternate'");
                if (idx != -1 && entry.indexOf("href='", idx) != -1) {
                    idx = entry.indexOf("href='", idx) + "href='".length();
                    url = XMLDecode(entry.substring(idx, entry.indexOf("'", idx)));
                }
                if (!url.equals("")) {
                    results.addElement(new VideoClass(title, url));
                }
                entryStart = feed.indexOf("<entry", entryEnd);
            }
            synchronized (SearchClass.class) {
                searchResults = results;
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only these five named entities are decoded, each position trying them in order. Output is
     * never rescanned, so "&amp;lt;" becomes "&lt;" and not "<"; numeric references pass through
     * unchanged.
     */
    private static String XMLDecode(String s) {
        String[] entities = {"&lt;", "&gt;", "&quot;", "&apos;", "&amp;"};
        String[] chars = {"<", ">", "\"", "'", "&"};
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            int j = 0;
            while (j < entities.length && !s.startsWith(entities[j], i)) {
                ++j;
            }
            if (j < entities.length) {
                sb.append(chars[j]);
                i += entities[j].length();
            } else {
                sb.append(s.charAt(i));
                ++i;
            }
        }
        return sb.toString();
    }
}
