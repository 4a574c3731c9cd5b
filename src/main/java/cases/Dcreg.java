/*
 * Registers one DICOM object file of a study in the database as a scheduled task, delegating the
 * work to RegisterDicomFile. runCommand takes the study, file, sending host, user, study date and
 * the reindex and obsolete flags that parseArguments stores. It returns -3 when study or file is
 * missing, and otherwise the registration result, the error code of a RegisterException, or 1 for
 * any other failure. Failures are written to the system log and also sent as error events carrying
 * the session's user and session id. The remaining overrides give the scheduler its texts,
 * resource names, duplicate key and monitoring messages, and cleanup releases the object file
 * reference held under "dcreg".
 */
package cases;

import com.erad.pacs.modules.gwt.exception.usermanager.SessionException;
import com.erad.pacs.services.eventdispatcher.client.descriptors.EventType;
import com.erad.pacs.services.eventdispatcher.client.descriptors.events.LogToFileEvent;
import com.erad.pacs.services.usermanager.client.Session;
import com.erad.pacs.toolbox.LogToolbox;

import imagemed.dicom.McsNotifier;
import imagemed.dicom.RegisterDicomFile;
import imagemed.dicom.RegisterException;
import imagemed.http.tabs.TabBean;
import imagemed.taskd.Collapsible;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.taskd.TaskDuplicate;
import imagemed.util.BenchTimer;
import imagemed.util.DrWatson;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.ReferenceCounter;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Dcreg extends IMScript implements Collapsible {

    /**
     * Sets fixed child ids for the two named children on the task context; runCommand calls it
     * only after study and file are known to be present.
     */
    static void setChildIDs(IMScriptContext context) {
        context.setChildID("STUDY_SYNCHRONIZER", 1);
        context.setChildID("DCREG", 2);
    }

    @Override
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        if (argv == null) {
            return false;
        }
        boolean bReturn = true;
        try {
            // "r" and "o" are flags without a value, stored as the string "true"; the other
            // letters take a value.
            GetOpt go = new GetOpt(argv, "s:f:H:rou:D:");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                    prpArgs.setProperty("study", go.getArgument());
                } else if ("f".equals(opt)) {
                    prpArgs.setProperty("file", go.getArgument());
                } else if ("H".equals(opt)) {
                    prpArgs.setProperty("hostid", go.getArgument());
                } else if ("u".equals(opt)) {
                    prpArgs.setProperty("user", go.getArgument());
                } else if ("D".equals(opt)) {
                    prpArgs.setProperty("studydate", go.getArgument());
                } else if ("r".equals(opt)) {
                    prpArgs.setProperty("reindex", "true");
                } else if ("o".equals(opt)) {
                    prpArgs.setProperty("isFromObsolete", "true");
                } else {
                    bReturn = false;
                }
            }
            if (0 != go.getError()) {
                bReturn = false;
            }
        } catch (Throwable th) {
            // Parse failures are not logged here and only make the result false.
            bReturn = false;
        }
        return bReturn;
    }

    @Override
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
        int returnCode = 0;
        Session session = null;
        try {
            // If the session cannot be obtained the error is logged and session stays null;
            // registration still goes ahead with it.
            session = getTaskdSession();
        } catch (InvalidKeyException | SessionException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException | SignatureException | IOException e1) {
            Helper.defaultCatch(e1);
        }

        RegisterDicomFile.m_genLogger.syslog(7, "NEW Dcreg started");
        String parStudy = prpArgs.getProperty("study");
        String parFile = prpArgs.getProperty("file");
        String parHostID = prpArgs.getProperty("hostid");
        String parUser = prpArgs.getProperty("user");
        // Each flag is true only when its property is exactly "true"; an absent property counts as
        // "false".
        boolean bReindex = "true".equals(prpArgs.getProperty("reindex", "false"));
        boolean bFromObsolete = "true".equals(prpArgs.getProperty("isFromObsolete", "false"));
        if (parStudy == null || parFile == null) {
            RegisterDicomFile.m_genLogger.syslog(3, "Missing arguments: [" + parStudy + "/" + parFile + "]");
            // The event is sent inside a catch-all, so a null session or a failed dispatch cannot
            // change the -3 result.
            try {
                //***** Event Dispatcher *****
                LogToFileEvent event = new LogToFileEvent("Dcreg", EventType.DCREGERROR, session.getProfileUser().getUserId(), session.getSessionId());
                event.setInformation("Missing arguments: [" + parStudy + "/" + parFile + "]");
                LogToolbox.sendEvent(event);
            } catch (Throwable th) {
                Helper.defaultCatch(th);
            }

            // getWatsonMessage reports only -1 and positive codes, so this argument error produces
            // no monitoring message.
            return -3; // arguments error
        } else {
            setChildIDs(context);
        }

        RegisterDicomFile rdf = null;
        try {

            rdf = new RegisterDicomFile(session, context, parStudy, parFile, parHostID, parUser, bReindex, bFromObsolete);
            // The study date option may be absent, in which case null is passed on.
            rdf.setStudyDateFromDICOMString(prpArgs.getProperty("studydate"));

            if (TabBean.hasLicense(16384)) { // MCS module
                rdf.setDcregNotifier(new McsNotifier(context, parStudy));
            }
            returnCode = rdf.registerDicomFile();
        } catch (RegisterException ex) {
            // The exception's own code becomes the task result.
            returnCode = ex.getErrorCode();

            // Each of the two logs is written only if the exception says it was not already
            // written there, which avoids duplicate entries.
            if (!ex.wasErrorLogged()) {
                RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in DicomRegister: " + Helper.throwable2String(ex));
            }
            if (!ex.wasOperErrorLogged()) {
                try {
                    //***** Event Dispatcher *****
                    LogToFileEvent event = new LogToFileEvent("Dcreg", EventType.DCREGERROR, session.getProfileUser().getUserId(), session.getSessionId());
                    event.setInformation("EXCEPTION in DicomRegister: " + Helper.throwable2String(ex));
                    LogToolbox.sendEvent(event);
                } catch (Exception ignoreEx) {
                    Helper.defaultCatch(ignoreEx);
                }
            }
        } catch (Throwable th) {
            // Failures that are not RegisterException always map to 1, which lets getWatsonMessage
            // report them on every tenth retry.
            returnCode = 1;
            RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in DicomRegister: " + Helper.throwable2String(th));
            try {
                //***** Event Dispatcher *****
                LogToFileEvent event = new LogToFileEvent("Dcreg", EventType.DCREGERROR, session.getProfileUser().getUserId(), session.getSessionId());
                event.setInformation("EXCEPTION in DicomRegister: " + Helper.throwable2String(th));
                LogToolbox.sendEvent(event);
            } catch (Exception ignoreEx) {
                Helper.defaultCatch(ignoreEx);
            }
        } finally {
            // rdf stays null when the constructor threw, so cleanup runs only on an object that
            // was built.
            if (rdf != null) {
                rdf.cleanup();
            }
        }

        RegisterDicomFile.m_genLogger.syslog(7, "NEW Dcreg finished");
        return returnCode;
    }

    @Override
    protected void cleanup(Properties args) {

        // Checkpoints 1 and 2 bracket the reference removal, and their numbers are logged as
        // nanosecond times.
        BenchTimer bt = new BenchTimer();
        String study = args.getProperty("study");
        String file = args.getProperty("file");
        // Matches the argument check in runCommand: without both values there is no reference key
        // to release.
        if (study == null || file == null) {
            return; // invalid argument
        }

        bt.benchTime(1);
        // The key is "study/file", e.g. "S1/F1", released for the "dcreg" holder.
        ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "dcreg");
        bt.benchTime(2);

        Helper.INFOLOG("Dcreg cleanup " + study + " " + file + " times(nanosec): ;" + bt.getNumbers());
    }

    @Override
    protected String toPrintString(Properties args) {
        // Example: study S1, file F1, reindex set, host h and user u give "Registering S1/F1
        // [Reindex] [received from: h] [user: u]"; empty parts are left out.
        String study = args.getProperty("study", "UNKNOWN_STUDY");
        String file = args.getProperty("file", "UNKNOWN_OBJECT");
        String receivedFrom = args.getProperty("hostid", "");
        if (!"".equals(receivedFrom)) {
            receivedFrom = " [received from: " + receivedFrom + "]";
        }
        String reindex = "";
        if ("true".equals(args.getProperty("reindex"))) {
            reindex = " [Reindex]";
        }
        String user = args.getProperty("user", "");
        if (!"".equals(user)) {
            user = " [user: " + user + "]";
        }
        return "Registering " + study + "/" + file + reindex + receivedFrom + user;
    }

    @Override
    protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
        String study = args.getProperty("study", "UNKNOWN_STUDY");
        String file = args.getProperty("file", "UNKNOWN_OBJECT");
        String receivedFrom = args.getProperty("hostid", "");
        if (!"".equals(receivedFrom)) {
            receivedFrom = " [received from: " + receivedFrom + "]";
        }
        String reindex = "";
        if ("true".equals(args.getProperty("reindex"))) {
            reindex = " [Reindex]";
        }
        // The id names the object, so its messages share one prefix; a failure adds ".failed" and
        // a retry adds its number.
        String id = "Dcreg." + study + "." + file;
        String message = "Registering " + study + "/" + file + reindex + receivedFrom;
        // -1 always produces a FAILED message; positive codes produce one only when retry is a
        // multiple of 10, so retries 0, 10 and 20 report. Example: code 2 at retry 10 gives id
        // "Dcreg.S1.F1.10" and "ERROR: Registering S1/F1 [Retry #10]".
        if (returnCode == -1) {
            return new DrWatson(id + ".failed", 1, 0, "FAILED: " + message);
        } else if (returnCode > 0 && retry % 10 == 0) {
            return new DrWatson(id + "." + retry, 1, 0, "ERROR: " + message + " [Retry #" + retry + "]");
        } else {
            return null;
        }
    }

    @Override
    protected String getDisplayName(Properties args) {
        return "Registers DICOM object to the database";
    }

    @Override
    protected String getProperty(String property, Properties args) {
        // Only these two property keys are answered here, with the study and the sending host;
        // every other key goes to the parent class.
        if ("1PST".equals(property)) {
            return args.getProperty("study", "Unknown study");
        } else if ("1PPE".equals(property)) {
            return args.getProperty("hostid", "@UNKNOWN");
        }
        return super.getProperty(property, args);
    }

    @Override
    protected List<String> getResources(Properties args) {
        ArrayList<String> resources = new ArrayList<String>();
        // database
        String deviceResource = "System.DB";
        resources.add(deviceResource);
        // CPU, DISK
        deviceResource = "System.CPU";
        resources.add(deviceResource);
        deviceResource = "System.DISK";
        resources.add(deviceResource);
        // registration process resource per sending host
        deviceResource = args.getProperty("hostid");
        if (deviceResource == null) {
            deviceResource = "@UNKNOWN";
        }
        deviceResource = "System.DBASEREG.Process" + "." + deviceResource;
        resources.add(deviceResource);
        return resources;
    }

    @Override
    public TaskDuplicate getDuplicateID(Properties args) {
        String study = args.getProperty("study");
        String file = args.getProperty("file");
        boolean isReindex = "true".equals(args.getProperty("reindex", "false"));
        // The duplicate key combines study and file; the second value is 0 for a reindex and 1
        // otherwise.
        return new TaskDuplicate("dcreg_" + study + "_" + file, isReindex ? 0 : 1);
    }

    @Override
    public String[] getCollapsedArguments(String[] argRemains, String[] argDies) {
        return null; // can not collapse
    }
}
