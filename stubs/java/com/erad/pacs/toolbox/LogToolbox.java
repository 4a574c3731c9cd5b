// Stand-in for the event dispatcher: each event becomes one line of $LOG/events.log.
package com.erad.pacs.toolbox;

import com.erad.pacs.services.eventdispatcher.client.descriptors.events.LogToFileEvent;

import imagemed.imsession.IMEnvBase;
import imagemed.util.Helper;

import java.time.LocalDateTime;

/** Sends events to the event log. */
public class LogToolbox {

    public static void sendEvent(LogToFileEvent event) {
        String line = LocalDateTime.now().format(CataLog.dateTimeformatter) + " " + event;
        Helper.appendTextFile(IMEnvBase.getEnv("LOG") + "/events.log", line.replaceAll("\\R", " "));
    }
}
