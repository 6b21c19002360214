/*
 * Writes and parses IVF file and frame headers inside a byte array the caller supplies, starting
 * at a given offset, using the little-endian helpers at the bottom. makeIvfHeader and
 * readIvfHeader share one 32-byte layout, and the frame pair shares a 12-byte layout. Nothing
 * checks bounds before indexing, so an array too short from start throws
 * ArrayIndexOutOfBoundsException.
 */
package com.obdavan.gophermonitor

object IvfHeaderIO {
    /**
     * Four-byte size plus eight-byte timestamp, matching makeIvfFrameHeader's offsets 0 and 4.
     */
    const val FRAME_HEADER_SIZE = 12

    /**
     * Written into the header's own length field at offset 6, and readIvfHeader requires that
     * value there.
     */
    const val FILE_HEADER_SIZE = 32


    fun makeIvfHeader(ivfHeader: ByteArray,
                      start: Int,
                      header: IvfFileHeader)
    {
        ivfHeader[start + 0] = 'D'.toByte()
        ivfHeader[start + 1] = 'K'.toByte()
        ivfHeader[start + 2] = 'I'.toByte()
        ivfHeader[start + 3] = 'F'.toByte()

        // Offset 4 holds version 0 and offset 6 the header length; readIvfHeader rejects any other
        // values.
        lay16Bits(ivfHeader, start + 4, 0)
        lay16Bits(ivfHeader, start + 6, FILE_HEADER_SIZE)

        ivfHeader[start + 8] = 'V'.toByte()
        ivfHeader[start + 9] = 'P'.toByte()
        ivfHeader[start + 10] = '8'.toByte()
        ivfHeader[start + 11] = '0'.toByte()

        lay16Bits(ivfHeader, start + 12, header.width)
        lay16Bits(ivfHeader, start + 14, header.height)

        lay32Bits(ivfHeader, start + 16, header.bitrate)
        lay32Bits(ivfHeader, start + 20, header.scale)
        lay32Bits(ivfHeader, start + 24, header.frameCount)
        // Offset 28 is filled with zero; readIvfHeader reads it but discards the value.
        lay32Bits(ivfHeader, start + 28, 0)
    }

    fun readIvfHeader(ivfHeader: ByteArray,
                                start: Int): IvfFileHeader
    {
        // All eight tag bytes and both 16-bit fields must match, or the method throws before
        // decoding the dimensions.
        val ok = (ivfHeader[start + 0] == 'D'.toByte()) &&
                (ivfHeader[start + 1] == 'K'.toByte()) &&
                (ivfHeader[start + 2] == 'I'.toByte()) &&
                (ivfHeader[start + 3] == 'F'.toByte()) &&

                (read16Bits(ivfHeader, start + 4) == 0) &&
                (read16Bits(ivfHeader, start + 6) == FILE_HEADER_SIZE) &&

                (ivfHeader[start + 8] == 'V'.toByte()) &&
                (ivfHeader[start + 9] == 'P'.toByte()) &&
                (ivfHeader[start + 10] == '8'.toByte()) &&
                (ivfHeader[start + 11] == '0'.toByte())


        // checking overall IVF header
        if (!ok) {
            throw Exception("expected IVF VP80 header")
        }

        // Width and height read as unsigned 16-bit values, 0..65535, because lay16Bits keeps only
        // the low 16 bits when writing.
        val width = read16Bits(ivfHeader, start + 12)
        val height = read16Bits(ivfHeader, start + 14)

        val bitrate = read32Bits(ivfHeader, start + 16)
        val scale = read32Bits(ivfHeader, start + 20)
        val frameCount = read32Bits(ivfHeader, start + 24)

        read32Bits(ivfHeader, start + 28)

        return IvfFileHeader(frameCount, width, height, scale, bitrate)
    }

    fun makeIvfFrameHeader(frameHeader: ByteArray,
                                         start: Int,
                                         header: IvfFrameHeader)
    {
        lay32Bits(frameHeader, start + 0, header.size)
        lay64Bits(frameHeader, start + 4, header.timestamp)
    }

    fun readIvfFrameHeader(frameHeader: ByteArray,
                                        start: Int): IvfFrameHeader
    {
        val size = read32Bits(frameHeader, start + 0)
        val timestamp = read64Bits(frameHeader, start + 4)

        return IvfFrameHeader(size, timestamp)
    }

    // little-endian helpers
    fun lay16Bits(array: ByteArray, index: Int, value: Int) {
        // Lowest byte first: the value 0x0280 (640) becomes bytes 0x80 then 0x02.
        array[index] = (value).toByte()
        array[index+1] = (value shr 8).toByte()
    }

    fun read16Bits(array: ByteArray, index: Int): Int {
        // Masking with 0xFF undoes Byte sign extension, so the byte 0x80 reads as 128, not -128.
        var res: Int = ((array[index+1].toInt() and 0xFF) shl 8)
        res = res or (array[index].toInt() and 0xFF)
        return res
    }

    fun lay32Bits(array: ByteArray, index: Int, value: Int) {
        for (i in 0..3) {
            array[index + i] = (value shr (i*8)).toByte()
        }
    }

    fun read32Bits(array: ByteArray, index: Int): Int {
        var res = 0
        // Walks from the highest-addressed byte down, shifting left each time, so the bytes 01 00
        // 00 00 yield 1; a top byte of 0x80 or more gives a negative Int.
        for (i in 3 downTo 0) {
            res = res shl 8
            res = res or (array[index + i].toInt() and 0xFF)
        }
        return res
    }

    fun lay64Bits(array: ByteArray, index: Int, value: Long) {
        for (i in 0..7) {
            array[index + i] = (value shr (i*8)).toByte()
        }
    }

    fun read64Bits(array: ByteArray, index: Int): Long {
        var res: Long = 0
        // Works like read32Bits over eight bytes; the Long mask keeps each byte unsigned before it
        // is OR-ed in.
        for (i in 7 downTo 0) {
            res = res shl 8
            res = res or (array[index + i].toLong() and 0xFF)
        }
        return res
    }
}
