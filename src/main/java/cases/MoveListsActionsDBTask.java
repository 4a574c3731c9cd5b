/*
 * Moves per-user lists and actions into the database in batches, as a task that schedules itself
 * again after each batch. Each run asks MoveListsActionsToolbox for the next user ids from a work
 * table, converts those users that have no list in the database yet, and deletes the processed ids
 * from that table. Progress and errors go to the general log and to a conversion log file. When no
 * ids remain, the run drops the work table and does not schedule another task, which ends the
 * chain; a failed delete also ends it. Every run returns 0.
 */
package cases;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.modules.gwt.exception.EPException;
import com.erad.pacs.modules.gwt.exception.OwnXMLParseException;
import com.erad.pacs.toolbox.CataLog;
import com.erad.pacs.toolbox.ListDbToolbox;
import com.erad.pacs.toolbox.MoveListsActionsToolbox;

import imagemed.imsession.IMEnvBase;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.CreateTaskFile;
import imagemed.util.Helper;

import java.io.File;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class MoveListsActionsDBTask extends IMScript {

    /**
     * The conversion log path is built once, when the class loads, from the LOG environment value.
     */
    private static final String conversionLogFileName = IMEnvBase.getEnv("LOG") + "/UserConversion/UC.log";

    @Override
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        // The task takes no options, so every argument array is accepted.
        return true;
    }

    @Override
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext taskContext) {

        File f = new File(conversionLogFileName);

        // Creates an empty log file before any line is appended to it.
        if (!f.exists()) {
            Helper.writeTextFile(conversionLogFileName, "");
        }

        Date start = new Date();

        List<String> doneUserIds = new ArrayList<>();
        List<String> userIds = MoveListsActionsToolbox.getNextUserIds();

        // An empty batch means every user has been handled: the work table is dropped and nothing
        // is rescheduled.
        if (userIds.size() == 0) {
            MoveListsActionsToolbox.dropWorkTable();
            Helper.appendTextFile(conversionLogFileName, LocalDateTime.now().format(CataLog.dateTimeformatter) + ": Move lists and actions to DB finished");
            Helper.INFOLOG("Move lists and actions to DB finished");
            return 0;
        }

        int converted = 0;
        for (String userId : userIds) {
            try {
                // Users that already have a list in the database are skipped but still count as
                // done, so they leave the work table too.
                if (!ListDbToolbox.hasUserList(userId)) {
                    // converted counts only users whose move returned true; a false result still
                    // marks the user as done.
                    if (MoveListsActionsToolbox.moveListsActions(userId, true)) {
                        converted++;
                    }
                }
                doneUserIds.add(userId);
            } catch (EPException | OwnXMLParseException | SQLException ex) {
                Helper.ERRORLOG("User " + userId + " not converted. " + ex.getLocalizedMessage());
                Helper.EXCEPTIONLOG(ex);
                Helper.appendTextFile(conversionLogFileName, LocalDateTime.now().format(CataLog.dateTimeformatter) + ": User " + userId + " not converted. " + ex.getLocalizedMessage());
                Helper.appendTextFile(conversionLogFileName, LocalDateTime.now().format(CataLog.dateTimeformatter) + ": " + Helper.throwable2String(ex));
            }
        }

        // If the processed ids cannot be deleted, the run returns 0 without scheduling the next
        // task, which stops the chain.
        if (!MoveListsActionsToolbox.deleteUserIds(doneUserIds)) {
            Helper.ERRORLOG("Cannot delete converted users from the work table. Aborting task.");
            Helper.appendTextFile(conversionLogFileName, LocalDateTime.now().format(CataLog.dateTimeformatter) + ": Cannot delete converted users from the work table. Aborting task.");
            return 0;
        }

        // Run time is computed separately for each of the two log lines, so the two values can
        // differ slightly.
        Helper.INFOLOG("MoveListsActionsDBTask finished. Batch size: " + MoveListsActionsToolbox.TASK_WORK_LIMIT + " Converted: " + converted + " Run time: " + (new Date().getTime() - start.getTime()) + " msec");
        Helper.appendTextFile(conversionLogFileName, LocalDateTime.now().format(CataLog.dateTimeformatter) + ": MoveListsActionsDBTask finished. Batch size: " + MoveListsActionsToolbox.TASK_WORK_LIMIT + " Converted: " + converted + " Run time: " + (new Date().getTime() - start.getTime()) + " msec");

        String casesPackage = IMEnvBase.getEnv("CASES_HOME");

        // Only the last path segment of CASES_HOME is used as the package name, e.g. "a/b/cases"
        // gives "cases" and the command "cases.MoveListsActionsDBTask".
        int pos = casesPackage.lastIndexOf('/');
        if (pos != -1) {
            casesPackage = casesPackage.substring(pos + 1);
        }

        String command = casesPackage + "." + "MoveListsActionsDBTask";
        // Schedules the next batch as a new Java-class task under the current job id.
        CreateTaskFile.createTask("MOVE_LISTS_ACTIONS_DB", command, TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal, taskContext.getJobId());

        return 0;
    }

    @Override
    protected List<String> getResources(Properties args) {
        ArrayList<String> resources = new ArrayList<String>();
        // database
        String deviceResource = "System.DB";
        resources.add(deviceResource);
        // disk
        deviceResource = "System.DISK";
        resources.add(deviceResource);
        return resources;
    }

    @Override
    protected String getDisplayName(Properties args) {
        return "Moves user data (lists and actions) from config.xml to the database";
    }
}
