package com.teldatro.kernel.shared.vfile.rpc;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Map;

/**
 * Outcome of a CASRequest; on a miss, casValueNotMatch holds the stored value of casKey.
 */
@Data
public class CASResponse implements Model {

    private boolean success;

    private Map<String, Object> data;

    /**
     * Filled on a miss with the stored casKey value, the one to compare against next.
     */
    private String casValueNotMatch;
}
