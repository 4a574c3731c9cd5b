// Small working replacement for the registration's exception.
package imagemed.dicom;

/** A failed registration, with the task's return code and whether it was logged already. */
public class RegisterException extends Exception {

    private final int errorCode;
    private final boolean errorLogged;

    public RegisterException(String message, int errorCode, boolean errorLogged) {
        super(message);
        this.errorCode = errorCode;
        this.errorLogged = errorLogged;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean wasErrorLogged() {
        return errorLogged;
    }

    public boolean wasOperErrorLogged() {
        return false;
    }
}
