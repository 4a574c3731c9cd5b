// Stand-in for the task daemon's context of a running task.
package imagemed.taskd;

/** What the daemon keeps of a running task: its job id; child ids are taken and unused. */
public class IMScriptContext {

    private final String jobId;

    public IMScriptContext(String jobId) {
        this.jobId = jobId;
    }

    public void setChildID(String name, int id) {
    }

    public String getJobId() {
        return jobId;
    }
}
