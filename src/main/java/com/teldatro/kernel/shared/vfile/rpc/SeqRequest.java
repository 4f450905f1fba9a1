package com.teldatro.kernel.shared.vfile.rpc;

import com.teldatro.kernel.shared.Model;
import lombok.Data;


/**
 * Adds value to the numeric field incrementKey of the document under key.
 */
@Data
public class SeqRequest implements Model {

    private String engine;

    private String key;

    private String incrementKey;

    /**
     * The amount added in one step, e.g. value 5 turns a stored 10 into 15.
     */
    private long value;
}
