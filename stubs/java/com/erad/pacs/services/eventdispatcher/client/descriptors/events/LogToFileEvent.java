// Stand-in for the event dispatcher's log-to-file event.
package com.erad.pacs.services.eventdispatcher.client.descriptors.events;

import com.erad.pacs.services.eventdispatcher.client.descriptors.EventType;

/** Event that is written to the event log. */
public class LogToFileEvent {

    private final String source;
    private final EventType type;
    private final String userId;
    private final String sessionId;
    private String information = "";

    public LogToFileEvent(String source, EventType type, String userId, String sessionId) {
        this.source = source;
        this.type = type;
        this.userId = userId;
        this.sessionId = sessionId;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    @Override
    public String toString() {
        return source + " " + type + " " + userId + " " + sessionId + " " + information;
    }
}
