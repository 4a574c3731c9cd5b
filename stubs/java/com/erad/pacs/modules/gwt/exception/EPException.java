// Small working replacement for the application's general exception.
package com.erad.pacs.modules.gwt.exception;

/** Thrown when an application step fails. */
public class EPException extends Exception {

    public EPException(String message, Throwable cause) {
        super(message, cause);
    }
}
