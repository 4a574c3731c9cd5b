// Stand-in for the task daemon's collapse type descriptor.
package com.erad.pacs.modules.gwt.descriptors.taskd;

/** How a queued task collapses with others. */
public enum TaskCollapseType {
    Normal
}
