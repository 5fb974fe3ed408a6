/*
 * Holds one dream report tied to a nap through napId; id and activityIds have no getters.
 */
package app.core.model;

public class DreamReport {

    public long id;
    public long napId;
    public String title = "";
    public String text = "";

    /**
     * Comma-separated activity ids.
     */
    public String activityIds = "";

    public long getNapId() {
        return napId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

}
