/*
 * Lists the ids whose status changed, with the status before and after; all fields stay null until
 * assigned.
 */
package com.synetix.joywok.events;

import java.util.List;

public class TaskEvent {
    public static class BatchEventStatusChanged {

        public List<String> ids = null;
        public String statusBeforeChange = null;
        public String statusAfterChange = null;
    }

}
