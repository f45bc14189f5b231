/**
 * An immutable pair of a video title and page URL, built for each search result; GetVisibleName
 * returns the same title as GetTitle.
 */
public class VideoClass {

    private final String title;
    private final String url;

    public VideoClass(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String GetTitle() {
        return title;
    }

    /* The video's watch page */
    public String GetURL() {
        return url;
    }

    public String GetVisibleName() {
        return title;
    }
}
