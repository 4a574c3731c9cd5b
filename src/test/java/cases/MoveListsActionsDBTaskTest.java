/*
 * Checks MoveListsActionsDBTask run through Taskd.run: the lists and actions in each user's
 * config.xml under USERS_HOME must end up in the user_lists and user_actions tables. Before every
 * test the users folder, the conversion log, the work table MOVE_LISTS_ACTIONS_WORK and both
 * tables are cleared, so each test builds its own users with addUser. One test covers a full run
 * over two batches that includes a user who already has a list in the database. The other covers a
 * malformed config.xml, which stays in the work table and makes the task abort. Results are read
 * back through DcregTest.query, the config files and the log.
 */
package cases;

import static cases.DcregTest.query;
import static imagemed.taskd.Taskd.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.erad.pacs.toolbox.MoveListsActionsToolbox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Moving users' lists and actions to the database, run through the daemon stand-in as a user runs it. */
class MoveListsActionsDBTaskTest {

    private static final Path USERS = Paths.get(System.getenv("USERS_HOME"));
    private static final Path CONVERSION_LOG = Paths.get(System.getenv("LOG"), "UserConversion", "UC.log");
    /**
     * One list and one action, so each converted user adds one row to each table.
     */
    private static final String CONFIG = "<config>\n  <list name=\"Today\">MODALITY=CT</list>\n  <action name=\"Print\">lpr</action>\n</config>\n";

    @BeforeEach
    void startAfresh() throws Exception {
        if (Files.exists(USERS)) {
            try (Stream<Path> paths = Files.walk(USERS)) {
                // Reverse order puts every path before its parent, so files are deleted before
                // their folders, because File.delete does not remove a non-empty folder; USERS
                // itself goes too, and addUser recreates it.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.deleteIfExists(CONVERSION_LOG);
        // Dropping the work table makes the task rebuild it from the user folders of this test
        // only.
        MoveListsActionsToolbox.dropWorkTable();
        query("DELETE FROM user_lists; DELETE FROM user_actions");
    }

    static Path addUser(String userId, String config) throws Exception {
        Files.createDirectories(USERS.resolve(userId));
        return Files.writeString(USERS.resolve(userId).resolve("config.xml"), config);
    }

    @Test
    void movesEveryUserBatchByBatch() throws Exception {
        // Twelve users with the batch limit of 10 in MoveListsActionsToolbox make two batches, 10
        // and then 2.
        for (int i = 1; i <= 12; i++) {
            addUser(String.format("user%02d", i), CONFIG);
        }
        // user05 already has a list in the database, so the task must leave that user alone.
        query("INSERT INTO user_lists VALUES ('user05', 'Old', 'MODALITY=MR')");
        assertEquals(0, run("cases.MoveListsActionsDBTask"));
        // There must be 11 list rows for the other users and 11 action rows in all, so user05 got
        // no action.
        assertEquals("11;11;", query("SELECT (SELECT COUNT(*) FROM user_lists WHERE user_id <> 'user05'), COUNT(*) FROM user_actions"));
        assertEquals("user12;Today;MODALITY=CT;", query("SELECT * FROM user_lists WHERE user_id = 'user12'"));
        // The moved action is gone from a converted user's file, while user05's file stays byte
        // for byte the same.
        assertFalse(Files.readString(USERS.resolve("user12/config.xml")).contains("<action"));
        assertEquals(CONFIG, Files.readString(USERS.resolve("user05/config.xml")));
        // The work table is dropped once every batch is done.
        assertEquals("", query("SELECT * FROM information_schema.tables WHERE table_name = 'MOVE_LISTS_ACTIONS_WORK'"));
        String log = Files.readString(CONVERSION_LOG);
        // Two finished lines, one for each batch, split the log into three pieces.
        assertEquals(3, log.split("MoveListsActionsDBTask finished").length);
        assertTrue(log.strip().endsWith("Move lists and actions to DB finished"));
        // No task files may be left in TASKS_HOME.
        assertEquals(0, new File(System.getenv("TASKS_HOME")).list().length);
    }

    @Test
    void leavesAUserWithAMalformedConfigInTheWorkTable() throws Exception {
        addUser("user01", CONFIG);
        // XML left unclosed, so it cannot be parsed.
        addUser("user02", "<config><list name=\"Today\">");
        addUser("user03", CONFIG);
        // The task returns 0 even though one user fails.
        assertEquals(0, run("cases.MoveListsActionsDBTask"));
        assertEquals("user01;user03;", query("SELECT user_id FROM user_lists ORDER BY user_id"));
        // The user who failed stays in the work table.
        assertEquals("user02;", query("SELECT user_id FROM MOVE_LISTS_ACTIONS_WORK"));
        String log = Files.readString(CONVERSION_LOG);
        assertTrue(log.contains("User user02 not converted."));
        // After the failed user the run stops, and the log must end with the abort message about
        // deleting converted users.
        assertTrue(log.strip().endsWith("Cannot delete converted users from the work table. Aborting task."));
    }
}
