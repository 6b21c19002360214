package com.obdavan.gopherMonitor

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

class TouchImageView : AppCompatImageView {
	private lateinit var m: FloatArray
	
	private var mode = NONE
	
	// Remember some things for zooming
	private val last = PointF()
	private val start = PointF()
	private val minScale = 1f
	private val maxScale = 8f
	private var settings = Settings()
	private lateinit var mScaleDetector: ScaleGestureDetector
	
	var mImageClickListener: ImageClickListener? = null
	
	private val myTouchListener: View.OnTouchListener = object : View.OnTouchListener {
		private var moveOldest: MoveInfo? = null
		private var moveNewest: MoveInfo? = null
		
		override fun onTouch(v: View?, event: MotionEvent?): Boolean {
			if (event == null)
				return false
			
			val now = System.currentTimeMillis()
			
			// The scale detector sees every event before the switch, so onScaleBegin can set the
			// mode to ZOOM or ZOOM_SUB first. ACTION_MOVE then does no translation in either zoom
			// mode.
			mScaleDetector.onTouchEvent(event)
			val curr = PointF(event.x, event.y)
			
			when (event.action) {
				MotionEvent.ACTION_DOWN -> {
					last.set(curr)
					start.set(last)
					mode = DRAG_CHECK
				}
				MotionEvent.ACTION_MOVE -> {
					/* Store the current screen position in the move queue,
					 * then adjust the matrix as needed for the current mode.
					 */
					val move = MoveInfo(now, curr, null)
					
					// Add to our queue of moves
					if (moveOldest == null)
						// On an empty queue the first move becomes both head and tail.
						moveOldest = move
					else
						moveNewest!!.nextNewer = move
					moveNewest = move
					
					/* Once the finger has moved far enough from the start that
					 * this is no longer a click, decide between a sub-drag (if
					 * the sub-drag listener wants it) and a normal drag.
					 */
					if (mode == DRAG_CHECK) {
						val dx = event.x - start.x
						val dy = event.y - start.y
						val movement = dx * dx + dy * dy
						// Squared distance avoids a square root. For example, dx = 15 and dy = 20
						// give 225 + 400 = 625, which is enough to end click detection.
						if (movement >= MAX_MOVE_FOR_CLICK_SQ) {
							val startImg = screenToImage(start)
							// This is decided once, when the threshold is first crossed, using the
							// touch-down point in image space.
							mode = if (mSubDragListener?.GetWantDrag(this@TouchImageView, startImg) == true)
								DRAG_SUB
							else
								DRAG
						}
					}
					
					/* Drop old moves from the queue, then either hand the drag
					 * to the sub-drag listener or translate from the last point
					 * to the current point (translating in screen space is easy).
					 */
					if (mode == DRAG_SUB) {
						// Clean moves that are a little too old
						cleanMoveQueue(now)
						val startImg = screenToImage(start)
						val currImg = screenToImage(curr)
						mSubDragListener?.HandleDrag(this@TouchImageView, startImg, currImg)
					} else if (mode == DRAG) {
						// Clean moves that are a little too old
						cleanMoveQueue(now)
						// Do translation
						val deltaX = curr.x - last.x
						val deltaY = curr.y - last.y
						val fixTransX = getFixDragTrans(
								deltaX,
								settings.viewWidth.toFloat(),
								settings.origWidth * settings.saveScale)
						val fixTransY = getFixDragTrans(
								deltaY,
								settings.viewHeight.toFloat(),
								settings.origHeight * settings.saveScale)
						
						settings.mMatrixForward.postTranslate(fixTransX, fixTransY)
						fixTrans(true)
						// last only advances in DRAG mode, because each move translates by the
						// step from the previous point.
						last[curr.x] = curr.y
					}
				}
				MotionEvent.ACTION_UP -> {
					val oldMode = mode
					mode = NONE
					
					// A release without crossing the click threshold counts as a click. The
					// listener runs before performClick.
					if (oldMode == DRAG_CHECK) {
						mImageClickListener?.imageClicked(this@TouchImageView, screenToImage(curr))
						performClick()
					} else if (oldMode == DRAG_SUB) {
						// The sub-drag listener gets a final call with the release point.
						val startImg = screenToImage(start)
						val currImg = screenToImage(curr)
						
						mSubDragListener?.HandleDrag(this@TouchImageView, startImg, currImg)
					}
					// This unlinks every node and empties the queue for the next gesture.
					if (moveOldest != null) {
						moveOldest!!.destroy()
						moveNewest = null
						moveOldest = null
					}
				}
				MotionEvent.ACTION_POINTER_UP -> mode = NONE
			}
			imageMatrix = settings.mMatrixForward
			// The reverse matrix is re-inverted after every touch event so that screenToImage
			// stays in step with whatever the forward matrix became during this event.
			settings.mMatrixForward.invert(settings.mMatrixReverse)
			invalidate()
			
			return true
		}
		
		/**
		 * Removes all moves before the oldest 'current' move.
		 * @param now The time used as right-now.
		 */
		private fun cleanMoveQueue(now: Long) {
			// Advances the head while its successor is at least moveLagMs old, and always keeps at
			// least one move. This is only called from ACTION_MOVE after a move was queued, so
			// moveOldest is not null here.
			while (moveOldest!!.nextNewer != null) {
				val tmpMove = moveOldest!!.nextNewer!!
				if (now - tmpMove.time >= moveLagMs) {
					moveOldest!!.nextNewer = null
					moveOldest = tmpMove
				} else break
			}
		}
	}
	
