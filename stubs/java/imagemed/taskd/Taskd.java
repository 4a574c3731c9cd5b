// Stand-in for the task daemon: runs one task script through its hooks, then the tasks it queued.
package imagemed.taskd;

import imagemed.imsession.IMEnvBase;
import imagemed.util.DrWatson;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

/** Runs {@code CLASS ARGS...} with retry 0, then each queued task file, oldest first. */
public class Taskd {

    public static void main(String[] args) throws Exception {
        System.exit(run(args) == 0 ? 0 : 1);
    }

    /** Runs the task and then the queued ones; returns the task's code. */
    public static int run(String... args) throws Exception {
        int returnCode = runTask(args, UUID.randomUUID().toString());
        File[] queued;
        while ((queued = new File(IMEnvBase.getEnv("TASKS_HOME")).listFiles()) != null && queued.length > 0) {
            Arrays.sort(queued);
            Properties task = new Properties();
            try (Reader reader = new FileReader(queued[0])) {
                task.load(reader);
            }
            queued[0].delete();
            runTask(task.getProperty("command").split(" "), task.getProperty("jobId"));
        }
        return returnCode;
    }

    static int runTask(String[] args, String jobId) throws Exception {
        IMScript script = (IMScript) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Properties props = new Properties();
        if (!script.parseArguments(Arrays.copyOfRange(args, 1, args.length), props)) {
            System.out.println("Arguments refused: " + String.join(" ", args));
            return -3;
        }
        System.out.println("Task: " + script.getDisplayName(props));
        System.out.println("Print string: " + script.toPrintString(props));
        System.out.println("Resources: " + script.getResources(props));
        int returnCode = script.runCommand(props, 0, new IMScriptContext(jobId));
        System.out.println("Return code: " + returnCode);
        DrWatson watson = script.getWatsonMessage(props, 0, returnCode);
        if (watson != null) {
            System.out.println("DrWatson: " + watson);
        }
        script.cleanup(props);
        return returnCode;
    }
}
