// Stand-in for syslog: writes "facility.priority ident: message" lines to standard error.
package imagemed.util;

/** Logs the messages of one program. */
public class Syslog {

    private final String ident;
    private final String facility;

    public Syslog(String ident, int options, String facility) {
        this.ident = ident;
        this.facility = facility;
    }

    public void syslog(int priority, String message) {
        System.err.println(facility + "." + priority + " " + ident + ": " + message);
    }
}
