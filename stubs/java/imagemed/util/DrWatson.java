// Stand-in for the task daemon's alert message.
package imagemed.util;

/** An alert that the daemon shows for a task. */
public class DrWatson {

    private final String text;

    public DrWatson(String id, int level, int flags, String message) {
        this.text = id + " " + message;
    }

    @Override
    public String toString() {
        return text;
    }
}
