/*
 * Contract for an ordered tracker of top entries; topN supplies the linked-list implementation,
 * and TopElement carries one id with its time.
 */
package com.teldatro.kernel.shared.topn;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

public interface TopN {

    /**
     * maxSize becomes the entry limit.
     */
    static TopN topN(int maxSize) {
        return new LinkedListTop(maxSize);
    }

    boolean push(String id, long time);

    boolean contains(String id);

    List<TopN.TopElement> top(int topSize);

    long updatedVer();

    int size();

    @Data
    class TopElement implements Model {

        private String elementId;

        private long time;
    }


}
