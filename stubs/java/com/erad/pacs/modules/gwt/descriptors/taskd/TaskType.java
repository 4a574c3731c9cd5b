// Stand-in for the task daemon's task type descriptor.
package com.erad.pacs.modules.gwt.descriptors.taskd;

/** Kind of command a queued task runs. */
public enum TaskType {
    JavaClass
}
