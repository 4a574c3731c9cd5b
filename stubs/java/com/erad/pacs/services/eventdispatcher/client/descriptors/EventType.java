// Stand-in for the event dispatcher's event types.
package com.erad.pacs.services.eventdispatcher.client.descriptors;

/** Types of dispatched events. */
public enum EventType {
    DCREGERROR
}
