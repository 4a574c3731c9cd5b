// Stand-in for the task daemon's time descriptor.
package com.erad.pacs.modules.gwt.descriptors.taskd;

/** When a queued task is to run. */
public record TimeType(TimeType.TimeMode mode) {

    /** Time modes of a task. */
    public enum TimeMode {
        normal
    }
}
