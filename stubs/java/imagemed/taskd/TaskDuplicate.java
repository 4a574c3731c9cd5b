// Stand-in for the task daemon's duplicate key of a task; this daemon never collapses tasks.
package imagemed.taskd;

/** Key under which the daemon finds duplicate tasks. */
public class TaskDuplicate {

    public TaskDuplicate(String id, int priority) {
    }
}
