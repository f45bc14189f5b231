/**
 * Runs one search off the caller's thread: shows a progress alert, runs SearchClass.MakeSearch on
 * the query, then shows results; any exception instead goes to showErrorAlert with its text and
 * the search form.
 */
final class SearchThread extends Thread {

    private final YourTube app;
    private final String query;

    SearchThread(YourTube theMidlet, String searchQuery) {
        app = theMidlet;
        query = searchQuery;
    }

    public final void run() {
        try {
            YourTube.showProgressAlert(app, "Поиск в YouTube...");
            SearchClass.MakeSearch(query);
            YourTube.showSearch(app);
        } catch (Exception e) {
            YourTube.showErrorAlert(app, e.toString(), YourTube.getSearchForm(app));
        }
    }
}
