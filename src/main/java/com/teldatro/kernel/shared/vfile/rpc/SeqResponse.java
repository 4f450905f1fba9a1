package com.teldatro.kernel.shared.vfile.rpc;

import com.teldatro.kernel.shared.Model;
import lombok.Data;


/**
 * Outcome of a SeqRequest; value is the field after the increment.
 */
@Data
public class SeqResponse implements Model {

    private boolean success;

    /**
     * The field after the increment, e.g. 15 when 5 was added to a stored 10.
     */
    private Long value;
}
