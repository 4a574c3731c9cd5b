// Stand-in for the licence check: no licensed module is ever present.
package imagemed.http.tabs;

/** Answers which licensed modules are present. */
public class TabBean {

    public static boolean hasLicense(int module) {
        return false;
    }
}
