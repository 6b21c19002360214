/*
 * Displays YUV frames on an OpenGL ES 2.0 surface, with chroma planes at half the width and height
 * of the luma plane. A producer thread asks for a YUVImageCopy with getImageToWrite, fills its
 * planes, then calls writingComplete, which hands the image to ImageHandler and requests a render.
 * On the GL thread, onDrawFrame takes the newest finished image and uploads its Y, U and V planes
 * into three luminance textures padded to powers of two. The fragment shader then converts them to
 * RGB on a full-screen quad. ImageHandler's lock guards the state shared by the two threads; the
 * shader program is built when the surface is created and deleted on detach.
 */
package com.obdavan.gopherMonitor

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.locks.ReentrantLock
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class CamGlSurfaceView : GLSurfaceView {

    companion object {
        const val TAG = "gopherMonitor-CamGlSurf"
        /**
         * Passes each vertex position through unchanged and forwards the xy of its texture
         * coordinate to the fragment shader.
         */
        const val verShaderProgram =
            "\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "\tgl_Position = position;\n" +
            "\ttextureCoordinate = inputTextureCoordinate.xy;\n" +
            "}\n"

        /**
         * Samples the Y, U and V textures at the same coordinate, reading the red channel because
         * luminance textures repeat their value there. It shifts U and V by 0.5 so that mid chroma
         * becomes zero, then applies fixed weights to get RGB. For example, y=0.5 with u=v=0.5
         * yields r=g=b=0.5.
         */
        const val texShaderProgram =
            "\n" +
            "varying mediump vec2 textureCoordinate;\n" +
            "uniform sampler2D Ytex;\n" +
            "uniform sampler2D Utex,Vtex;\n" +
            "void main(void) {\n" +
            "    lowp float r,g,b,y,u,v;\n" +
            "    y=texture2D(Ytex,textureCoordinate).r;\n" +
            "    u=texture2D(Utex,textureCoordinate).r;\n" +
            "    v=texture2D(Vtex,textureCoordinate).r;\n" +
            "    \n" +
            "    u=u-0.5;\n" +
            "    v=v-0.5;\n" +
            "    \n" +
            "    r = y + 1.402*v;\n" +
            "    g = y - 0.344136*u - 0.714136*v;\n" +
            "    b = y + 1.772*u;\n" +
            "    \n" +
            "    gl_FragColor=vec4(r,g,b,1.0);\n" +
            "}\n"

        /**
         * Binds textureId and allocates an empty luminance texture whose sides are w and h rounded
         * up by nextPowerOf2, with linear filtering and edge clamping. The caller fills only the
         * top-left w by h region afterwards; for 640x480 the allocation is 1024x512. It applies to
         * whichever texture unit is active, and textureId must already be generated.
         */
        fun genTexture(w: Int,h: Int,textureId: Int) {
            val texWidth = nextPowerOf2(w)
            val texHeight = nextPowerOf2(h)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, texWidth, texHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null)
        }

        /**
         * Returns the smallest power of two that is at least value, never below 2: 480 gives 512,
         * 512 gives 512, and 0 or 1 give 2.
         */
        private fun nextPowerOf2(value: Int): Int {
            var res = 2
            while (value > res) {
                res = res shl 1
            }
            return res
        }
    }


    /**
     * Each vertex buffer holds 8 floats of 4 bytes, four 2-D corners. The float views written in
     * onDrawFrame share storage with these byte buffers, and the byte buffers are what GL reads.
     */
    private val squareVerticesBuffer = ByteBuffer.allocateDirect(8 * 4)
    private lateinit var squareVerticesFloatBuffer: FloatBuffer
    private val textureVerticesBuffer = ByteBuffer.allocateDirect(8 * 4)
    private lateinit var textureVerticesFloatBuffer: FloatBuffer

    private var program = 0
    private var vertexShader = 0
    private var fragmentShader = 0
    /**
     * Y, U and V texture names, regenerated and deleted on every drawn frame.
     */
    private val textureIds = intArrayOf(0, 0, 0)

    /**
     * Moves YUVImageCopy objects between the producer thread and the GL thread under one lock
     * instead of copying pixel data. The producer calls getImageToWrite, fills the image, then
     * writingComplete; the GL thread calls getImageToRead, draws, then readingComplete. Buffers
     * are reused while the frame size stays the same.
     */
    private inner class ImageHandler {
        // by synchronizing all the YUVImageCopy's, only 1 of them will
        //   be being passed to the writer, the reader, or maybe none at the time.
        private var finishedWriting: YUVImageCopy? = null
        private var writingImage: YUVImageCopy? = null
        private var finishedReading: YUVImageCopy? = null
        private var readingImage: YUVImageCopy? = null
        val lock = ReentrantLock()

        // Prefers the newest finished write; when none is waiting, it hands back the image drawn
        // last time, so a redraw shows the same frame. Returns null when neither exists, as before
        // the first write.
        fun getImageToRead(): YUVImageCopy? {
            var res: YUVImageCopy?
            lock.lock()
            if (finishedWriting != null) {
                readingImage = finishedWriting
                finishedWriting = null
            } else {
                readingImage = finishedReading
                finishedReading = null
            }
            res = readingImage
            lock.unlock()
            return res
        }

        // Parks the drawn image in finishedReading, where the next getImageToRead can redraw it or
        // getImageToWrite can recycle it.
        fun readingComplete() {
            lock.lock()
            finishedReading = readingImage
            readingImage = null
            lock.unlock()
        }

        // finishedReading is recycled only when its size matches and another image is waiting to
        // be read, so otherwise the last drawn frame stays available for redraws. Failing that, a
        // new YUVImageCopy is allocated when there is no writing buffer or its size differs; in
        // the remaining case the current writingImage is returned again. For example, after a
        // switch from 640x480 to 1280x720 the first call allocates a fresh 1280x720 image.
        fun getImageToWrite(width: Int, height: Int): YUVImageCopy {
            var res: YUVImageCopy
            lock.lock()
            val finReadIsGood =
                    finishedReading != null && finishedReading!!.width == width && finishedReading!!.height == height
            val hasSomethingElseToRead = readingImage != null || finishedWriting != null
            val writingIsBad = writingImage == null || writingImage!!.width != width || writingImage!!.height != height
            if (finReadIsGood && hasSomethingElseToRead) {
                writingImage = finishedReading
                finishedReading = null
            } else if (writingIsBad) {
                writingImage = YUVImageCopy(width, height)
            }
            res = writingImage!!
            lock.unlock()
            return res
        }

        // Publishes the filled image and takes back the previously finished one as the next
        // writing buffer. A frame the GL thread has not fetched yet is thus replaced by the newer
        // one, and its storage is reused.
        fun writingComplete() {
            lock.lock()
            val old = finishedWriting
            finishedWriting = writingImage
            writingImage = old
            lock.unlock()
        }
    }

    private val myRenderer = object : GLSurfaceView.Renderer {
        // Returns without drawing when no image is available. Textures are created, filled and
        // deleted within this one call. The quad spans clip space from -1 to 1, and the texture
        // coordinates stop at the fraction of each padded texture that holds real pixels.
        override fun onDrawFrame(gl: GL10?) {
            gl ?: return
            val image = myImageHandler.getImageToRead() ?: return
            val w = image.width
            val h = image.height
            val w2 = w / 2
            val h2 = h / 2
            GLES20.glUseProgram(program)
            GLES20.glGenTextures(3, textureIds, 0)
            gl.glActiveTexture(GLES20.GL_TEXTURE0)
            val yTexLoc = GLES20.glGetUniformLocation(program, "Ytex")
            genTexture(w, h, textureIds[0])
            gl.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(image.yplane))
            GLES20.glUniform1i(yTexLoc, 0)
            gl.glActiveTexture(GLES20.GL_TEXTURE1)
            val uTexLoc = GLES20.glGetUniformLocation(program, "Utex")
            genTexture(w2, h2, textureIds[1])
            gl.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w2, h2, GLES20.GL_LUMINANCE,GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(image.uplane))
            GLES20.glUniform1i(uTexLoc, 1)
            gl.glActiveTexture(GLES20.GL_TEXTURE2)
            val vTexLoc = GLES20.glGetUniformLocation(program, "Vtex")
            genTexture(w2, h2, textureIds[2])
            gl.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w2, h2, GLES20.GL_LUMINANCE,GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(image.vplane))
            GLES20.glUniform1i(vTexLoc, 2)
            // For 640x480 the padded size is 1024x512, giving wf=0.625 and hf=0.9375. The 320x240
            // chroma planes in 512x256 textures cover the same fractions, so one coordinate set
            // serves all three textures.
            val wnpo2 = nextPowerOf2(w).toFloat()
            val hnpo2 = nextPowerOf2(h).toFloat()
            val wf = w / wnpo2
            val hf = h / hnpo2
            val squareVertices = floatArrayOf(-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f)
            squareVerticesFloatBuffer.rewind()
            for (v in squareVertices) {
                squareVerticesFloatBuffer.put(v)
            }
            // Texture row 0, the first uploaded row, maps to the top corners (clip y=1) and row hf
            // maps to the bottom, so the image appears upright.
            val textureVertices = floatArrayOf(0.0f, hf, wf, hf, 0.0f, 0.0f, wf, 0.0f)
            textureVerticesFloatBuffer.rewind()
            for (v in textureVertices) {
                textureVerticesFloatBuffer.put(v)
            }

            val positionLoc = GLES20.glGetAttribLocation(program, "position")
            val textcoordLoc = GLES20.glGetAttribLocation(program, "inputTextureCoordinate")
            // GL reads the byte buffers from their own position, which stays 0 because only the
            // float views were advanced by put.
            GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, squareVerticesBuffer)
            GLES20.glEnableVertexAttribArray(positionLoc)
            GLES20.glVertexAttribPointer(textcoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureVerticesBuffer)
            GLES20.glEnableVertexAttribArray(textcoordLoc)
            gl.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDeleteTextures(3, textureIds, 0)
            // Must follow the draw so the image moves to finishedReading and can be fetched again;
            // without it the image would stay held in readingImage.
            myImageHandler.readingComplete()
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            gl ?: return
            gl.glViewport(0, 0, width, height)
            gl.glMatrixMode(GL10.GL_PROJECTION)
            gl.glLoadIdentity()
        }

        // Runs on the GL thread for each new EGL context, so the program is rebuilt whenever the
        // context is recreated.
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            gl ?: return
            createShaderProgram()
        }
    }

    private val myImageHandler: ImageHandler

    /**
     * Both constructors wrap the byte buffers in native-order float views before any frame is
     * drawn, and both draw only when requestRender is called.
     */
    constructor(context: Context) : super(context) {
        squareVerticesBuffer.order(ByteOrder.nativeOrder())
        squareVerticesFloatBuffer = squareVerticesBuffer.asFloatBuffer()
        textureVerticesBuffer.order(ByteOrder.nativeOrder())
        textureVerticesFloatBuffer = textureVerticesBuffer.asFloatBuffer()
        // The client version must be set before setRenderer.
        setEGLContextClientVersion(2)
        setRenderer(myRenderer)
        renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        myImageHandler = ImageHandler()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        squareVerticesBuffer.order(ByteOrder.nativeOrder())
        squareVerticesFloatBuffer = squareVerticesBuffer.asFloatBuffer()
        textureVerticesBuffer.order(ByteOrder.nativeOrder())
        textureVerticesFloatBuffer = textureVerticesBuffer.asFloatBuffer()
        setEGLContextClientVersion(2)
        setRenderer(myRenderer)
        renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        myImageHandler = ImageHandler()
    }

    fun getImageToWrite(width: Int, height: Int): YUVImageCopy {
        return myImageHandler.getImageToWrite(width, height)
    }

    /**
     * Called by the producer after filling the image from getImageToWrite; in
     * RENDERMODE_WHEN_DIRTY this render request is what triggers onDrawFrame.
     */
    fun writingComplete() {
        myImageHandler.writingComplete()
        requestRender()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        deleteShaderProgram()
        super.onDetachedFromWindow()
    }

    private fun createShaderProgram() {
        // Byte alignment lets luminance rows whose width is not a multiple of 4 upload without
        // per-row padding.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        GLES20.glShaderSource(fragmentShader, texShaderProgram)
        GLES20.glCompileShader(fragmentShader)
        val compileStatus = IntArray(1)
        GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)

        vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        GLES20.glShaderSource(vertexShader, verShaderProgram)
        GLES20.glCompileShader(vertexShader)
        val compileStatusA = IntArray(1)
        GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, compileStatusA, 0)

        // onDrawFrame looks up attribute and uniform locations by name in this program once it is
        // linked.
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glLinkProgram(program)

        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
    }

    /**
     * Releases the program and shaders made by createShaderProgram.
     */
    private fun deleteShaderProgram() {
        GLES20.glDeleteProgram(program)
        GLES20.glDeleteShader(fragmentShader)
        GLES20.glDeleteShader(vertexShader)
    }
}
