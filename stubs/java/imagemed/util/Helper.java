// Small working replacement for the application's helper functions.
package imagemed.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicLong;

/** Logging, process and file helpers. */
public class Helper {

    private static final AtomicLong counter = new AtomicLong();

    public static void INFOLOG(String message) {
        System.err.println("INFO: " + message);
    }

    public static void ERRORLOG(String message) {
        System.err.println("ERROR: " + message);
    }

    public static void EXCEPTIONLOG(Throwable th) {
        System.err.print("EXCEPTION: " + throwable2String(th));
    }

    public static void defaultCatch(Throwable th) {
        EXCEPTIONLOG(th);
    }

    public static String throwable2String(Throwable th) {
        StringWriter writer = new StringWriter();
        th.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static long getCounter() {
        return counter.incrementAndGet();
    }

    public static String toString(String[] words) {
        return String.join(" ", words);
    }

    /** Runs the command and returns its output, or the failure's text; never throws. */
    public static String runCommand(String[] command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            process.waitFor();
            return output;
        } catch (Exception ex) {
            return throwable2String(ex);
        }
    }

    public static void writeTextFile(String fileName, String text) {
        writeFile(fileName, text);
    }

    /** Appends the text and a line end, creating the file when missing. */
    public static void appendTextFile(String fileName, String text) {
        writeFile(fileName, text + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void writeFile(String fileName, String text, StandardOpenOption... options) {
        try {
            Path path = Paths.get(fileName);
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.writeString(path, text, options);
        } catch (IOException ex) {
            defaultCatch(ex);
        }
    }
}
