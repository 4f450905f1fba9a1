package com.teldatro.kernel.shared.vfile.rpc;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Map;

/**
 * Sets data under key when the stored field casKey equals casValue; incrementKey, when set, is
 * bumped by one in the same step.
 */
@Data
public class CASRequest implements Model {

    /**
     * Engine and key pick the stored document that the compare and the write both act on.
     */
    private String engine;

    private String key;

    /**
     * The named field of the stored document is compared with casValue; on a mismatch, data is not
     * written.
     */
    private String casKey;

    private String casValue;

    private String incrementKey;

    private Map<String, Object> data;

    private boolean thenGet;
}
