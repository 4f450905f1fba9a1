/*
 * Sends a task's batched log lines, tagged with the node name and task id, to the server through
 * log, which answers with a success flag.
 */
package com.teldatro.kernel.shared.vclient;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

public interface Client2ServerTransport {

    TaskLogResponse log(TaskLogRequest taskLogRequest);

    @Data
    class TaskLogRequest implements Model {

        private List<String> logList;

        private String node;

        private long taskId;
    }

    @Data
    class TaskLogResponse implements Model {
        private boolean success;
    }
}
