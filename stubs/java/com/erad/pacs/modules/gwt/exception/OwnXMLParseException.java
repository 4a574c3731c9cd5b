// Small working replacement for the application's XML parse exception.
package com.erad.pacs.modules.gwt.exception;

/** Thrown when an XML file cannot be parsed. */
public class OwnXMLParseException extends Exception {

    public OwnXMLParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
