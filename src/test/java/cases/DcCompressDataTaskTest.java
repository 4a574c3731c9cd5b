/*
 * Checks that the compression task rewrites a DICOM object of study CMP in place when it is run
 * through Taskd.run with the arguments a user would pass. A single setup puts two copies of
 * tiny.dcm and a text file into the study folder. All tests share those files, so 1.dcm is
 * compressed by one test and handed to the tool again by another. compress builds the argument
 * array, read loads a file as text so it can be searched for the RLE Lossless UID, and
 * tempFileLeft looks for leftover work files. The checks cover the kept modification time, the
 * database row's user and size, SRt objects that stay uncompressed, and the return code 1 with its
 * error message when the tool writes nothing.
 */
package cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import imagemed.taskd.Taskd;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Compressing DICOM objects in place, run through the daemon stand-in as a user runs it. */
class DcCompressDataTaskTest {

    /**
     * The repository handler gives this same folder for study CMP of the DICOM repository, so -s
     * CMP below points the task at these files.
     */
    private static final Path STUDY = Paths.get(System.getenv("REPOSITORY_HOME"), "DICOM", "CMP");
    /**
     * DICOM transfer syntax UID of RLE Lossless; finding its ASCII text in a file is taken as
     * proof that the object was compressed.
     */
    private static final String RLE_LOSSLESS = "1.2.840.10008.1.2.5";

    /**
     * REPLACE_EXISTING lets a rerun overwrite files that an earlier run compressed, so each run
     * starts from the uncompressed tiny.dcm.
     */
    @BeforeAll
    static void putObjects() throws Exception {
        Files.createDirectories(STUDY);
        for (String file : new String[] {"1.dcm", "SRt1.dcm"}) {
            Files.copy(DcCompressDataTaskTest.class.getResourceAsStream("/tiny.dcm"), STUDY.resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(STUDY.resolve("notes.txt"), "not an image");
    }

    /**
     * With withGain false, Arrays.copyOf keeps 11 of the 13 arguments, which drops the trailing -g
     * 0; the result is Taskd.run's return code.
     */
    static int compress(String file, boolean withGain) throws Exception {
        String[] args = {"cases.DcCompressDataTask", "-s", "CMP", "-f", file, "-t", "+cl", "-o", "+or", "-u", "admin", "-g", "0"};
        return Taskd.run(withGain ? args : Arrays.copyOf(args, args.length - 2));
    }

    /**
     * ISO-8859-1 maps every byte to one char, so binary DICOM data reads without decoding errors
     * and ASCII UIDs stay searchable.
     */
    static String read(String file) throws Exception {
        return Files.readString(STUDY.resolve(file), StandardCharsets.ISO_8859_1);
    }

    /**
     * The study folder exists from setup, so list() gives its names; any name containing _TMPFL
     * counts as a leftover work file.
     */
    static boolean tempFileLeft() throws Exception {
        return Arrays.stream(STUDY.toFile().list()).anyMatch(name -> name.contains("_TMPFL"));
    }

    @Test
    void compressesInPlaceKeepingItsTime() throws Exception {
        FileTime time = FileTime.fromMillis(1700000000000L);
        Files.setLastModifiedTime(STUDY.resolve("1.dcm"), time);
        assertEquals(0, compress("1.dcm", true));
        assertTrue(read("1.dcm").contains(RLE_LOSSLESS));
        // Compression must leave the modification time that was set above.
        assertEquals(time, Files.getLastModifiedTime(STUDY.resolve("1.dcm")));
        // query ends each value with ';', so the row must hold user admin and the size of the file
        // after compression.
        assertEquals("admin;" + Files.size(STUDY.resolve("1.dcm")) + ";",
                DcregTest.query("SELECT user_id, file_size FROM dicom_objects WHERE study = 'CMP' AND file = '1.dcm'"));
        assertFalse(tempFileLeft());
    }

    @Test
    void onlyRewritesSRtObjects() throws Exception {
        assertEquals(0, compress("SRt1.dcm", true));
        // The call succeeds, yet this object must not carry the RLE Lossless UID afterwards.
        assertFalse(read("SRt1.dcm").contains(RLE_LOSSLESS));
    }

    @Test
    void failsWhenTheToolWritesNothing() throws Exception {
        String log = DcregTest.stderrOf(() -> {
            assertEquals(1, compress("notes.txt", true));
            // The same object without -g 0 must also fail with 1.
            assertEquals(1, compress("1.dcm", false));
            return null;
        });
        // (?s) lets .* span line breaks; the failure message must be followed by non-space output
        // of the tool.
        assertTrue(log.matches("(?s).*notes.txt' file failed.The command's output: \\S+.*"));
        assertEquals("not an image", read("notes.txt"));
        assertFalse(tempFileLeft());
    }
}
