/*
 * Shows live video in a full-screen, transparent dialog. onStart registers this fragment on
 * EventBus and builds a VideoHandler. The IVF header, frame and stop events are forwarded to that
 * handler. The VIDEO subscription is turned on and off either by surface callbacks or by onResume,
 * depending on the exact class of the view. A tap or a long press closes the dialog with
 * RESULT_OK. onPause always stops the video, dismisses the dialog and publishes the result under
 * GOPHER_CAM.
 */
package com.obdavan.gopherMonitor.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.DialogFragment
import com.obdavan.gopherMonitor.CamGlSurfaceView
import com.obdavan.gopherMonitor.GopherMonitorService
import com.obdavan.gopherMonitor.IvfFileHeaderReceived
import com.obdavan.gopherMonitor.IvfVideoFrameReceived
import com.obdavan.gopherMonitor.IvfVideoStopReceived
import com.obdavan.gopherMonitor.R
import com.obdavan.gopherMonitor.SubscriptionManager
import com.obdavan.gopherMonitor.VideoHandler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GopherCamFragment : DialogFragment() {
    companion object {
        /**
         * This lives in the companion object, so it is shared across instances. The old callback
         * is removed from the holder before a new one is installed.
         */
        private var callback: SurfaceHolder.Callback? = null
        const val TAG = "GopherMonitor-GopherCam"
    }

    private lateinit var container : ConstraintLayout
    private lateinit var myImageViewCam : CamGlSurfaceView
    /**
     * This starts as cancelled, so any close other than a tap or long press reports
     * RESULT_CANCELED.
     */
    private var myResult = AppCompatActivity.RESULT_CANCELED

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View {
        return inflater.inflate(R.layout.fragment_gopher_cam, container, false)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)

        dialog?.window?.setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT )
        dialog?.window?.setBackgroundDrawable( ColorDrawable( Color.TRANSPARENT ) )

        // post queues the toast and the dismiss on the view's UI thread, whatever thread the
        // handler invokes this lambda from.
        videoHandler = VideoHandler(true) {
            myImageViewCam.post {
                myResult = AppCompatActivity.RESULT_CANCELED
                Toast.makeText(myImageViewCam.context, "Video decoder too slow... stopping video.", Toast.LENGTH_LONG).show()
                dismiss()
            }
        }
    }

    /**
     * This is null until onStart. Every event handler uses ?., so events that arrive earlier are
     * dropped.
     */
    private var videoHandler: VideoHandler? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent( event: IvfFileHeaderReceived ) {
        videoHandler?.decodeFileHeader(event.bytes)
    }

    /**
     * POSTING runs on the thread that posted the event, so frames are decoded there rather than on
     * the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent( event: IvfVideoFrameReceived ) {
        videoHandler?.decodeVideoFrame(event.bytes)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent( event: IvfVideoStopReceived ) {
        videoHandler?.videoIsStopping()
    }

    override fun onStop() {
        videoHandler?.onStop()
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onViewCreated( view: View, savedInstanceState: Bundle? ) {
        super.onViewCreated(view, savedInstanceState)

        container = view as ConstraintLayout
        myImageViewCam = container.findViewById(R.id.imageViewCam)
        // This is an exact class comparison, so only a subclass takes the SurfaceHolder path. A
        // plain CamGlSurfaceView is started from onResume instead.
        if( myImageViewCam.javaClass != CamGlSurfaceView::class.java ) {
            val holder = myImageViewCam.holder
            callback?.let { holder.removeCallback( it ) }
            callback = object : SurfaceHolder.Callback {
                override fun surfaceCreated( holder: SurfaceHolder ) {
                    // The surface is handed over before VIDEO is subscribed, so frames only start
                    // flowing once there is somewhere to draw them.
                    videoHandler?.surfaceCreated( holder.surface, requireContext() )

                    // request live data
                    val data = GopherMonitorService.myData
                    data.subscriptionManager.setSubscribe( SubscriptionManager.VIDEO, true )
                }
                override fun surfaceChanged( holder: SurfaceHolder, format: Int, width: Int, height: Int ) {}
                // This mirrors surfaceCreated: the handler is released and the live VIDEO data is
                // turned off.
                override fun surfaceDestroyed( holder: SurfaceHolder ) {
                    videoHandler?.surfaceDestroyed()
                    val data = GopherMonitorService.myData
                    data.subscriptionManager.setSubscribe( SubscriptionManager.VIDEO, false )
                }
            }
            holder.addCallback( callback )
        }
        addTouchListener()
    }

    /**
     * A back press or a touch outside the dialog reports cancelled, overriding any earlier value.
     */
    override fun onCancel(dialog: DialogInterface) {
        myResult = AppCompatActivity.RESULT_CANCELED
        super.onCancel(dialog)
    }

    private fun addTouchListener() {
        val gestureListener = object : GestureDetector.OnGestureListener {
            override fun onSingleTapUp( e: MotionEvent ): Boolean {
                // dismiss
                myResult = AppCompatActivity.RESULT_OK
                dismiss()
                return true
            }
            // GestureDetector only goes on to report the tap or long press if onDown returns true.
            override fun onDown(e: MotionEvent ): Boolean {
                return true
            }

            override fun onFling( e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean = false
            override fun onScroll( e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = false
            override fun onLongPress( e: MotionEvent ) {
                // dismiss
                myResult = AppCompatActivity.RESULT_OK
                dismiss()
            }
            override fun onShowPress( e: MotionEvent ) {}
        }

        val mDetector = GestureDetectorCompat( requireContext(), gestureListener )
        val onTouch = View.OnTouchListener { _, event ->
            mDetector.onTouchEvent(event)
        }

        // The listener sits on the root layout, so a touch anywhere on the screen counts.
        container.setOnTouchListener( onTouch )
    }

    override fun onResume() {
        super.onResume()
        if( myImageViewCam.javaClass == CamGlSurfaceView::class.java ) {
            videoHandler?.glResumed( myImageViewCam )
            // request live data
            val data = GopherMonitorService.myData
            data.subscriptionManager.setSubscribe( SubscriptionManager.VIDEO, true )
        }
    }

    /**
     * Every pause closes the dialog, so leaving the screen unsubscribes and reports the current
     * myResult to the parent's GOPHER_CAM listener.
     */
    override fun onPause() {
        // stop live data
        videoHandler?.surfaceDestroyed()

        val data = GopherMonitorService.myData
        data.subscriptionManager.setSubscribe( SubscriptionManager.VIDEO, false )

        dismiss()
        parentFragmentManager.setFragmentResult(FragmentResultKeys.GOPHER_CAM, FragmentResultKeys.bundle(myResult))
        super.onPause()
    }
}
