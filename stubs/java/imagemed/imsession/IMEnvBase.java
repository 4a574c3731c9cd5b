// Small working replacement for the application's settings: they are the process environment.
package imagemed.imsession;

/** Reads the application's settings. */
public class IMEnvBase {

    public static String getEnv(String name) {
        return System.getenv(name);
    }
}
