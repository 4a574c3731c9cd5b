/*
 * Checks the Dcreg task end to end: each call goes through Taskd.run with command-line arguments,
 * and the results are read back from the dicom_objects and object_references tables, standard
 * error and $LOG/events.log. query runs SQL over DB_URL and flattens the selected rows into one
 * string, and stderrOf captures what a call prints; the other test classes reuse both. Setup
 * copies tiny.dcm to three objects, adds a text file, and clears the event log and the study's
 * rows, so the tests start from unregistered objects. One test calls getWatsonMessage directly to
 * check which retries produce a report.
 */
package cases;

import static imagemed.taskd.Taskd.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Registering DICOM objects, run through the daemon stand-in as a user runs it. */
class DcregTest {

    private static final Path STUDY = Paths.get(System.getenv("REPOSITORY_HOME"), "DICOM", "REG");

    /**
     * Clearing events.log and the REG rows matters: the event line count and the first
     * registration of 3.dcm below both assume that nothing is left from an earlier run.
     */
    @BeforeAll
    static void putObjects() throws Exception {
        Files.createDirectories(STUDY);
        for (String file : new String[] {"1.dcm", "2.dcm", "3.dcm"}) {
            Files.copy(DcregTest.class.getResourceAsStream("/tiny.dcm"), STUDY.resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(STUDY.resolve("notes.txt"), "not an image");
        Files.deleteIfExists(Paths.get(System.getenv("LOG"), "events.log"));
        query("DELETE FROM dicom_objects WHERE study = 'REG'");
    }

    /** Runs the SQL; the rows it selects, each value followed by ';'. */
    static String query(String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection connection = DriverManager.getConnection(System.getenv("DB_URL")); Statement statement = connection.createStatement()) {
            // execute is true only when there is a result set, so updates and deletes give an
            // empty string.
            if (statement.execute(sql)) {
                ResultSet rs = statement.getResultSet();
                while (rs.next()) {
                    // The values of all rows run together, e.g. two rows of two columns give
                    // "a;b;c;d;"; a SQL NULL appears as null.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        rows.append(rs.getString(i)).append(';');
                    }
                }
            }
        }
        return rows.toString();
    }

    /** What the call writes to standard error. */
    static String stderrOf(Callable<?> call) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The new stream autoflushes. The finally restores the old stream, so an assertion failing
        // inside the call still leaves System.err as it was; the call's own result is dropped.
        System.setErr(new PrintStream(log, true));
        try {
            call.call();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void registersObjectsAndDropsTheReference() throws Exception {
        // A reference to REG/1.dcm that registration must remove, checked at the end of the test.
        query("INSERT INTO object_references VALUES ('OBJECTFILE', 'REG/1.dcm', 'dcreg')");
        // -D 20240131 is read as yyyyMMdd and stored as 2024-01-31; -o makes from_obsolete TRUE.
        assertEquals(0, run("cases.Dcreg", "-s", "REG", "-f", "1.dcm", "-H", "host1", "-u", "admin", "-D", "20240131", "-o"));
        assertEquals(0, run("cases.Dcreg", "-s", "REG", "-f", "2.dcm", "-H", "host1", "-u", "admin", "-D", "20240131", "-o"));
        // file < '3' compares strings and so selects only 1.dcm and 2.dcm; 546 is the byte size of
        // tiny.dcm.
        assertEquals("1.dcm;host1;admin;2024-01-31;546;TRUE;2.dcm;host1;admin;2024-01-31;546;TRUE;",
                query("SELECT file, host, user_id, study_date, file_size, from_obsolete FROM dicom_objects WHERE file < '3' AND study = 'REG' ORDER BY file"));
        assertEquals("", query("SELECT * FROM object_references WHERE name = 'REG/1.dcm'"));
    }

    @Test
    void rewritesARegisteredObjectOnlyOnReindex() throws Exception {
        String row = "SELECT user_id, file_size FROM dicom_objects WHERE study = 'REG' AND file = '3.dcm'";
        assertEquals(0, run("cases.Dcreg", "-s", "REG", "-f", "3.dcm", "-u", "first"));
        // Appending the 4 bytes of "more" makes the file 550 bytes, so the stored size shows
        // whether the row was rewritten.
        Files.writeString(STUDY.resolve("3.dcm"), "more", StandardOpenOption.APPEND);
        assertEquals(0, run("cases.Dcreg", "-s", "REG", "-f", "3.dcm", "-u", "second"));
        // Without -r the existing row stays unchanged: user first, size 546.
        assertEquals("first;546;", query(row));
        // -r rewrites the row with the new user and the size 550.
        assertEquals(0, run("cases.Dcreg", "-s", "REG", "-f", "3.dcm", "-u", "third", "-r"));
        assertEquals("third;550;", query(row));
    }

    @Test
    void refusesBadObjectsAndArguments() throws Exception {
        String log = stderrOf(() -> {
            // The task returns -1 for a file that is not DICOM or does not exist, and -3 when -f
            // is missing, an option is unknown or -s has no value.
            assertEquals(-1, run("cases.Dcreg", "-s", "REG", "-f", "notes.txt"));
            assertEquals(-1, run("cases.Dcreg", "-s", "REG", "-f", "missing.dcm"));
            assertEquals(-3, run("cases.Dcreg", "-s", "REG"));
            assertEquals(-3, run("cases.Dcreg", "-s", "REG", "-x"));
            assertEquals(-3, run("cases.Dcreg", "-s"));
            return null;
        });
        // Exactly one occurrence followed by more text splits the log into two pieces.
        assertEquals(2, log.split("Not a DICOM object: \\S*notes.txt").length);
        assertEquals("", query("SELECT file FROM dicom_objects WHERE file IN ('notes.txt', 'missing.dcm')"));
        // Exactly one event line of type DCREGERROR may name REG/null, where null stands in the
        // place of the missing file name.
        assertEquals(1, Files.readAllLines(Paths.get(System.getenv("LOG"), "events.log")).stream()
                .filter(line -> line.contains(" DCREGERROR ") && line.endsWith("Missing arguments: [REG/null]")).count());
    }

    @Test
    void reportsFinalFailuresAndEveryTenthRetry() {
        // Only study and file are set, and the messages name them as REG/1.dcm.
        Properties args = new Properties();
        args.setProperty("study", "REG");
        args.setProperty("file", "1.dcm");
        Dcreg dcreg = new Dcreg();
        // Return code -1 at retry 3 gives a FAILED report; return code 1 gives an ERROR report
        // counting the retry at retry 10 but no report at retry 11; return code 0 at retry 0 gives
        // none.
        assertTrue(dcreg.getWatsonMessage(args, 3, -1).toString().endsWith("FAILED: Registering REG/1.dcm"));
        assertTrue(dcreg.getWatsonMessage(args, 10, 1).toString().endsWith("ERROR: Registering REG/1.dcm [Retry #10]"));
        assertNull(dcreg.getWatsonMessage(args, 11, 1));
        assertNull(dcreg.getWatsonMessage(args, 0, 0));
    }
}
