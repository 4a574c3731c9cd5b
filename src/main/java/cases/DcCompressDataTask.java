/*
 * Compresses one DICOM object of a study in place by running an external convert tool, which
 * writes to a hidden temporary file in the same repository directory. Success is judged only by
 * whether that temporary file exists afterwards. If it does, the file atomically replaces the
 * original, the original access and modification times are put back, and the object is registered
 * again. The task returns 0 on success and 1 when conversion, replacement or re-registration
 * fails, and it asks the scheduler for CPU and disk resources.
 */
package cases;

import imagemed.dicom.RegisterDicomFile;
import imagemed.imsession.IMEnvBase;
import imagemed.repohandler.Repository;
import imagemed.repohandler.RepositoryHandler;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class DcCompressDataTask extends IMScript {

    /**
     * The leading dot and the suffix mark a temporary file; the millisecond time and Helper's
     * counter, added in runCommand, keep parallel runs on the same object from sharing a name.
     */
    private static final String TEMPFILE_PREFIX = ".";
    private static final String TEMPFILE_POSTFIX = "_TMPFL";
    /**
     * Objects whose file name starts with this prefix get the single "+s" option instead of the
     * compression arguments.
     */
    private static final String SRT_FILE_PREFIX = "SRt";
    /**
     * Resolved once, when the class loads, from the UTILS_HOME environment value.
     */
    private static final String CONVERT_TOOL_PATH = IMEnvBase.getEnv("UTILS_HOME") + "/bin/convert";


    @Override
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        // A null argument array is rejected before GetOpt is built.
        if (argv == null) return false;
        boolean bReturn = true;
        try {
            // Each letter followed by a colon is read as an option that takes a value, stored
            // under the property name chosen below.
            GetOpt go = new GetOpt(argv, "s:f:t:o:g:u:");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) prpArgs.setProperty("study", go.getArgument());
                else if ("f".equals(opt)) prpArgs.setProperty("fileName", go.getArgument());
                else if ("t".equals(opt)) prpArgs.setProperty("compType", go.getArgument());
                else if ("o".equals(opt)) prpArgs.setProperty("overrideRule", go.getArgument());
                else if ("g".equals(opt)) prpArgs.setProperty("gainRate", go.getArgument());
                else if ("u".equals(opt)) prpArgs.setProperty("userId", go.getArgument());
                else bReturn = false;
            }
            if (0 != go.getError()) bReturn = false;
        } catch (Throwable th) {
            // Any failure while parsing is logged and reported as a false result, not rethrown.
            Helper.defaultCatch(th);
            bReturn = false;
        }
        return bReturn;
    }

    @Override
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext taskContext) {

        Syslog s = new Syslog("compress", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        String study = prpArgs.getProperty("study");
        String fileName = prpArgs.getProperty("fileName");
        // Directory of the study inside the DICOM repository; the source, the temporary file and
        // the replaced file all live there.
        String directoryPathString = RepositoryHandler.getLocation(Repository.DICOM, study);
        String compressionType = prpArgs.getProperty("compType");
        String overrideRule = prpArgs.getProperty("overrideRule");
        String gainRate = prpArgs.getProperty("gainRate");
        String userId = prpArgs.getProperty("userId");

        s.syslog(6, "Compress task processing started for study: " + study);

        Vector<String> command = new Vector<String>();

        String filePathString = directoryPathString + File.separator + fileName;
        // Example: file "IM1" gives ".IM1_TMPFL.<millis>.<counter>"; it sits beside the original,
        // so the later move stays within one directory.
        String tmpFileName = TEMPFILE_PREFIX + fileName + TEMPFILE_POSTFIX + "." + System.currentTimeMillis() + "." + Helper.getCounter();
        String tmpFilePathString = directoryPathString + File.separator + tmpFileName;
        Path tmpFilePath = null;

        command.add(CONVERT_TOOL_PATH);
        if (fileName.startsWith(SRT_FILE_PREFIX)) {
            command.add("+s");
        } else {
            // Compression type and override rule are passed to the tool verbatim as two separate
            // arguments.
            command.add(compressionType);
            command.add(overrideRule);
            // The gain-rate pair is added for any value other than the exact string "0".
            if (!"0".equals(gainRate)) {
                command.add("+gr");
                command.add(gainRate);
            }
        }

        tmpFilePath = Paths.get(tmpFilePathString);
        try {
            // A leftover file with this name is removed first, so finding the file after the run
            // shows that this run produced it; a failed delete is ignored.
            Files.deleteIfExists(tmpFilePath);
        } catch (IOException ignore) {
        }
        // The tool gets the source path and then the output path as its last two arguments.
        command.add(filePathString);
        command.add(tmpFilePathString);
        
        Helper.INFOLOG("DcCompressData::compress() command:" +  Helper.toString(command.toArray(new String[command.size()])));

        // get modified and accessed time
        Path obj = Paths.get(filePathString);
        // Times are read before conversion so the compressed file can carry the original ones; if
        // reading fails both stay null and the restore is skipped.
        FileTime lastMod = null;
        FileTime lastAcc = null;
        try {
            BasicFileAttributes attrs = Files.readAttributes(obj, BasicFileAttributes.class);
            lastMod = attrs.lastModifiedTime();
            lastAcc = attrs.lastAccessTime();
        } catch (IOException ex) {
            Helper.defaultCatch(ex);
        }

        // try to compress (convert) image
        String strCommandOutput = Helper.runCommand(command.toArray(new String[command.size()]));

        // The command's output is not inspected for success; it only goes into the failure log
        // below.
        if (Files.exists(tmpFilePath)) {
            try {
                // move new to original place
                Files.move(tmpFilePath, Paths.get(filePathString), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                // restore modified and accessed time
                obj = Paths.get(filePathString);
                // Access time is restored through the basic attribute view before the modification
                // time is set.
                if (lastAcc != null) Files.setAttribute(obj, "lastAccessTime", lastAcc);
                if (lastMod != null) Files.setLastModifiedTime(obj, lastMod);
                // updating dcreg database
                RegisterDicomFile.startDcreg(getTaskdSession(), taskContext, study, fileName, userId, true, null, false, "DELTA_DCREG_CHECKINTEGRITY");
            } catch (Exception ex) {
                // Any failure in the move, the time restore or the registration call lands here
                // and is logged as a move failure.
                s.syslog(3, "Compress task failed for study: " + study + "\nMove/rename '" + tmpFileName
                        + "' to " + filePathString + " was failed.");
                return 1;
            } finally {
                // remove any leftover temporary file
                try {
                    // Removes the temporary file when the move did not happen; after a successful
                    // move the name no longer exists and nothing is deleted.
                    Files.deleteIfExists(tmpFilePath);
                } catch (IOException ignore) {
                }
            }

            s.syslog(6, "Compress task processing finished for study: " + study);
        } else {
            s.syslog(3, "Compress task failed for study: " + study + "\nConverting '" + fileName
                    + "' file failed.The command's output: " + strCommandOutput);
            return 1;
        }
        return 0;
    }

    @Override
    protected List<String> getResources(Properties args) {
        ArrayList<String> resources = new ArrayList<String>();
        String deviceResource = "System.CPU";
        resources.add(deviceResource);
        deviceResource = "System.DISK";
        resources.add(deviceResource);
        return resources;
    }

    @Override
    protected String getDisplayName(Properties args) {
        return "Converts the DICOM objects to a compressed TS";
    }
}
