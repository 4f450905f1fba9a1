package com.teldatro.kernel.shared.vfile.rpc;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Map;

/**
 * Outcome of a GetRequest; data is the stored document when it exists.
 */
@Data
public class GetResponse implements Model {

    private boolean success;

    /**
     * data is meaningful only when exists is true.
     */
    private boolean exists;

    private Map<String, Object> data;
}
