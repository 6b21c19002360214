/*
 * Reassembles a size-byte image from pieces of at most MAX_PIECE_SIZE bytes, each arriving as a
 * packet with a 16-byte header. The constructor marks every piece as needed, and trySetNextRequest
 * moves a piece into piecesRqtd with a timestamp. pieceReceived checks a packet's piece index and
 * length before setHave stores it and clears it from both sets. buildResult strips the headers
 * into one array, or returns null while any piece is absent or short.
 */
package com.obdavan.gopherMonitor

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import kotlin.random.Random

class ImageBuilder(val imageType: Int, val tsImage : Long, val size: Int) {
    companion object {
        const val Highres = 1
        const val Analysis = 2
        const val MAX_PIECE_SIZE = 0x00008000 // 32K
        /**
         * The header is 16 bytes; pieceReceived reads the piece index as a little-endian Int at
         * byte 12.
         */
        const val PIECE_HEADER_LEN = 4 + 4 + 8
        private val typeByName = mapOf(
            "Highres" to Highres,
            "Analysis" to Analysis
        )

        private val nameByType = typeByName.entries.associate { (name, type) ->
            type to name
        }

        fun StrToType(imageType : String): Int {
            // Unknown names map to 0, which matches neither type constant.
            return typeByName[imageType] ?: 0
        }

        fun TypeToStr(t: Int): String {
            return nameByType[t] ?: "" // Return "" if the type is unknown
        }
    }
    private val piecesHave : MutableMap<Int, ByteArray> = mutableMapOf()
    private val piecesNeed = mutableSetOf<Int>()
    val piecesRqtd: MutableMap<Int, Instant> = mutableMapOf()
    /**
     * Ceiling division: size 70000 gives (70000 + 32767) / 32768 = 3 pieces; size 0 gives none.
     */
    private val pieceCount = (size + MAX_PIECE_SIZE - 1) / MAX_PIECE_SIZE
    init {
        for (i in 0 until pieceCount) {
            piecesNeed.add(i)
        }
    }
    fun setHave(piece: Int, bytes: ByteArray) {
        piecesHave[piece] = bytes
        piecesNeed.remove(piece)
        piecesRqtd.remove(piece)
    }
    fun trySetNextRequest(rereq: Boolean) : Int? {
        if (piecesNeed.isNotEmpty()) {
            // mutableSetOf keeps insertion order, so pieces are handed out lowest index first.
            val piece = piecesNeed.first()
            piecesNeed.remove(piece)
            piecesRqtd[piece] = Instant.now()
            return piece
        } else if (rereq && piecesRqtd.isNotEmpty()) {
            val index = Random.nextInt(piecesRqtd.keys.size)
            // Get the key at this random position
            val piece = piecesRqtd.keys.elementAt(index)
            piecesRqtd[piece] = Instant.now()
            return piece
        }
        return null
    }

    fun getSizeForPiece(piece: Int): Int {
        val ix = piece * MAX_PIECE_SIZE
        val rem = size - ix
        if (rem <= MAX_PIECE_SIZE) {
            // Only the last piece is shorter: for size 70000, piece 2 gets 70000 - 65536 = 4464
            // bytes.
            return rem
        } else return MAX_PIECE_SIZE
    }

    fun pieceReceived(binary: ByteArray) {
        if (binary.size < PIECE_HEADER_LEN) {
            runCatching { Log.w("GopherMonitorService", "Image piece too short (${binary.size} bytes) for ts=${tsImage} type=${imageType}") }
            return
        }
        val bb = ByteBuffer.wrap(binary)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        val piece = bb.getInt(0+4+8)
        if (piece < 0 || piece >= pieceCount || binary.size < PIECE_HEADER_LEN + getSizeForPiece(piece)) {
            runCatching { Log.w("GopherMonitorService", "Invalid image piece ${piece} (${binary.size} bytes) for ts=${tsImage} type=${imageType}") }
            return
        }
        // The whole packet, header included, is stored; a repeat of the same piece overwrites it.
        setHave(piece, binary)
    }

    fun buildResult(): ByteArray? {
        // Try to build the full image from the received pieces
        val res = ByteArray(size)
        for (k in 0 until size) {
            val piece = k / MAX_PIECE_SIZE
            val offset = k % MAX_PIECE_SIZE
            val data = piecesHave[piece]
            if (data == null || offset + PIECE_HEADER_LEN >= data.size) {
                runCatching { Log.w("GopherMonitorService", "Missing image piece ${piece} for ts=${tsImage} type=${imageType}") }
                return null
            }
            // Byte k of the image sits in its piece's packet at offset k % MAX_PIECE_SIZE plus 16.
            res[k] = data[offset + PIECE_HEADER_LEN]
        }
        return res
    }

}
