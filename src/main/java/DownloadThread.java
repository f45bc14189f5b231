/*
 * Runs a background loop that, until destroy is requested, picks one stored download entry once a
 * second and fetches its video over HTTP into a file on the configured destination disk and
 * directory. Entries come from DownloadStorageClass, and their state, size and done count change
 * only through DownloaderClass calls; the loop re-reads GetDone and GetSize after those calls to
 * decide its next step. An inner retry loop follows redirects, resumes with a Range request from
 * the bytes already done, and restarts from zero when a partial reply does not match the file on
 * disk. An entry ends marked 2 when done reaches size, or 3 with an error message.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

final class DownloadThread extends Thread {

    public final void run() {
        while (DownloaderClass.isDestroyRequested() == false) {
            //find a copy to download
            try {
                // The one-second pause runs before every pass, including right after an entry
                // finishes or fails, so an empty or idle list does not spin the loop.
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            //load all copies sorted by state
            Vector copies = DownloadStorageClass.GetListOfCopiesSortedByState();
            DownloadClass currentCopy = null;

            // The first entry in state 1 wins at once; otherwise the last entry in state 3 or 4 is
            // kept. For states [3, 4, 1] index 2 is chosen, and for [3, 4] the entry in state 4 is
            // chosen.
            for (int i = 0; i < copies.size(); i++) {
                if (((DownloadClass) copies.elementAt(i)).GetState() == 1) {
                    currentCopy = (DownloadClass) copies.elementAt(i);
                    break;
                } else if (((DownloadClass) copies.elementAt(i)).GetState() == 3 ||
                        ((DownloadClass) copies.elementAt(i)).GetState() == 4) {
                    currentCopy = (DownloadClass) copies.elementAt(i);
                }
            }

            if (currentCopy != null) {
                try {
                    // The entry is marked 1 before its attributes are checked, so a bad entry goes
                    // from 1 to 3 within the same pass.
                    DownloaderClass.updateState(currentCopy, 1 /*download*/, "");

                    String id = DownloaderClass.getVideoId(currentCopy.GetURL());
                    String t = DownloaderClass.getToken(currentCopy.GetURL());

                    String videoURL = "http://www.youtube.com/get_video?el=detailpage&ps=&fmt=" + String.valueOf(currentCopy.GetFormat()) + "&video_id=" + UtilClass.URLEncode(id) + "&t=" + UtilClass.URLEncode(t);

                    // This continue skips the download and goes back to the outer loop, which
                    // sleeps and then picks again.
                    if (id.equals("") || t.equals("")) { //cannot read attributes
                        DownloaderClass.updateState(currentCopy, 3, "Invalid video attributes");
                        continue;
                    }

                    boolean done = false;
                    boolean failed = false;
                    String errMesg = "";

                    // Each pass opens a new connection; a pass that sets neither done nor failed,
                    // such as a redirect, a reset after a mismatched partial reply, or a stream
                    // that ended short, simply makes another request.
                    while (done == false && failed == false && DownloaderClass.isDestroyRequested() == false) {

                        HttpConnection httpCon = null;
                        InputStream is = null;

                        try {
                            httpCon = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl(videoURL));
                            httpCon.setRequestMethod(HttpConnection.GET);
                            httpCon.setRequestProperty("User-Agent", "YourTube");
                            HandlerUI.Request(httpCon);
                            //resume previously downloaded part
                            if (currentCopy.GetSize() != 0 && currentCopy.GetDone() != 0) {
                                // The Range header is sent only when both size and done are
                                // non-zero, so after the reset below the next request asks for the
                                // whole file.
                                httpCon.setRequestProperty("Range", "bytes=" + String.valueOf(currentCopy.GetDone()) + "-");
                            }
                            
                            is = httpCon.openInputStream();
                            
                            // Only 200 and 206 write data; redirects update the URL and any other
                            // code fails the entry.
                            if (httpCon.getResponseCode() == HttpConnection.HTTP_OK || httpCon.getResponseCode() == HttpConnection.HTTP_PARTIAL) {
                                OutputStream os = null;
                                FileConnection fc = null;
                                
                                try {
                                    // This avoids a doubled slash when the directory already ends
                                    // with one.
                                    if (SettingStorageClass.GetDestinationDir().endsWith("/") == true)
                                        fc = (FileConnection) Connector.open("file:///" + SettingStorageClass.GetDestinationDisk() + SettingStorageClass.GetDestinationDir() + currentCopy.GetFileName(), Connector.READ_WRITE);
                                    else
                                        fc = (FileConnection) Connector.open("file:///" + SettingStorageClass.GetDestinationDisk() + SettingStorageClass.GetDestinationDir() + "/" + currentCopy.GetFileName(), Connector.READ_WRITE);
                                    
                                    boolean gotFile = false;
                                    
                                    if (httpCon.getResponseCode() == HttpConnection.HTTP_PARTIAL) {
                                        // A partial reply is used only when it fits the file
                                        // exactly: for size 1000 and done 400, the file must hold
                                        // 400 bytes and the reply must carry 600.
                                        if (fc.exists() == true && fc.fileSize() == currentCopy.GetDone() && currentCopy.GetDone() + httpCon.getLength() == currentCopy.GetSize()) {
                                                os = fc.openOutputStream(currentCopy.GetDone());
                                                gotFile = true;
                                        } else {
                                            //file missing or size mismatch -> restart from the beginning
                                        }
                                    } else {
                                        // A full reply always starts over: the file is emptied or
                                        // created, size takes the reply length and done goes back
                                        // to 0.
                                        if (fc.exists() == true) {
                                            fc.truncate(0);
                                        } else {
                                            fc.create();
                                        }
                                        DownloaderClass.updateSize(currentCopy, httpCon.getLength());
                                        DownloaderClass.resetDone(currentCopy, 0L);
                                        os = fc.openOutputStream();
                                        gotFile = true;
                                    }
                                    
                                    if (gotFile == true) {
                                        byte[] data = new byte[1024 * 256]; //256KB
                                        int count;

                                        // Reading stops at end of stream or on a destroy request,
                                        // leaving count non-negative in the second case.
                                        while ((count = is.read(data)) >= 0 && DownloaderClass.isDestroyRequested() == false) {
                                            DownloaderClass.writeData(currentCopy, os, data, count);
                                        }
                                        
                                        // With no content length the size stays negative, so the
                                        // byte count written becomes the size once the stream ends
                                        // normally.
                                        if (count < 0 && currentCopy.GetSize() < 0) { //no content length: the whole stream is the size
                                            DownloaderClass.updateSize(currentCopy, currentCopy.GetDone());
                                        }
                                        // If the stream ended before done reached size, done stays
                                        // false and the next pass resumes from the current done
                                        // count.
                                        if (currentCopy.GetDone() == currentCopy.GetSize()) {
                                            done = true;
                                        }
                                    } else {
                                        // Zeroing both values makes the retry drop the Range
                                        // header and download from the beginning.
                                        DownloaderClass.updateSize(currentCopy, 0L);
                                        DownloaderClass.resetDone(currentCopy, 0L);
                                    }
                                    
                                } catch (Exception e) {
                                    failed = true;
                                    errMesg = e.toString();
                                } finally {
                                    if (os != null) {
                                        try { os.close(); } catch (Exception ex) {}
                                    }
                                    if (fc != null) {
                                        try { fc.close(); } catch (Exception ex) {}
                                    }
                                }
                                
                            } else if (httpCon.getResponseCode() == HttpConnection.HTTP_MOVED_PERM || httpCon.getResponseCode() == HttpConnection.HTTP_SEE_OTHER || httpCon.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP) {
                                // The Location header becomes the URL for the next pass; the retry
                                // loop has no limit on redirects.
                                videoURL = httpCon.getHeaderField("Location");
                            } else {
                                failed = true;
                                errMesg = "Invalid server response: " + String.valueOf(httpCon.getResponseCode()) + " " + httpCon.getResponseMessage();
                            }

                        } catch (Exception e) {
                            failed = true;
                            errMesg = e.toString();
                        } finally {
                            if (is != null) {
                                try { is.close(); } catch (Exception ex) {}
                            }
                            if (httpCon != null) {
                                try { httpCon.close(); } catch (Exception ex) {}
                            }
                        }
                    }
                    
                    // If the loop left because of a destroy request, neither flag is set and the
                    // entry keeps state 1.
                    if (failed == true) {
                        DownloaderClass.updateState(currentCopy, 3, errMesg);
                    } else if (done == true) {
                        DownloaderClass.updateState(currentCopy, 2 /*completed*/, "");
                    }

                } catch (Exception e) {
                     // The update is itself guarded so that a failure while recording the error
                     // does not end the thread.
                     try {
                        DownloaderClass.updateState(currentCopy, 3, e.toString());
                    } catch (Exception ex2) {
                    }
                }
            }
        }
    }
}