	// For converting between image and screen coordinates.
	private val mTransformSrc = floatArrayOf(0f, 0f)
	private val mTransformDst = floatArrayOf(0f, 0f)
	
	private var mSubScaleListener: ScaleGestureDetector.OnScaleGestureListener? = null
	private var mSubDragListener: SubDragHandler? = null
	
	constructor(context: Context) : super(context) {
		sharedConstructing(context)
	}
	
	constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
		sharedConstructing(context)
	}
	
	private fun sharedConstructing(context: Context) {
		super.setClickable(true)
		mScaleDetector = ScaleGestureDetector(context, ScaleListener())
		m = FloatArray(9)
		imageMatrix = settings.mMatrixForward
		// ImageView applies imageMatrix only with ScaleType.MATRIX.
		scaleType = ImageView.ScaleType.MATRIX
		setOnTouchListener(myTouchListener)
	}
	
	//Converts a point from image space to screen space.
	fun imageToScreen(image: PointF): PointF {
		// Both conversions share the scratch arrays, so call them from one thread only.
		mTransformSrc[0] = image.x
		mTransformSrc[1] = image.y
		settings.mMatrixForward.mapPoints(mTransformDst, mTransformSrc)
		return PointF(mTransformDst[0], mTransformDst[1])
	}
	
	// Converts a point from screen space to image space.
	fun screenToImage(screen: PointF): PointF {
		mTransformSrc[0] = screen.x
		mTransformSrc[1] = screen.y
		settings.mMatrixReverse.mapPoints(mTransformDst, mTransformSrc)
		return PointF(mTransformDst[0], mTransformDst[1])
	}
	
	fun setOnImageClickListener(listener: ImageClickListener) {
		mImageClickListener = listener
	}
	
	val scale: Float
		get() = settings.saveScale
	
	/**
	 * Performs boundary checking and fixes the image matrix if it
	 * is out of bounds.
	 */
	private fun fixTrans(matrixChanged: Boolean) {
		val mMatrix = settings.mMatrixForward
		mMatrix.getValues(m)
		val transX = m[Matrix.MTRANS_X]
		val transY = m[Matrix.MTRANS_Y]
		val fixTransX = getFixTrans(transX, settings.viewWidth.toFloat(), settings.origWidth * settings.saveScale)
		val fixTransY = getFixTrans(transY, settings.viewHeight.toFloat(), settings.origHeight * settings.saveScale)
		// The listener fires if the caller changed the matrix or the clamp here did.
		var changed = matrixChanged
		if (fixTransX != 0f || fixTransY != 0f) {
			changed = true
			settings.mMatrixForward.postTranslate(fixTransX, fixTransY)
		}
		
		if (changed && mMatrixChangedListener != null)
			mMatrixChangedListener!!.matrixChanged(this)
	}
	
	
	var mMatrixChangedListener: MatrixChangedListener? = null
	
	fun setOnMatrixChangedListener(listener: MatrixChangedListener) {
		mMatrixChangedListener = listener
	}

	/**
	 * Checks whether the content is off screen and provides the
	 * correction to fix it.
	 *
	 * @param trans       the current translation
	 * @param viewSize    the size of the view (width or height)
	 * @param contentSize the size of the content (width or height)
	 * @return A translation value to correct the translation, if needed.
	 */
	private fun getFixTrans(trans: Float, viewSize: Float, contentSize: Float): Float {
		var minTrans: Float
		var maxTrans: Float
		
		if (contentSize <= viewSize) {
			minTrans = 0f
			maxTrans = viewSize - contentSize
		} else {
			minTrans = viewSize - contentSize
			maxTrans = 0f
		}
		
		// For example, with view 1000 and content 1500 the allowed range is [-500, 0], so a trans
		// of -600 returns +100. With content 800 the range is [0, 200], so a trans of 250 returns
		// -50.
		return if (trans < minTrans)
			-trans + minTrans
		else if (trans > maxTrans)
			-trans + maxTrans
		else
			0f
	}
	
	/**
	 * If the content size is smaller than the view size, don't
	 * let it move.
	 *
	 * @param delta       the amount of movement requested
	 * @param viewSize    the size of the view (width or height)
	 * @param contentSize the size of the content (width or height)
	 * @return A translation value to correct the translation, if needed.
	 */
	private fun getFixDragTrans(delta: Float, viewSize: Float, contentSize: Float): Float {
		// Content that fits within the view cannot be dragged along that axis.
		return if (contentSize <= viewSize) 0f else delta
	}
	
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		settings.viewWidth = MeasureSpec.getSize(widthMeasureSpec)
		settings.viewHeight = MeasureSpec.getSize(heightMeasureSpec)
		
		rescaleImage()
	}
	
	/**
	 * A new image is fitted at the next measure, even when the view keeps its size.
	 */
	override fun setImageDrawable(drawable: Drawable?) {
		super.setImageDrawable(drawable)
		settings.oldMeasuredHeight = 0
		settings.oldMeasuredWidth = 0
	}
	
	/**
	 * Resets the zoom to 1 and rescales the image so that it fits
	 * within the view.
	 */
	fun resetZoomAndPan() {
		settings.oldMeasuredHeight = 0
		settings.oldMeasuredWidth = 0
		// Clearing the stored sizes and the scale makes rescaleImage refit from scratch.
		settings.saveScale = 1f
		rescaleImage()
	}
	
	/**
	 * Causes the image to be rescaled as needed until it fits within
	 * the view.
	 */
	private fun rescaleImage() {
		// Rescale the image if it is new.  This also functions as the
		// initial-time rescale.
		if (settings.oldMeasuredWidth == settings.viewWidth && settings.oldMeasuredHeight == settings.viewHeight) return
		// Returning before the sizes are stored lets a later measure with real sizes try again.
		if (settings.viewWidth == 0 || settings.viewHeight == 0) return
		settings.oldMeasuredHeight = settings.viewHeight
		settings.oldMeasuredWidth = settings.viewWidth
		
		// Rescale image only if needed.
		var matrixChanged = false
		// Only an unzoomed image is refitted. A zoomed one keeps its matrix and is just clamped.
		if (settings.saveScale == 1f) {
			matrixChanged = true
			
			// Scale image to fit the screen
			val drawable = drawable
			// Dividing by a zero intrinsic size would give infinity.
			if (drawable == null || drawable.intrinsicWidth == 0 || drawable.intrinsicHeight == 0)
				return
			val bmWidth = drawable.intrinsicWidth
			val bmHeight = drawable.intrinsicHeight
			val scaleX = settings.viewWidth / bmWidth.toFloat()
			val scaleY = settings.viewHeight / bmHeight.toFloat()
			// The smaller ratio keeps the whole image visible. For a 1000x800 view and a 500x500
			// bitmap, the scale is min(2, 1.6) = 1.6, and the image is drawn 800x800 with 100 px
			// of blank space left and right.
			val scale = Math.min(scaleX, scaleY)
			settings.mMatrixForward.setScale(scale, scale)
			
			// Account for blank space on the view
			var redundantYSpace = settings.viewHeight - scale * bmHeight
			var redundantXSpace = settings.viewWidth - scale * bmWidth
			redundantYSpace /= 2f
			redundantXSpace /= 2f
			settings.mMatrixForward.postTranslate(redundantXSpace, redundantYSpace)
			
			// origWidth and origHeight hold the fitted size at saveScale 1. The content size at
			// any zoom is that size times saveScale.
			settings.origWidth = settings.viewWidth - 2 * redundantXSpace
			settings.origHeight = settings.viewHeight - 2 * redundantYSpace
			imageMatrix = settings.mMatrixForward
			settings.mMatrixForward.invert(settings.mMatrixReverse)
		}
		fixTrans(matrixChanged)
	}
	
	private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
		override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
			mode = ZOOM
			
			if (mSubScaleListener?.onScaleBegin(detector) == true)
				mode = ZOOM_SUB
			return true
		}
		
		override fun onScale(detector: ScaleGestureDetector): Boolean {
			// In ZOOM_SUB the whole gesture goes to the sub listener, and this view's matrix is
			// left unchanged.
			if (mSubScaleListener != null && mode == ZOOM_SUB) {
				mSubScaleListener!!.onScale(detector)
				return true
			}
			
			var mScaleFactor = detector.scaleFactor
			val origScale = settings.saveScale
			settings.saveScale *= mScaleFactor
			// Clamping also rescales the factor so the matrix agrees with saveScale. For example,
			// from 6 with a factor of 1.5 the result is capped at 8, so the factor becomes 8 / 6.
			if (settings.saveScale > maxScale) {
				settings.saveScale = maxScale
				mScaleFactor = maxScale / origScale
			} else if (settings.saveScale < minScale) {
				settings.saveScale = minScale
				mScaleFactor = minScale / origScale
			}
			
			// While either dimension still fits in the view, scaling is about the view centre so
			// the image stays centred. Otherwise it is about the fingers.
			if (settings.origWidth * settings.saveScale <= settings.viewWidth
					|| settings.origHeight * settings.saveScale <= settings.viewHeight)
				settings.mMatrixForward.postScale(mScaleFactor, mScaleFactor, settings.viewWidth / 2.toFloat(), settings.viewHeight / 2.toFloat())
			else
				settings.mMatrixForward.postScale(mScaleFactor, mScaleFactor, detector.focusX, detector.focusY)
			fixTrans(true)
			return true
		}
	}
	
	private class MoveInfo(val time: Long, val pos: PointF, var nextNewer: MoveInfo?) {
		fun destroy() {
			var tmpMove = this
			while (tmpMove.nextNewer != null) {
				val thisMove = tmpMove.nextNewer!!
				tmpMove.nextNewer = null
				tmpMove = thisMove
			}
		}
	}
	
	class Settings {
		// Remember some things for zooming
		var mMatrixForward: Matrix = Matrix()
		var mMatrixReverse: Matrix = Matrix()
		var saveScale = 1f
		var viewWidth = 0
		var viewHeight = 0
		var origWidth = 0f
		var origHeight = 0f
		var oldMeasuredWidth = 0
		var oldMeasuredHeight = 0
	}
	
	fun setSubScaleListener(scaleListener: ScaleGestureDetector.OnScaleGestureListener) {
		mSubScaleListener = scaleListener
	}
	
	fun setSubDragListener(listener: SubDragHandler) {
		mSubDragListener = listener
	}
	
	/**
	 * An object to handle a click on an image.
	 */
	interface ImageClickListener {
		fun imageClicked(src: TouchImageView, pos: PointF)
	}
	
	// A callback object for when the matrix changes.  This will correspond
	// for when pan/scan changes.
	interface MatrixChangedListener {
		fun matrixChanged(src: TouchImageView)
	}
	
	companion object {
		private const val TAG = "GopherMonitor-TouchImag"
		private const val NONE = 0
		private const val DRAG = 2
		private const val ZOOM = 4
		private const val DRAG_SUB = 3
		private const val ZOOM_SUB = 5
		private const val DRAG_CHECK = 1
		private const val MAX_MOVE_FOR_CLICK_SQ = 625 // 25 pix squared
		// Moves older than this many milliseconds are dropped from the move queue.
		private const val moveLagMs = 100
	}
}
