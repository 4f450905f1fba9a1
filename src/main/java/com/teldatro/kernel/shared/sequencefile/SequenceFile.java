package com.teldatro.kernel.shared.sequencefile;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 顺序文件：只允许叠加写，不允许修改或删除
 */
public interface SequenceFile extends Closeable {

    /**
     * <pre>
     *  基本写策略：
     * 1. 叠加写到磁盘末尾
     * 2. 支持原子写或批量写
     * 3. 不允许更新或删除
     * 4. 写入数据
     * </pre>
     *
     * @return 返回追加数据的长度
     */
    long append(byte[] bytes) throws IOException;

    /**
     * 刷盘
     */
    void fsync() throws IOException;

    /**
     * 剩余磁盘大小
     */
    long freeSize();

    /**
     * 扫描行数据
     */
    void scan(SequenceRowListener sequenceRowListener) throws IOException;

    /**
     * 返回文件的路径
     *
     * @return 文件路径
     */
    String filePath();

    /**
     * 扫描行数据
     *
     * @param start                    开始位置
     * @param end                      结束位置
     * @param advancedSequenceRowListener  监听器
     * @throws IOException IO异常
     */
    void advancedScan(long start, long end, AdvancedSequenceRowListener advancedSequenceRowListener) throws IOException;

    /**
     * 压缩格式
     *
     * @return 压缩状态
     */
    default boolean compressed() {
        // Plain files are uncompressed unless an implementation reads this from its header.
        return false;
    }

    /**
     * Row callback that also reports file offsets: endPosition is where the next row begins, so a
     * caller can resume a scan from it.
     */
    interface AdvancedSequenceRowListener {
        /**
         * 扫描基于行, 行入口
         *
         * @param bytes         行数据, 如果上游压缩，自行处理
         * @param rowDataOffset 行数据起始
         * @param rowLength     行长度
         * @param startPosition 起始文件指针
         * @param endPosition   获得下一行的指针
         */
        void onRow(byte[] bytes, int rowDataOffset, int rowLength, long startPosition, long endPosition);

        /**
         * 读取异常, 传递最新文件状态 和行缓冲
         *
         * @param memImage          读取状态, 内容时内存
         * @param afterReadPosition 读取位置
         * @param fileActualSize    文件大小
         */
        default void onException(ByteBuffer memImage, long afterReadPosition, long fileActualSize) {

        }

    }

    /**
     * Row callback for a full scan; bytes holds the whole frame, with the data starting at
     * rowDataOffset.
     */
    interface SequenceRowListener {
        /**
         * 扫描基于行, 行入口
         *
         * @param bytes         行数据, 如果上游压缩，自行处理
         * @param rowDataOffset 行数据起始
         * @param rowLength     行长度
         */
        void onRow(byte[] bytes, int rowDataOffset, int rowLength);

        /**
         * 读取异常, 传递最新文件状态 和行缓冲
         *
         * @param memImage          读取状态, 内容时内存
         * @param afterReadPosition 读取位置
         * @param fileActualSize    文件大小
         */
        default void onException(ByteBuffer memImage, long afterReadPosition, long fileActualSize) {

        }

    }

}
