// Small working replacement for the application's catalogue log settings.
package com.erad.pacs.toolbox;

import java.time.format.DateTimeFormatter;

/** Formats of the application's logs. */
public class CataLog {

    public static final DateTimeFormatter dateTimeformatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
