/**
 * Background loop that calls refreshDownloadList roughly once a second until isDestroyRequested
 * returns true; an exception thrown by the sleep is swallowed, so refreshing continues.
 */
final class RefreshThread extends Thread {

    private final YourTube app;

    RefreshThread(YourTube theMidlet) {
        app = theMidlet;
    }

    public final void run() {
        while (!YourTube.isDestroyRequested(app)) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            YourTube.refreshDownloadList(app);
        }
    }
}
