// Small working replacement for the registration of a DICOM object in the database.
package imagemed.dicom;

import com.erad.pacs.services.usermanager.client.Session;

import imagemed.imsession.IMEnvBase;
import imagemed.repohandler.Repository;
import imagemed.repohandler.RepositoryHandler;
import imagemed.taskd.IMScriptContext;
import imagemed.util.Helper;
import imagemed.util.Syslog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Registers one DICOM object of a study of the DICOM repository in the database. */
public class RegisterDicomFile {

    public static final Syslog m_genLogger = new Syslog("dcreg", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    private final String study;
    private final String file;
    private final String hostId;
    private final String user;
    private final boolean reindex;
    private final boolean fromObsolete;
    private final Connection connection;
    private Date studyDate;
    private McsNotifier notifier;

    public RegisterDicomFile(Session session, IMScriptContext context, String study, String file, String hostId,
            String user, boolean reindex, boolean fromObsolete) throws SQLException {
        this.study = study;
        this.file = file;
        this.hostId = hostId;
        this.user = user;
        this.reindex = reindex;
        this.fromObsolete = fromObsolete;
        this.connection = DriverManager.getConnection(IMEnvBase.getEnv("DB_URL"));
    }

    /** Runs one registration at once, logged under the given name. */
    public static int startDcreg(Session session, IMScriptContext context, String study, String file, String user,
            boolean reindex, String hostId, boolean fromObsolete, String name) throws RegisterException, SQLException {
        m_genLogger.syslog(7, name + ": registering " + study + "/" + file);
        RegisterDicomFile rdf = new RegisterDicomFile(session, context, study, file, hostId, user, reindex, fromObsolete);
        try {
            return rdf.registerDicomFile();
        } finally {
            rdf.cleanup();
        }
    }

    /** Sets the study date from a DICOM date (yyyyMMdd); null or empty leaves it unset. */
    public void setStudyDateFromDICOMString(String date) {
        if (date != null && !date.isEmpty()) {
            studyDate = Date.valueOf(LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE));
        }
    }

    public void setDcregNotifier(McsNotifier notifier) {
        this.notifier = notifier;
    }

    /** Writes the object's row; an object already registered is rewritten only on reindex. */
    public int registerDicomFile() throws RegisterException, SQLException {
        Path path = Paths.get(RepositoryHandler.getLocation(Repository.DICOM, study), file);
        byte[] head = new byte[0];
        try (InputStream in = Files.newInputStream(path)) {
            head = in.readNBytes(132);
        } catch (IOException ex) {
            Helper.defaultCatch(ex);
        }
        // a DICOM file holds "DICM" after its 128 byte preamble
        if (head.length < 132 || !"DICM".equals(new String(head, 128, 4, StandardCharsets.US_ASCII))) {
            String message = "Not a DICOM object: " + path;
            m_genLogger.syslog(3, message);
            throw new RegisterException(message, -1, true);
        }
        try (PreparedStatement check = connection.prepareStatement("SELECT 1 FROM dicom_objects WHERE study = ? AND file = ?")) {
            check.setString(1, study);
            check.setString(2, file);
            if (!reindex && check.executeQuery().next()) {
                return 0;
            }
        }
        try (PreparedStatement merge = connection.prepareStatement("MERGE INTO dicom_objects KEY (study, file) VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)")) {
            merge.setString(1, study);
            merge.setString(2, file);
            merge.setString(3, hostId);
            merge.setString(4, user);
            merge.setDate(5, studyDate);
            merge.setLong(6, path.toFile().length());
            merge.setBoolean(7, fromObsolete);
            merge.executeUpdate();
        }
        return 0;
    }

    public void cleanup() {
        try {
            connection.close();
        } catch (SQLException ex) {
            Helper.defaultCatch(ex);
        }
    }
}
