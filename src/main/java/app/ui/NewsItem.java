package app.ui;

/**
 * One entry of the "what's new" list (updateNews.json): a version and the text of its changes.
 */
public final class NewsItem {
    public final String title;
    public final String summary;

    public NewsItem(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }

    public final String getTitle() {
        return title;
    }

    public final String getSummary() {
        return summary;
    }
}
