/*
 * Runs at most one live background download worker and extracts a video id and a token from URLs
 * and fetched pages. Initialize starts a new DownloadThread only when none is alive, and Destroy
 * raises a flag that the update methods check. Every storage and in-memory update for a
 * DownloadClass goes through methods synchronized on the class, so Destroy and the updates never
 * interleave. Once the flag is set, state, size, done and chunk writes become silent no-ops.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class DownloaderClass {

    /**
     * Replaced only when the previous worker is null or has finished running.
     */
    private static Thread worker = null;

    /**
     * Read and written only under the class lock, through the synchronized methods.
     */
    private static boolean destroyed = false;

    public static synchronized void Initialize() {
        // If the old worker is still alive, this does nothing, so a call after Destroy leaves the
        // flag set until that thread ends.
        if (worker == null || !worker.isAlive()) {
            destroyed = false;
            worker = new DownloadThread();
            worker.start();
        }
    }

    /**
     * Only sets the flag; the worker thread is not interrupted here.
     */
    public static synchronized void Destroy() {
        destroyed = true;
    }

    /**
     * Takes the value after "?v=", else after "&v=", up to the next "&" or the end. For example
     * "watch?x=1&v=ab%20c&t=2" yields "ab%20c", decoded; with neither marker the empty string is
     * decoded.
     */
    static String getVideoId(String url) {
        final int idx = url.indexOf("?v=");
        int valStart;
        int valEnd;
        String retval = "";
        if (idx != -1) {
            valStart = idx + "?v=".length();
            valEnd = url.indexOf("&", valStart);
            if (valEnd == -1) {
                valEnd = url.length();
            }

            retval = url.substring(valStart, valEnd);
        } else {

            int pos = url.indexOf("&v=");
            if (pos != -1) {

                valStart = pos + "&v=".length();

                valEnd = url.indexOf("&", valStart);
                if (valEnd == -1) {
                    valEnd = url.length();
                }

                retval = url.substring(valStart, valEnd);
            }
        }
        return UtilClass.URLDecode(retval);
    }

    /**
     * Any exception leaves the result empty, since it is assigned only after the page has been
     * read and parsed.
     */
    private static String fetchToken(String url) {
        String retval = "";
        HttpConnection c = null;
        InputStream is = null;
        InputStreamReader isr = null;
        String url1 = url;
        try {
            url1 += "&nomobile=1";

            url1 = HandlerUI.QueryTheUrl(url1);
            c = (HttpConnection) Connector.open(url1);
            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("User-Agent", "YourTube");

            HandlerUI.Request(c);
            is = c.openInputStream();
            isr = new InputStreamReader(is);
            int len;
            StringBuffer sb = new StringBuffer();
            // The whole response is held in memory before searching.
            char[] buf = new char[256 * 1024];
            while ((len = isr.read(buf, 0, buf.length)) != -1) {
                sb.append(buf, 0, len);
            }
            String s = sb.toString();
            final String param = "var swfHTML";
            final int idx1 = s.indexOf(param);
            if (idx1 != -1) {
                final int idx1Start = idx1 + param.length();
                // The token is looked for only between "var swfHTML" and
                // "document.write(swfHTML)".
                final int idx1End = s.indexOf("document.write(swfHTML)");
                if (idx1End != -1) {
                    String res1 = s.substring(idx1Start, idx1End);

                    String s2 = "?t=";
                    int pos = res1.indexOf(s2);
                    if (pos == -1) {
                        s2 = "&t=";
                        pos = res1.indexOf(s2);
                    }
                    if (pos != -1) {
                        int valStart = pos + s2.length();

                        // The value ends at the next "&", else at the next space; with neither it
                        // stays empty. For example "?t=XYZ&y" gives "XYZ".
                        int valEnd = res1.indexOf("&", valStart);
                        if (valEnd == -1) {
                            valEnd = res1.indexOf(" ", valStart);
                        }
                        if (valEnd != -1) {
                            retval = res1.substring(valStart, valEnd);
                        }
                    }
                }
            }

        } catch (Exception e) {
        } finally {
            // Each close has its own catch so one failure does not stop the others.
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception e) {
                }
            }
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
        return UtilClass.URLDecode(retval);
    }

    // Entry points used by the download thread.
    static String getToken(String url) {
        return fetchToken(url);
    }

    static boolean isDestroyRequested() {
        return isDestroyed();
    }

    static void updateState(DownloadClass d, int state, String s) {
        setState(d, state, s);
    }

    static void updateSize(DownloadClass d, long size) {
        setSize(d, size);
    }

    static void writeData(DownloadClass d, OutputStream os, byte[] chunk, int nread) throws IOException {
        writeChunk(d, os, chunk, nread);
    }

    private static synchronized boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Checking the flag under the same lock as Destroy means no update is stored after Destroy
     * returns.
     */
    private static synchronized void setState(DownloadClass d, int state, String s) {
        if (!isDestroyed()) {
            DownloadStorageClass.SetState(d.GetId(), state, s);
            d.SetState(state);
            d.SetErrorMsg(s);

        }
    }

    private static synchronized void setSize(DownloadClass d, long size) {
        if (!isDestroyed()) {
            DownloadStorageClass.SetSize(d.GetId(), size);
            d.SetSize(size);

        }
    }

    private static synchronized void setDone(DownloadClass d, long done) {
        if (!isDestroyed()) {
            DownloadStorageClass.SetDone(d.GetId(), done);
            d.SetDone(done);

        }
    }

    /**
     * Always stores zero in both storage and the object.
     */
    static void resetDone(DownloadClass d, long done) {
        setDone(d, 0);
    }

    /**
     * The lock is held across the write, so Destroy waits for a chunk in progress. With done at
     * 1000 and nread 512, both counts become 1512.
     */
    private static synchronized void writeChunk(final DownloadClass d, final OutputStream os, final byte[] chunk, final int nread) throws IOException {
        if (!isDestroyed()) {
            os.write(chunk, 0, nread);
            os.flush();
            DownloadStorageClass.IncrDone(d.GetId(), nread);
            d.SetDone(d.GetDone() + nread);

        }
    }
}
