// Small working replacement for the application's repository names.
package imagemed.repohandler;

/** The repositories that hold studies. */
public enum Repository {
    DICOM
}
