package com.teldatro.kernel.shared.vfile.rpc;

import com.teldatro.kernel.shared.Model;
import lombok.Data;


/**
 * Reads the document under key in the named engine.
 */
@Data
public class GetRequest implements Model {

    /**
     * The engine name selects the store; key is looked up within it.
     */
    private String engine;

    private String key;
}
