/*
 * Contract for storing byte payloads together with a metadata map, with or without a
 * caller-supplied key. Each put yields a result whose seq() is the key later given to get, which
 * returns the stored metadata and bytes.
 */
package com.teldatro.kernel.shared.sequencefile;

import java.util.Map;

/**
 * 顺序文件
 *
 */
public interface FileIO {

    /**
     * @return 存储key
     */
    FilePutResult put(String fileKey, Map<String, Object> meta, byte[] data);

    /**
     * @return 存储key
     */
    FilePutResult put(Map<String, Object> meta, byte[] data);

    /**
     * 获取文件
     */
    FileGetResult get(String seq);

    /**
     * 关闭IO流
     */
    void close() throws Exception;

    interface FilePutResult {

        /**
         * 存储key
         */
        String seq();
    }

    interface FileGetResult {
        /**
         * @return 元数据
         */
        Map<String, Object> meta();

        /**
         * @return 文件数据
         */
        byte[] data();
    }
}
