/*
 * Decodes a stream of VP8 frames wrapped in IVF headers with Android MediaCodec and shows each
 * decoded frame in a GL view or on a plain Surface. A header message stops the current decoder and
 * builds a new VideoDecoder sized from that header. Later frame messages go into a lock-guarded
 * DecodeQueue, which the decoder drains from its own polling thread or from codec callbacks.
 * Decoded images are copied into the GL view's image, or converted in software from YUV to RGBA,
 * then drawn scaled onto the Surface. The lifecycle methods set or clear the shared output
 * targets, and a backlog of 60 queued frames stops decoding and calls the abort listener.
 */
package com.obdavan.gopherMonitor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.view.Surface

import com.obdavan.gophermonitor.IvfFileHeader
import com.obdavan.gophermonitor.IvfHeaderIO

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantLock

/**
 * async picks MediaCodec callback mode instead of a polling thread. abortListener is called when
 * the frame backlog forces decoding to stop.
 */
class VideoHandler(
    val async: Boolean,
    val abortListener: () -> Unit
) {
    companion object {
        const val TAG = "GopherMonitor-VideoHand"

        // Fixed-point (Q15) YUV to RGB coefficients
        const val MUL_V_FOR_R = 45941
        /**
         * Each coefficient is the conversion factor times 32768, for example 45941 / 32768 ≈
         * 1.402.
         */
        const val MUL_V_FOR_G = -23401
        const val MUL_U_FOR_G = -11277
        const val MUL_U_FOR_B = 58065

    }
    private var myDecoder: VideoDecoder? = null
    private var myVideoSurface: Surface? = null
    private var glView: CamGlSurfaceView? = null
    private var context: Context? = null

    /**
     * Set once a header has built a decoder, and never cleared afterwards. Frames that arrive
     * before the first header are dropped.
     */
    private var headerReceived = false

    fun surfaceCreated(videoSurface: Surface, context: Context) {
        myVideoSurface = videoSurface
        this.context = context
    }

    /**
     * A GL view takes priority over the Surface when getOutput picks where a frame goes.
     */
    fun glResumed(glView: CamGlSurfaceView) {
        this.glView = glView
        context = glView.context
    }

    /**
     * Decoding is stopped before the targets are cleared, so no later frame is drawn to a released
     * surface.
     */
    fun surfaceDestroyed() {
        stopTheDecoder()
        context = null
        myVideoSurface = null
        glView = null
    }

    /**
     * Acts only while the decoder's runThread is still true. Clearing the queue drops any pending
     * frames. Dropping the reference makes decodeVideoFrame ignore frames until the next header
     * arrives.
     */
    private fun stopTheDecoder() {
        myDecoder?.run {
            if (runThread) {
                decodeQueue.clear()
                stop()
                myDecoder = null
            }
        }
    }

    /**
     * A header is ignored while there is no output target. If parsing from offset 4 throws, the
     * error is logged and the old decoder keeps running.
     */
    fun decodeFileHeader(bytes: ByteArray) {
        if ((myVideoSurface == null) && (glView == null))
            return

        try {
            val header = IvfHeaderIO.readIvfHeader(bytes, 4)

            // The old codec and its thread are told to stop before a new decoder is built.
            stopTheDecoder()

            headerReceived = true
            myDecoder = VideoDecoder(header, async)
        }
        catch (th: Throwable) {
            Log.e(TAG, "decodeFileHeader caught:", th)
        }
    }

    fun decodeVideoFrame(bytes: ByteArray) {
        val decoder = myDecoder
        if (!headerReceived || (decoder == null)) {
            return
        }

        // A backlog of 60 or more waiting frames means decoding has fallen behind. The decoder is
        // torn down, the listener is told, and this frame is dropped.
        if (decoder.decodeQueue.queueRemaining() >= 60) {
            stopTheDecoder()
            abortListener()
        }
        else {
            decoder.decodeQueue.queue(bytes)
        }
    }

    fun videoIsStopping() {
        stopTheDecoder()
    }

    fun onStop() {
        stopTheDecoder()
    }

    /**
     * A FIFO list with a read index. Each slot that has been read is replaced by an empty array so
     * its data can be freed. Every access goes through the lock.
     */
    private class DecodeQueue {
        private val lock = ReentrantLock()

        fun clear() {
            lock {
                queue.clear()
            }
        }

        var queue: MutableList<ByteArray> = mutableListOf()

        fun queue(bytes: ByteArray) {
            lock {
                queue.add(bytes)
            }
        }

        /**
         * Index of the next unread entry, so queue.size - next is the number of frames waiting.
         */
        var next = 0

        /**
         * Returns null when nothing is waiting.
         */
        fun deque(): ByteArray? {
            var res: ByteArray? = null
            lock {
                if (next < queue.size) {
                    res = queue[next]
                    queue[next] = ByteArray(0)
                    next++

                    // Compact the list once enough entries have been consumed
                    if (next >= 100) {
                        val oldQueue = queue
                        queue = mutableListOf()
                        // For example, with 120 entries and next at 100, entries 100..119 become
                        // 0..19 and next restarts at 0.
                        for (i in next..oldQueue.size - 1) {
                            queue.add(oldQueue[i])
                        }
                        oldQueue.clear()
                        next = 0
                    }
                }
            }
            return res
        }

        fun queueRemaining(): Int {
            var rem = 0
            lock {
                rem = queue.size - next
            }
            return rem
        }

        /**
         * Unlocking in finally releases the lock even when the block throws.
         */
        private fun lock(user: () -> Unit) {
            lock.lock()
            try {
                user()
            }
            finally {
                lock.unlock()
            }
        }
    }

    /**
     * Builds the codec on a thread of its own. In async mode that thread returns after starting
     * the codec and the callbacks do the work. Otherwise the thread polls the queue and the codec
     * itself.
     */
    private inner class VideoDecoder (fileHeader: IvfFileHeader, async: Boolean) {
        /**
         * Read by the decode thread and the codec callbacks, and cleared by stop() from the
         * caller's thread.
         */
        @Volatile
        var runThread = true

        private lateinit var decoder: MediaCodec
        private lateinit var mediaFormat: MediaFormat
        private val myBufferInfo = MediaCodec.BufferInfo()
        private val width = fileHeader.width
        private val height = fileHeader.height
        /**
         * Number of bytes in front of the IVF frame header in each frame message.
         */
        private val wsHeaderSize = 8
        val decodeQueue = DecodeQueue()
        private val bitmaps = arrayOf(
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888),
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        )
        private var nextBitmap = 0
        /**
         * Four bytes per pixel, packed row by row. convertToBitmap fills it and drawToVideoSurface
         * copies it into a bitmap. A 640x480 frame needs 1,228,800 bytes.
         */
        private val pixelBuffer = ByteArray(width * 4 * height)


        private val myCallback = object: MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, inputBufIndex: Int) {
                // When no frame is waiting, the buffer goes back to the codec with zero length
                // instead of being held.
                decodeQueue.deque()?.run {
                    putInput(this, inputBufIndex)
                } ?: run {
                    try {
                        codec.queueInputBuffer(inputBufIndex, 0, 0, 0L, 0)
                    } catch (th: Throwable) {
                        Log.e(TAG, "exception in onInputBufferAvailable: $th")
                    }
                }
            }

            override fun onOutputBufferAvailable(
                codec: MediaCodec,
                outputBufferId: Int,
                info: MediaCodec.BufferInfo
            ) {
                getOutput(outputBufferId, info)
            }

            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                Log.e(TAG, "onError: ", e)
            }

            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            }
        }

        init {
            val thread = Thread {
                val formatVideo = MediaFormat.MIMETYPE_VIDEO_VP8
                mediaFormat = MediaFormat.createVideoFormat(formatVideo, width, height)
                mediaFormat.setInteger(
                    MediaFormat.KEY_FRAME_RATE,
                    30
                )
                val mcl = MediaCodecList(MediaCodecList.ALL_CODECS)
                // Under the lock that stop() takes, so a stopped decoder never gets a codec.
                synchronized(this@VideoDecoder) {
                    if (!runThread)
                        return@Thread
                    decoder = MediaCodec.createByCodecName(mcl.findDecoderForFormat(mediaFormat))
                    // In callback mode, the callback must be set before configure().
                    if (async)
                        decoder.setCallback(myCallback)
                    decoder.configure(mediaFormat, null, null, 0)
                    decoder.start()
                }

                // In async mode the thread ends here, and stop() later resets and releases the
                // codec.
                if (async)
                    return@Thread

                while (runThread) {
                    var stuff: ByteArray? = null

                    // When the queue is empty, it sleeps 33 ms between polls.
                    while (runThread) {
                        stuff = decodeQueue.deque()
                        if (stuff != null)
                            break

                        Thread.sleep(33)
                    }

                    if (!runThread)
                        break

                    var inputBufIndex = -1
                    // dequeueInputBuffer waits up to 1000 µs per try and is retried until a buffer
                    // comes back or the decoder is stopped.
                    while (runThread && (inputBufIndex < 0)) {
                        inputBufIndex = decoder.dequeueInputBuffer(1000)
                    }

                    putInput(stuff!!, inputBufIndex)

                    var outputBufferId = MediaCodec.INFO_TRY_AGAIN_LATER
                    // Each input frame is matched by one wait for output, retried in 1000 µs
                    // slices.
                    while (runThread && (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER))
                        outputBufferId = decoder.dequeueOutputBuffer(myBufferInfo, 1_000)

                    if (!runThread)
                        break

                    when (outputBufferId) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Log.i(
                            TAG, "Got MediaCodec.INFO_OUTPUT_FORMAT_CHANGED"
                        )
                        else -> getOutput(outputBufferId, myBufferInfo)
                    }
                }
                // In synchronous mode this thread owns the codec's shutdown.
                decoder.stop()
                decoder.release()
            }
            thread.start()

        }

        fun stop() {
            runThread = false
            // In synchronous mode the decode thread stops and releases its codec as it leaves its
            // loop.
            if (async) synchronized(this) {
                // The codec may not exist yet if stop() runs before the init thread reaches its
                // locked block. Sharing that lock means the codec is either created and then
                // released here, or never created.
                if (::decoder.isInitialized) {
                    decoder.reset()
                    decoder.release()
                }
            }
        }
        fun getNextBitmap(): Bitmap {
            return bitmaps[nextBitmap]
        }

        /**
         * Message layout: an IVF frame header at offset 8, then the VP8 payload up to the end of
         * the array. The frame header's timestamp becomes the presentation time.
         */
        fun putInput(stuff: ByteArray, inputBufIndex: Int) {
            try {
                val signature = IvfHeaderIO.read32Bits(stuff, 4)
                val frameHeader = IvfHeaderIO.readIvfFrameHeader(stuff, wsHeaderSize)

                val vp8FrameStart = IvfHeaderIO.FRAME_HEADER_SIZE + wsHeaderSize
                val vp8FrameLen = stuff.size - vp8FrameStart

                val inputBuffer = decoder.getInputBuffer(inputBufIndex)!!
                inputBuffer.put(stuff, vp8FrameStart, vp8FrameLen)

                decoder.queueInputBuffer(
                    inputBufIndex, 0, vp8FrameLen, frameHeader.timestamp, 0
                )
            } catch (th: Throwable) {
                Log.e(TAG, "exception in onInputBufferAvailable: $th")
                // The dequeued buffer goes back empty, or the codec runs out of input buffers.
                try {
                    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, 0)
                } catch (t: Throwable) {
                }
            }
        }

        /**
         * While 30 or more frames are waiting, output is released without being shown so decoding
         * can catch up. A frame is shown only when the backlog is smaller.
         */
        fun getOutput(
            outputBufferId: Int,
            info: MediaCodec.BufferInfo
        ) {
            try {
                val showThisOne = (decodeQueue.queueRemaining() < 30)

                if (!showThisOne) {
                    decoder.releaseOutputBuffer(outputBufferId, false)
                }
                else {
                    val outputBuffer = decoder.getOutputImage(outputBufferId)!!
                    val videoSurface = myVideoSurface
                    val glView = this@VideoHandler.glView
                    if (glView != null) {
                        val imageToWrite = glView.getImageToWrite(outputBuffer.width, outputBuffer.height)
                        imageToWrite.copy(outputBuffer)
                        glView.writingComplete()
                    }
                    else if (videoSurface != null) {
                        convertToBitmap(outputBuffer)
                    }
                    // The codec was configured without a surface, so nothing is rendered here. The
                    // pixels have already been copied out, so the buffer can be released before
                    // drawing.
                    decoder.releaseOutputBuffer(outputBufferId, false)

                    // A stopped decoder skips drawing, since its surface may already be gone.
                    if (!runThread)
                        return

                    if (videoSurface != null) {
                        drawToVideoSurface(videoSurface)
                    }
                }
            }
            catch (th: Throwable) {
                Log.e(TAG, "exception in onOutputBufferAvailable: $th")
            }
        }

        /**
         * The scale is the larger of the two axis ratios, so the frame covers the canvas and is
         * cropped around its centre. For a 1280x720 frame on a 1080x1920 canvas, the scale is
         * 2.667, the image is 3413x1920, and putX is -1167.
         */
        private fun drawToVideoSurface(videoSurface: Surface) {
            val bitmap = getNextBitmap()
            val arr = pixelBuffer

            val byteBuffer = ByteBuffer.wrap(arr)
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            bitmap.copyPixelsFromBuffer(byteBuffer)

            val canvas = videoSurface.lockHardwareCanvas()
            val cw = canvas.width
            val ch = canvas.height
            var scaleX: Float = cw.toFloat() / width
            val scaleY: Float = ch.toFloat() / height
            if (scaleY > scaleX)
                scaleX = scaleY
            val scaledWidth = width * scaleX
            val scaledHeight = height * scaleX
            val putX = (cw - scaledWidth) / 2.0f
            val putY = (ch - scaledHeight) / 2.0f

            val rectSrc = Rect(0, 0, width, height)
            val rectDst = RectF(putX, putY, scaledWidth + putX, scaledHeight + putY)
            canvas.drawBitmap(bitmap, rectSrc, rectDst, null)

            videoSurface.unlockCanvasAndPost(canvas)
        }

        /**
         * Reads YUV 4:2:0 planes, where each chroma sample covers a 2x2 block of pixels. The U
         * offset is also used for V. Output rows are packed to the frame width, whatever the plane
         * strides are. For pixel row 3, column 5, uvPos is uvStride + 2 * uvPixelStride.
         */
        private fun convertToBitmap(input: Image) {
            val arr = pixelBuffer

            val planes = input.planes
            val yPlane = planes[0]
            val uPlane = planes[1]
            val vPlane = planes[2]
            val yStride = yPlane.rowStride
            val uvStride = uPlane.rowStride
            val uvPixelStride = uPlane.pixelStride
            val yBuffer = yPlane.buffer
            val uBuffer = uPlane.buffer
            val vBuffer = vPlane.buffer

            val fullWidth = width
            val fullHeight = height
            for (row in 0..fullHeight-1) {
                val uvRow = row shr 1
                for (col in 0..fullWidth - 1) {
                    val uvCol = col shr 1
                    val yPos = row * yStride + col
                    val uvPos = uvRow * uvStride + (uvCol * uvPixelStride)
                    val ya = yBuffer.get(yPos).toInt() and 255
                    val ua = uBuffer.get(uvPos).toInt() and 255
                    val va = vBuffer.get(uvPos).toInt() and 255

                    // Fixed-point YUV to RGB conversion
                    var f_y: Int = (ya shl 10)
                    // Y, U and V each end up scaled by 2^22. U and V are centred on 128 first.
                    val f_u: Int = ((ua shl 10) - (128 shl 10)) shl 12
                    val f_v: Int = ((va shl 10) - (128 shl 10)) shl 12

                    f_y = f_y shl 12
                    var f_r = f_y
                    var f_g = f_y
                    var f_b = f_y

                    // Shifting right by 15 before multiplying by a Q15 coefficient keeps the
                    // product at scale 2^22. The largest sum, 255 << 22 plus (127 << 7) * 58065,
                    // is 2,013,452,160, which still fits in an Int.
                    val vpr = f_v shr 15
                    val upb = f_u shr 15
                    val vpg = f_v shr 15
                    val upg = f_u shr 15
                    f_r = f_r + (vpr * MUL_V_FOR_R)
                    f_g = f_g + ((upg * MUL_U_FOR_G) + (vpg * MUL_V_FOR_G))
                    f_b = f_b + (upb * MUL_U_FOR_B)

                    // Shifting right by 22 gives the channel value. For example, Y=100 and V=228
                    // give r = 240, matching 100 + 1.402 * 100.
                    var r = f_r shr 22
                    if (r < 0)
                        r = 0
                    else if (r > 255)
                        r = 255

                    var g = f_g shr 22
                    if (g < 0)
                        g = 0
                    else if (g > 255)
                        g = 255

                    var b = f_b shr 22
                    if (b < 0)
                        b = 0
                    else if (b > 255)
                        b = 255

                    // Byte offset of the pixel. Row 2, column 3 of a 640-wide frame is (1280 + 3)
                    // * 4 = 5132.
                    val ipb = ((row * fullWidth) + col) shl 2

                    // ARGB_8888 pixels lie in memory as R, G, B, A.
                    arr[ipb + 0] = r.toByte()
                    arr[ipb + 1] = g.toByte()
                    arr[ipb + 2] = b.toByte()
                    // Alpha is always opaque.
                    arr[ipb + 3] = 255.toByte()
                }
            }
        }
    }
}
