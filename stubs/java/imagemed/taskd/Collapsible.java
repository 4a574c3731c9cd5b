// Stand-in for the task daemon's interface of tasks that may collapse with queued ones.
package imagemed.taskd;

import java.util.Properties;

/** A task that the daemon may merge with a duplicate queued task. */
public interface Collapsible {

    TaskDuplicate getDuplicateID(Properties args);

    String[] getCollapsedArguments(String[] argRemains, String[] argDies);
}
