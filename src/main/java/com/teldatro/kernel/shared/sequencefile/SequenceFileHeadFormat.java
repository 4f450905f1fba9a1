/*
 * Encodes and decodes a fixed 56-byte sequence file header: a 32-byte tag and a 16-byte file name,
 * both UTF-8 and left-padded with zero bytes, followed by an 8-byte time. The instance method
 * write serialises the head passed to the constructor. The static read parses a head back from the
 * buffer's current position. The two methods share only the field widths.
 */
package com.teldatro.kernel.shared.sequencefile;

import com.teldatro.kernel.shared.sequencefile.SequenceFileImpl.SequenceFileHead;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 〈序列文件头〉
 */
public final class SequenceFileHeadFormat {


    /**
     * 序列文件头
     */
    private SequenceFileHead sequenceFileHead;

    /**
     * 设置tag长度.
     */
    private static final int TAG_LENGTH = 32;

    /**
     * 设置file_name长度.
     */
    private static final int FILE_NAME_LENGTH = 16;

    /**
     * 设置time长度.
     */
    private static final int TIME_LENGTH = 8;

    /**
     * write reads this head, so an instance built with the no-argument constructor has nothing to
     * write.
     */
    public SequenceFileHeadFormat(SequenceFileHead sequenceFileHead) {
        this.sequenceFileHead = sequenceFileHead;
    }

    public SequenceFileHeadFormat() {
    }

    /***
     * @description: 读取序列文件头
     * @param byteBuffer
     * @return com.teldatro.kernel.shared.sequencefile.SequenceFileHead
     */
    public static SequenceFileHead read(ByteBuffer byteBuffer){
        int position = byteBuffer.position();
        int limit = byteBuffer.limit();
        // An exhausted buffer yields null; 1 to 55 remaining bytes make a later get throw
        // BufferUnderflowException.
        if((limit - position) == 0){
            return null;
        }
        // tag
        byte[] tagByte = new byte[TAG_LENGTH];
        // 读取
        byteBuffer.get(tagByte);
        // trim drops the leading zero padding because String.trim strips every char up to U+0020,
        // NUL included; for example, 28 zeros then "ABCD" gives "ABCD".
        String tagString = new String(tagByte,StandardCharsets.UTF_8).trim();

        // file_name
        byte[] fileNameByte = new byte[FILE_NAME_LENGTH];
        // 读取
        byteBuffer.get(fileNameByte);
        String fileName = new String(fileNameByte,StandardCharsets.UTF_8).trim();

        // time
        long time = byteBuffer.getLong();

        // 封装sequenceFileHead
        SequenceFileHead sequenceFileHead = new SequenceFileHead();
        sequenceFileHead.setTag(tagString);
        sequenceFileHead.setFileName(fileName);
        sequenceFileHead.setTime(time);
        return sequenceFileHead;
    }


    /***
     * @description: 写入序列文件头
     * @return java.nio.ByteBuffer
     */
    public ByteBuffer write(){
        // 创建byteBuffer
        ByteBuffer byteBuffer = ByteBuffer.allocate(1024);

        // 循环写入tag到文件
        byte[] tagByte = sequenceFileHead.getTag().getBytes(StandardCharsets.UTF_8);
        // Zeros go before the bytes, so a 4-byte tag gets 28 zeros and then its bytes, ending at
        // offset 32.
        for (int i = tagByte.length; i < TAG_LENGTH; i++) {
            byteBuffer.put((byte)0);
        }
        byteBuffer.put(tagByte);

        // 循环写入file_name到文件
        byte[] fileNameByte = sequenceFileHead.getFileName().getBytes(StandardCharsets.UTF_8);
        // Same left-padding rule as the tag, to 16 bytes; a longer name would shift the time, so it
        // is refused.
        if (fileNameByte.length > FILE_NAME_LENGTH) {
            throw new IllegalArgumentException("file path is too long: " + FILE_NAME_LENGTH);
        }
        for (int i = fileNameByte.length; i < FILE_NAME_LENGTH; i++) {
            byteBuffer.put((byte)0);
        }
        byteBuffer.put(fileNameByte);

        // 写入time到文件
        long time = sequenceFileHead.getTime();
        // The time fills offsets 48 to 55 in big-endian order, the ByteBuffer default, which
        // matches getLong in read.
        byteBuffer.putLong(time);
        // The buffer comes back unflipped, with position 56 and limit 1024, so a caller flips it
        // before draining just the header.
        return byteBuffer;
    }

}
