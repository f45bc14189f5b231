import javax.microedition.io.HttpConnection;

/* Plain stand-in for the outside HandlerUI wrapper, which can't be had:
   it starts the program, opens URLs as given and adds nothing to requests. */
public class HandlerUI {

    public HandlerUI(HandlerUIIFace app) {
        app.startPoint();
    }

    public static String QueryTheUrl(String url) {
        return url;
    }

    public static void Request(HttpConnection c) {
    }
}
