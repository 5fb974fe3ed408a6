/*
 * Plain holder of an activity's id and name, with name defaulting to empty.
 */
package app.core.model;

public class ActivityEntry {

    public long id;
    public String name = "";

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
