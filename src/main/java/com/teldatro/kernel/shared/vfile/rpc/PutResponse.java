/*
 * Carries three flags for a PutRequest's outcome: success, created and updated.
 */
package com.teldatro.kernel.shared.vfile.rpc;

import com.teldatro.kernel.shared.Model;
import lombok.Data;


/**
 * Outcome of a PutRequest.
 */
@Data
public class PutResponse implements Model {

    private boolean success;

    private boolean created;

    private boolean updated;
}
