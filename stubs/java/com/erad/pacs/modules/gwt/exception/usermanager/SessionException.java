// Stand-in for the user manager's session exception.
package com.erad.pacs.modules.gwt.exception.usermanager;

/** Thrown when no session can be had. */
public class SessionException extends Exception {
}
