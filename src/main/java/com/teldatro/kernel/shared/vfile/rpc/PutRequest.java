package com.teldatro.kernel.shared.vfile.rpc;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Map;

/**
 * Puts a document under key in the named engine; append merges its fields into the stored
 * ones.
 */
@Data
public class PutRequest implements Model {

    private String engine;

    private String key;

    /**
     * When false, data is put as the whole document instead of being merged into the stored
     * fields.
     */
    private boolean append;

    private Map<String, Object> data;
}
