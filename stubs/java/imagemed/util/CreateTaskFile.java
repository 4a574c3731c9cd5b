// Stand-in for the task daemon's queue: a task is a properties file in $TASKS_HOME.
package imagemed.util;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import imagemed.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

/** Queues tasks for the daemon. */
public class CreateTaskFile {

    public static void createTask(String name, String command, TaskType type, TimeType time, TaskCollapseType collapse, String jobId) {
        Properties task = new Properties();
        task.setProperty("name", name);
        task.setProperty("command", command);
        task.setProperty("type", type.name());
        task.setProperty("time", time.mode().name());
        task.setProperty("collapse", collapse.name());
        task.setProperty("jobId", jobId);
        // the name sorts the queue oldest first
        File file = new File(IMEnvBase.getEnv("TASKS_HOME"), String.format("%d.%06d.task", System.currentTimeMillis(), Helper.getCounter()));
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            task.store(writer, null);
        } catch (IOException ex) {
            Helper.defaultCatch(ex);
        }
    }
}
