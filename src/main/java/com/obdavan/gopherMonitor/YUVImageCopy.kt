/*
 * Makes an owned copy of the three planes of a YUV 4:2:0 android.media.Image: a width*height luma
 * array and two chroma arrays of a quarter that size. copy() picks a method for each plane.
 * Tightly packed rows are read with one bulk get. Padded rows are copied row by row, skipping the
 * padding. Chroma with a pixel stride other than 1 is read one byte in two.
 */
package com.obdavan.gopherMonitor

import android.media.Image
import java.nio.ByteBuffer

class YUVImageCopy( val width: Int, val height: Int ) {

    // we need to make our own copy of the YUV image, because the original will go away soon-ish
    val yplane = ByteArray( width * height )
    val uplane = ByteArray( (width*height)/4 )
    val vplane = ByteArray( (width*height)/4 )

    fun copy( image: Image ) {
        val y = image.planes[0]
        val u = image.planes[1]
        val v = image.planes[2]

        val yRowStride = y.rowStride
        val uRowStride = u.rowStride

        if( yRowStride == width ) {
            y.buffer.get( yplane )
        } else {
            copyStride1( y.buffer, yplane, width, height, yRowStride )
        }

        if( u.pixelStride == 1 ) {
            val wh = width shr 1
            if( uRowStride == wh ) {
                u.buffer.get( uplane )
                v.buffer.get( vplane )
            } else {
                val hh = height shr 1
                copyStride1( u.buffer, uplane, wh, hh, uRowStride )
                copyStride1( v.buffer, vplane, wh, hh, uRowStride )
            }
        } else {
            copyStride2( u.buffer, uplane, uRowStride )
            copyStride2( v.buffer, vplane, uRowStride )
        }
    }

    /**
     * Each row skips rowStride - w padding bytes, so the source index is row*rowStride + col. For
     * example, with w=4 and rowStride=6, row 1 col 0 has i=4 and extraRow=2, so it reads byte 6.
     */
    private fun copyStride1( buffer: ByteBuffer, plane: ByteArray, w: Int, h: Int, rowStride: Int ) {
        var isrc: Int
        var extraRow: Int
        var i: Int
        buffer.rewind()
        val extra = rowStride - w
        i = 0
        for( row in 0 until h ) {
            extraRow = extra * row
            for( col in 0 until w ) {
                isrc = i + extraRow
                plane[i++] = buffer[ isrc ]
            }
        }
    }

    // chroma samples are interleaved, so take every second byte
    private fun copyStride2( buffer: ByteBuffer, plane: ByteArray, rowStride: Int ) {
        val h2 = height/2
        val w2 = width/2

        var isrc: Int
        var extraRow: Int
        var i: Int
        buffer.rewind()
        val extra = rowStride - width
        i = 0
        for( row in 0 until h2 ) {
            extraRow = extra * row
            for( col in 0 until w2 ) {
                // The output index i doubled gives row*width + 2*col, and adding (rowStride -
                // width)*row turns that into row*rowStride + 2*col. For example, with width=4 and
                // rowStride=6, row 1 col 1 has i=3, so it reads 6 + 2 = 8. V reuses U's row
                // stride.
                isrc = (i shl 1) + extraRow
                plane[i++] = buffer[ isrc ]
            }
        }
    }

}
