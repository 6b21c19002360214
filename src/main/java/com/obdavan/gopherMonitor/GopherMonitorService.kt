/*
 * Runs a foreground service whose loop thread keeps a WebSocket open to the gopher server and
 * bridges it to the rest of the app. Text messages of the form /name{json} are parsed on the
 * socket library's thread and become EventBus events or main-thread updates of myData. Binary
 * frames carry image pieces, assembled by ImageBuilder, and video data. UI requests arrive as
 * EventBus events and leave as text commands. The loop also refreshes the notification, drives
 * sounds and subscriptions, syncs a server clock offset over /now exchanges and reconnects after
 * drops, until shuttingDown is set.
 */
package com.obdavan.gopherMonitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.obdavan.gopherMonitor.fragments.PanelSetupLoaded
import com.obdavan.gopherMonitor.fragments.PermissionsFragment
import com.obdavan.gopherMonitor.fragments.ReceiveButtonNames
import com.obdavan.gopherMonitor.fragments.RequestButtonNames
import com.obdavan.gopherMonitor.fragments.RequestNewImage
import com.obdavan.gopherMonitor.fragments.RequestPushButton
import com.obdavan.gopherMonitor.utils.DeanUtil
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketError
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant

import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GopherMonitorService : android.app.Service() {

    companion object {
        /**
         * These flags are shared between UI, loop and socket threads. shuttingDown starts true and
         * only startOnce clears it. isRunning stays true until the loop thread has finished its
         * cleanup.
         */
        @Volatile var isRunning: Boolean = false
            private set
        @Volatile var isLooping = false
            private set
        @Volatile var shuttingDown = true
            private set
        private val startOnceLock = java.util.concurrent.locks.ReentrantLock()
        private const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "GopherMonitorServiceChannel"
        const val TAG = "GopherMonitorService"
        private const val WS_FUNCTION_IMAGE_PIECE : Int = 1
        private const val WS_FUNCTION_VIDEO_HEADER : Int = 2
        private const val WS_FUNCTION_VIDEO_BODY : Int = 3

        /**
         * Offset in nanoseconds from elapsedRealtimeNanos to epoch time. It starts from the device
         * wall clock and is replaced by calculateServerTimeOffset after a /now reply.
         */
        @Volatile private var serverTimeOffset: Long = (Instant.now().toEpochMilli() * 1000L * 1000L) - android.os.SystemClock.elapsedRealtimeNanos()
        fun serverNow(): Instant {
            val mono = android.os.SystemClock.elapsedRealtimeNanos()
            return Instant.ofEpochSecond(0, mono + serverTimeOffset)
        }

        @Volatile var myData = ServiceData()

        /**
         * The lock makes the isRunning check and set atomic, so concurrent calls start the service
         * once until the loop thread clears isRunning.
         */
        fun startOnce(context: Context) {
            startOnceLock.lock()
            try {
                if (!isRunning)
                {
                    shuttingDown = false
                    isRunning = true
                    val serviceIntent = Intent(context, GopherMonitorService::class.java).apply {
                        putExtra("inputExtra", "Gopher Monitor Service Example in Android")
                    }
                    ContextCompat.startForegroundService(context, serviceIntent)
                }
            } finally {
                startOnceLock.unlock()
            }
        }

        /**
         * Setting shuttingDown first makes the loop thread leave its loop and run its cleanup.
         */
        fun stop(context: Context) {
            shuttingDown = true
            val serviceIntent = Intent(context, GopherMonitorService::class.java)
            context.stopService(serviceIntent)
        }
    }

    /**
     * Reports connection or session problems to GopherMonitorServiceServerError subscribers.
     */
    fun serverError(message: String)
    {
        EventBus.getDefault().post(GopherMonitorServiceServerError(message))
    }

    private var startDate: Instant = Instant.EPOCH
    private var lastNotifyTime: Instant = Instant.EPOCH
    private lateinit var pendingIntent: PendingIntent

    override fun onBind(p0: Intent?): IBinder? {
        return null
    }

    /**
     * Can run more than once for a running service; the isLooping check avoids a second loop
     * thread once one is looping. START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startDate = Instant.now()
        createNotificationChannel()
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingFlags)
        startAsForeground(buildRunningNotification("Connecting to gopher..."))
        if (!isLooping)
            backgroundStuff()
        return START_STICKY
    }

    /**
     * Only sets the flag; the loop thread does the disconnect and sound release.
     */
    override fun onDestroy() {
        shuttingDown = true
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID, "Gopher Monitor Background Monitoring", NotificationManager.IMPORTANCE_LOW
            )
            serviceChannel.description = "Keeps monitoring and alerts active while the app is backgrounded."
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    private var myWebsocket : WebSocket? = null
    private var websocketReconnectTime : Instant? = null
    /**
     * Schedules a retry 5 seconds out, which reconnectToSocket on the loop thread acts on.
     */
    private fun reconnectWebsocketLater() {
        websocketReconnectTime = Instant.now().plusSeconds(5)
    }
    /**
     * Polled on every loop pass. It acts only when there is no socket and a retry time has passed,
     * and it clears that time first so one schedule yields one attempt.
     */
    private fun reconnectToSocket() {
        if (myWebsocket == null && websocketReconnectTime != null)
        {
            if (Instant.now() >= websocketReconnectTime!!)
            {
                websocketReconnectTime = null
                connectToSocket()
            }
        }
    }
    /**
     * Blocks the calling thread in connect() for up to the 5000 ms timeout; the URL carries the
     * stored gopher id and session id. A refused protocol upgrade is treated as an invalid session
     * and stops the service without a retry. Any other failure reports the error and schedules a
     * retry.
     */
    private fun connectToSocket()
    {
        val sp = PermissionsFragment.getGopherSessionPreferences()
        val path = "/ws/?client=${GopherMonitorApplication.CLIENT_NAME}&version=${BuildConfig.VERSION_CODE}&id_gopher=${sp.idGopher}&id_session=${sp.sessionId}"
        val uri = GopherMonitorApplication.getWebSocketServerUrl() + path

        val ws = WebSocketFactory().createSocket(uri, 5000)
        ws.addListener(object : WebSocketAdapter() {
            // Requests the panel setup on the new socket, then enables signal-change subscription
            // and resubscribes on the main thread.
            override fun onConnected(websocket: WebSocket?, headers: Map<String, List<String>>?) {
                super.onConnected(websocket, headers)
                // This runs on the library's thread and may come before connect() returns.
                myWebsocket = websocket
                getPanelSetup()
                mainThread.post {
                    myData.subscriptionManager.setSubscribe(SubscriptionManager.SIGNAL_CHANGE, true)
                    myData.subscriptionManager.reSubscribe(true)
                }
            }

            override fun onTextMessage(websocket: WebSocket?, text: String?) {
                super.onTextMessage(websocket, text)
                if (text == null)
                    return
                try {
                    handleSocketText(text)
                } catch (e: Throwable) {
                    android.util.Log.e(TAG, "bug in handling server text: $e", e) // log and keep the socket running
                }
            }

            override fun onBinaryMessage(websocket: WebSocket?, binary: ByteArray?) {
                super.onBinaryMessage(websocket, binary)
                if (binary == null)
                    return
                if (binary.size < 4)
                    return
                try {
                    handleSocketBinary(binary)
                } catch (e: Throwable) {
                    android.util.Log.e(TAG, "bug in handling server binary: $e", e) // log and keep the socket running
                }
            }

            // Clearing myWebsocket makes senders skip and lets reconnectToSocket act; no retry is
            // scheduled while shutting down.
            override fun onDisconnected(websocket: WebSocket?, serverCloseFrame: WebSocketFrame?, clientCloseFrame: WebSocketFrame?, closedByServer: Boolean) {
                super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer)
                myWebsocket = null
                if (!shuttingDown) {
                    serverError("websocket disconnected")
                    reconnectWebsocketLater()
                }
            }
        })
        try {
            ws.connect()
            myWebsocket = ws
        }
        catch (wse : WebSocketException)
        {
            if (wse.error == WebSocketError.NOT_SWITCHING_PROTOCOLS)
            {
                serverError("invalid gopher session")
                val context = GopherMonitorApplication.getAppContext()
                stop(context)
            }
            else {
                android.util.Log.e(TAG, "ws connection failure:", wse)
                serverError("ws connect failure: ${wse.message}")
                reconnectWebsocketLater()
            }
        }
        catch (e : Exception)
        {
            android.util.Log.e(TAG, "ws connection failure:", e)
            serverError("ws connect failure: ${e.message}")
            reconnectWebsocketLater()
        }
    }

    /**
     * Each substring offset drops the command name but keeps its opening brace. For example,
     * /error{ is 7 characters and substring(6) starts at the brace, so the rest parses as JSON.
     * Parse errors propagate to the catch in onTextMessage. Measurements, signal changes and panel
     * setups are applied on the main thread, while the other commands are handled on the socket
     * thread.
     */
    private fun handleSocketText(text: String) {
        if (text.startsWith("/error{"))
        {
            val json = text.substring(6)
            val errorObj = org.json.JSONObject(json)
            val msg = errorObj.getString("message")
            if (msg == "invalid gopher session id") {
                serverError("invalid gopher session")
                val context = GopherMonitorApplication.getAppContext()
                stop(context)
            }
            else {
                android.util.Log.i(TAG, "server responded with error: $msg")
            }
        }
        else if (text.startsWith("/measurement{"))
        {
            val json = text.substring(12)
            val measObj = org.json.JSONObject(json)
            mainThread.post { -> receiveMeasurement(measObj) }
        }
        else if (text.startsWith("/signalChange{"))
        {
            val json = text.substring(13)
            val changeObj = org.json.JSONObject(json)
            mainThread.post { -> receiveSignalChange(changeObj) }
        }
        else if (text.startsWith("/imageMetadata{"))
        {
            val json = text.substring(14)
            val obj = org.json.JSONObject(json)
            val sizeImage = obj.getInt("len_image")
            // ts_image arrives as a hex string.
            val tsImage = DeanUtil.hexstrToLong(obj.getString("ts_image"))!!
            val typeImage = ImageBuilder.StrToType(obj.getString("type_image"))
            handleImageMetadata(typeImage, tsImage, sizeImage)
        }
        else if (text.startsWith("/requestNewImageResponse{"))
        {
            val json = text.substring(24)
            val root = org.json.JSONObject(json)
            val tsImageRequest = DeanUtil.hexstrToLong(root.getString("ts_image_request"))!!
            val obj = root.getJSONObject("current")
            val sizeImage = obj.getInt("len_image")
            val tsImage = DeanUtil.hexstrToLong(obj.getString("ts_image"))!!
            val typeImage = ImageBuilder.StrToType(obj.getString("type_image"))

            // The waiter is registered before the metadata is handled, so the current image starts
            // loading at once if it has the requested type and is no older than ts_image_request.
            val ir = ImageRequestWaiter(typeImage, tsImageRequest)
            handleRequestNewImageResponse(ir)
            handleImageMetadata(typeImage, tsImage, sizeImage)
        }
        else if (text.startsWith("/videoStopping{"))
        {
            EventBus.getDefault().post(IvfVideoStopReceived())
        }
        else if (text.startsWith("/panelSetup{"))
        {
            val json = text.substring(11)
            val root = org.json.JSONObject(json)
            mainThread.post {
                deserializePanelSetup(root)
            }
        }
        else if (text.startsWith("/insertedSignal{"))
        {
            val json = text.substring(15)
            val obj = org.json.JSONObject(json)
            val id = obj.getInt("id")
            EventBus.getDefault().post(InsertedSignalSetup(id))
        }
        else if (text.startsWith("/now{"))
        {
            val json = text.substring(4)
            val obj = org.json.JSONObject(json)
            val times = obj.getJSONArray("times")

            val snapshot: LongArray
            // nowTimes is a ring of 16 slots in 4 groups: client send, server receive, server
            // send, client receive. With ix_this_send 6, slots 5 and 6 take the server times, slot
            // 7 the local receive time, and the next request writes slot 8. An ix_this_send of 0
            // wraps, so the server receive slot is 15.
            synchronized(nowTimesLock) {
                val ixServerTx = obj.getInt("ix_this_send")
                val ixServerRx = (nowTimes.size + ixServerTx - 1) % nowTimes.size
                nowTimes[ixServerRx] = times.getLong(ixServerRx)
                nowTimes[ixServerTx] = times.getLong(ixServerTx)

                val nowNanos = android.os.SystemClock.elapsedRealtimeNanos()
                val ixClientRx = (ixServerTx + 1) % nowTimes.size
                val ixClientTx = (ixServerTx + 2) % nowTimes.size
                nowTimes[ixClientRx] = nowNanos
                nowTimesNextClientIx = ixClientTx
                // The copy lets the offset be computed outside the lock while requestServerNow may
                // write nowTimes.
                snapshot = nowTimes.copyOf()
            }
            calculateServerTimeOffset(snapshot)
        }
        else if (text.startsWith("/focusChanged{"))
        {
            val json = text.substring(13)
            val obj = org.json.JSONObject(json)
            val d = obj.getDouble("diopter").toFloat()
            val c = obj.getDouble("closest").toFloat()
            val a = obj.getBoolean("auto")
            EventBus.getDefault().post(FocusChanged(d, c, a))
        }
        else if (text.startsWith("/buttonNames{"))
        {
            android.util.Log.i(TAG, "received button names: $text")
            val json = text.substring(12)
            val obj = org.json.JSONObject(json)
            val arr = obj.getJSONArray("names")

            val names = mutableListOf<String>()
            for (i in 0 until arr.length())
                names.add(arr.getString(i))
            EventBus.getDefault().post(ReceiveButtonNames(names))
        }
    }

    /**
     * Runs on the main thread. A received version no newer than the one held is skipped, but
     * PanelSetupLoaded is still posted with the held version. Version 0 means nothing is held yet,
     * so any setup is accepted.
     */
    private fun deserializePanelSetup(obj: org.json.JSONObject) {
        val version = obj.getInt("ver_panel_setup")
        val oldVersion = myData.panelSetup.version
        android.util.Log.i(TAG, "deserializePanelSetup: received version=$version, oldVersion=$oldVersion")
        if (oldVersion > 0 && oldVersion >= version) {
            android.util.Log.i(TAG, "deserializePanelSetup: skipping (already have version $oldVersion)")
            EventBus.getDefault().post(PanelSetupLoaded(oldVersion))
            return
        }

        val serverSetup = PanelSetup(version)
        val signalsObj = obj.getJSONArray("signals")
        val len = signalsObj.length()
        for (ix in 0 until len)
        {
            val signalObj = signalsObj.getJSONObject(ix)
            val id = signalObj.getInt("id")
            val name = signalObj.getString("name")
            val onThreshold = signalObj.getDouble("on_threshold").toFloat()
            val boundsObj = signalObj.getJSONObject("indicator_bounds")
            val left = boundsObj.getDouble("left").toFloat()
            val top = boundsObj.getDouble("top").toFloat()
            val width = boundsObj.getDouble("width").toFloat()
            val height = boundsObj.getDouble("height").toFloat()
            val bounds = IndicatorBounds(left, top, width, height)
            val ss = SignalSetup(id, name, onThreshold, bounds)
            serverSetup.signals.add(ss)
        }
        myData.panelSetup.mergeServerSetup(serverSetup)
        EventBus.getDefault().post(PanelSetupLoaded(serverSetup.version))
    }

    /**
     * Matches an image of the same type whose timestamp is at or after the request's: a request at
     * ts 100 is served by ts 100 or 150 but not by 90.
     */
    private class ImageRequestWaiter(val typeImage: Int, val tsImageRequest: Long) {
        fun isHandledBy(typeImage: Int, tsImage: Long): Boolean {
            if (typeImage != this.typeImage)
                return false
            return tsImage >= this.tsImageRequest
        }
    }

    /**
     * Builders in progress, keyed by image timestamp; binary pieces are routed to them by the
     * timestamp in their header.
     */
    private val imageBuilders = mutableMapOf<Long, ImageBuilder>()
    private val myWaiters = mutableListOf<ImageRequestWaiter>()
    private val mainThread = android.os.Handler(android.os.Looper.getMainLooper())
    private fun handleRequestNewImageResponse(waiter: ImageRequestWaiter) {
        myWaiters.add(waiter)
    }
    /**
     * Walks the list backwards so removeAt does not shift entries still to be checked. Every
     * matching waiter is removed, but only one builder is created, and images no waiter wants are
     * not fetched. Then up to 20 piece requests are sent, stopping early when requestNextPieceFrom
     * reports no socket or no further piece.
     */
    private fun handleImageMetadata(typeImage: Int, tsImage: Long, sizeImage: Int) {
        // see if a waiter is ready for this incoming image
        var handling = false
        val size = myWaiters.size
        for (i in size - 1 downTo 0) {
            val waiter = myWaiters[i]
            if (waiter.isHandledBy(typeImage, tsImage))
            {
                handling = true
                myWaiters.removeAt(i)
            }
        }

        if (handling)
        {
            val ib = ImageBuilder(typeImage, tsImage, sizeImage)
            imageBuilders.put(tsImage, ib)
            for (i in 1..20)
            {
                if (requestNextPieceFrom(ib))
                    break
            }
        }
    }
    /**
     * Reads a little-endian int message code at offset 0. For image pieces, each received piece
     * triggers one further piece request. Unknown codes are ignored.
     */
    private fun handleSocketBinary(binary: ByteArray) {
        val bb = ByteBuffer.wrap(binary)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        val msg_code = bb.getInt(0)
        when (msg_code) {
            WS_FUNCTION_IMAGE_PIECE -> {
                // Frames shorter than a piece header are dropped before the 8-byte image timestamp
                // is read at offset 4.
                if (binary.size < ImageBuilder.PIECE_HEADER_LEN)
                    return
                val tsImage = bb.getLong(4)
                val ib = imageBuilders.get(tsImage)
                if (ib != null)
                {
                    ib.pieceReceived(binary)
                    if (ib.piecesRqtd.isEmpty())
                    {
                        // image completed loading
                        val imageData = ib.buildResult()
                        // The builder is removed whether or not its result is usable.
                        imageBuilders.remove(ib.tsImage)
                        if (imageData == null)
                            return // image failed
                        // decodeByteArray returns null for data it cannot decode, and such an
                        // image is dropped silently.
                        val bitmap = android.graphics.BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                        if (bitmap != null)
                        {
                            // The bitmap is stored in myData and announced on the main thread.
                            mainThread.post {
                                myData.bitmap[ib.imageType] = bitmap

                                EventBus.getDefault().post(ImageLoaded(
                                    ib.imageType, ib.tsImage, bitmap
                                ))
                            }
                        }
                    }
                    requestNextPieceFrom(ib)
                }
            }
            WS_FUNCTION_VIDEO_HEADER -> {
                EventBus.getDefault().post(IvfFileHeaderReceived(binary))
            }
            WS_FUNCTION_VIDEO_BODY -> {
                EventBus.getDefault().post(IvfVideoFrameReceived(binary))
            }
            else -> {

            }
        }
    }

    private fun getPanelSetup() {
        val ws = myWebsocket ?: return
        ws.sendText("/getPanelSetup{}")
    }
    private fun requestNewImage(imageType: Int, msAge: Int) {
        val ws = myWebsocket ?: return
        val obj = org.json.JSONObject().apply {
            put("type_image", ImageBuilder.TypeToStr(imageType))
            put("ms_age", msAge)
        }
        ws.sendText("/requestNewImage$obj")
    }
    /**
     * Returns true to tell callers to stop, either because there is no socket or because
     * trySetNextRequest gives no piece. Returns false after sending one piece request with
     * MAX_PIECE_SIZE as piece_size.
     */
    private fun requestNextPieceFrom(ib: ImageBuilder): Boolean {
        val ws = myWebsocket ?: return true
        val nextPiece = ib.trySetNextRequest(false) ?: return true
        val obj = org.json.JSONObject().apply {
            put("ts_image", DeanUtil.longToHexstr(ib.tsImage))
            put("piece", nextPiece)
            put("piece_size", ImageBuilder.MAX_PIECE_SIZE)
        }
        val req = "/getImagePiece$obj"
        ws.sendText(req)
        return false
    }
    /**
     * dt_measure carries no zone, so Z is appended and the time is read as UTC. A panel version
     * newer than the recorded one is stored and a fresh setup requested; receiveSignalChange does
     * the same.
     */
    private fun receiveMeasurement(measObj: org.json.JSONObject) {
        val dtMeasureStr = measObj.getString("dt_measure")
        val dtMeasure = Instant.parse("${dtMeasureStr}Z")
        val verPanelSetup = measObj.getInt("ver_panel_setup")
        val measPairs = measObj.getJSONObject("measurements")
        val measValues = mutableMapOf<Int, Float>()
        for (k in measPairs.keys())
        {
            val id = k.toInt()
            val meas = measPairs.getDouble(k).toFloat()
            measValues.put(id, meas)
        }
        val newMeas = Measurement(dtMeasure, verPanelSetup, measValues)
        myData.measurementReceived(newMeas)

        if (verPanelSetup > myData.verPanelSetup)
        {
            myData.verPanelSetup = verPanelSetup
            getPanelSetup()
        }
    }
    private fun receiveSignalChange(changeObj: org.json.JSONObject) {
        val dtMeasureStr = changeObj.getString("dt_measure")
        val dtMeasure = Instant.parse("${dtMeasureStr}Z")
        val verPanelSetup = changeObj.getInt("ver_panel_setup")
        val id = changeObj.getInt("id")
        val on = changeObj.getBoolean("on")
        val newSignalChange = SignalChange(id, on, dtMeasure)
        myData.signalChangeReceived(newSignalChange)

        if (verPanelSetup > myData.verPanelSetup)
        {
            myData.verPanelSetup = verPanelSetup
            getPanelSetup()
        }
    }
    /**
     * POSTING subscribers run on the poster's thread, so the send happens there; each of these
     * sends nothing when no socket is open.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(autoFocus: RequestAutoFocus) {
        val ws = myWebsocket ?: return
        ws.sendText("/autoFocus{}")
    }
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(setFocus: RequestSetFocus) {
        val obj = org.json.JSONObject().apply { put("diopter", setFocus.diopter) }
        myWebsocket?.sendText("/setFocus$obj")
    }
    /**
     * MAIN mode keeps the sound handler on the main thread, like the loop's other sound calls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(newSignalChange: SignalChange) {
        myData.soundHandler.signalChanged(newSignalChange)
    }
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(subMessage: SubscriptionMessage) {
        myWebsocket?.sendText("/subscribe${subMessage.jsonMessage}")
    }

    /**
     * The field is cleared before disconnecting, so onDisconnected and the senders already see no
     * socket.
     */
    private fun disconnectSocket() {
        val ws = myWebsocket
        myWebsocket = null
        if (ws == null)
            return
        ws.disconnect()
    }

    private var lastServerNowRequest = Instant.EPOCH
    private val nowTimesLock = Any()
    private var nowTimesNextClientIx = 0
    /**
     * Four rounds of four timestamps for the /now exchange.
     */
    private var nowTimes = LongArray(16)
    /**
     * Starts the loop thread with fresh ServiceData. The thread registers for EventBus events and
     * connects, blocking, then every 50 ms refreshes the notification, schedules sounds and
     * resubscriptions on the main thread, syncs time and retries the socket. EventBus is
     * unregistered before GopherMonitorServiceStopped is posted. isRunning is cleared only after
     * the socket is closed, just before the service stops itself.
     */
    private fun backgroundStuff()
    {
        myData = ServiceData()
        Thread {
            EventBus.getDefault().register(this)

            mainThread.post {
                myData.muteApp = false
                myData.unmutedOnce = true
                myData.startingTime = Instant.now()
                myData.soundHandler.loadSounds()
                myData.subscriptionManager.setSubscribe(SubscriptionManager.SIGNAL_CHANGE, true)
            }

            connectToSocket()

            // isLooping and the started event are skipped when stop was requested during the
            // connect.
            if (!shuttingDown)
            {
                isLooping = true
                EventBus.getDefault().post(GopherMonitorServiceStarted())
            }
            while (!shuttingDown)
            {
                notifyRunning()
                mainThread.post { -> myData.soundHandler.playScheduledSounds(); myData.subscriptionManager.reSubscribe(false) }
                requestServerNow()
                reconnectToSocket()
                Thread.sleep(50)
            }
            isLooping = false
            mainThread.post { -> myData.soundHandler.stopAndReleaseSounds() }
            EventBus.getDefault().unregister(this)
            EventBus.getDefault().post(GopherMonitorServiceStopped())
            disconnectSocket()
            isRunning = false

            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }.apply {
            name = "GopherMonitorServiceLoop"
            start()
        }
    }
    /**
     * Throttled to one request per 5 seconds. Stores the local send time in the next client slot
     * and sends the whole ring along with that slot's index.
     */
    private fun requestServerNow()
    {
        val now = Instant.now()
        if (Duration.between(lastServerNowRequest, now).seconds < 5)
            return
        lastServerNowRequest = now

        val obj = org.json.JSONObject()
        val arr = org.json.JSONArray()

        val sendIx : Int

        synchronized(nowTimesLock) {
            val nowNano = android.os.SystemClock.elapsedRealtimeNanos()
            nowTimes[nowTimesNextClientIx] = nowNano
            for (n in nowTimes)
                arr.put(n)

            sendIx = nowTimesNextClientIx
        }

        obj.put("times", arr)
        obj.put("ix_this_send", sendIx)

        myWebsocket?.sendText("/now$obj")
    }
    /**
     * Groups are scanned in order, and scanning stops at the first group without a client receive
     * time. The group with the smallest round trip, less server hold time, is used. For example,
     * cTx=1000, sRx=5000, sTx=5100 and cRx=1300 give loopTime 200, half 100, oTx=3900, oRx=3900
     * and offset 3900, so serverNow adds 3900 ns to elapsedRealtimeNanos.
     */
    private fun calculateServerTimeOffset(times: LongArray)
    {
        // snapshot times, find the iteration with lowest loop time. calculate offset to convert elapsedrealtimenanos to server epoch time
        var idx = -1
        var minLoopTime : Long = Long.MAX_VALUE
        for (i in 0 .. 3)
        {
            val icTx = 4 * i
            val cTx = times[icTx]
            val sRx = times[icTx + 1]
            val sTx = times[icTx + 2]
            val cRx = times[icTx + 3]
            if (cRx == 0L)
                break

            val loopTime = (cRx - cTx) - (sTx - sRx)
            if (loopTime < minLoopTime) {
                idx = i
                minLoopTime = loopTime
            }
        }

        if (idx < 0)
            return

        val icTx = 4 * idx
        val cTx = times[icTx]
        val sRx = times[icTx + 1]
        val sTx = times[icTx + 2]
        val cRx = times[icTx + 3]

        val loopTime = (cRx - cTx) - (sTx - sRx)
        val halfLoopTime = loopTime shr 1 // shift divides by 2
        val oTx : Long = (sRx - cTx) - halfLoopTime
        val oRx : Long = (sTx - cRx) + halfLoopTime
        serverTimeOffset = (oTx + oRx) shr 1 // average
        android.util.Log.i(TAG, "serverTimeOffset: $serverTimeOffset")
    }

    /**
     * Called on every loop pass but updates at most every 20 seconds. Minutes are rounded, so 90 s
     * shows 2 minutes and 60 s shows 1 minute. The text says Reconnecting while no socket is open.
     */
    private fun notifyRunning()
    {
        val now = Instant.now()
        val dSinceLast = Duration.between(lastNotifyTime, now).toMillis() / 1000F
        if (dSinceLast < 20.0f)
            return
        lastNotifyTime = now
        val dTime = (Duration.between(startDate, now).toMillis() / 60000.0F).roundToInt()
        val plural = if (dTime != 1) "s" else ""
        val status = if (myWebsocket != null) "Monitoring signals for $dTime minute$plural" else "Reconnecting for $dTime minute$plural"
        val notification = buildRunningNotification(status)

        val manager = ContextCompat.getSystemService(this, NotificationManager::class.java)
        if (manager != null)
            manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * The 20-second updates reuse NOTIFICATION_ID, and setOnlyAlertOnce keeps them from alerting
     * again.
     */
    private fun buildRunningNotification(status: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Gopher Monitor")
            .setContentText(status)
            .setSmallIcon(R.raw.gopher_icon)
            .setLargeIcon(android.graphics.BitmapFactory.decodeResource(resources, R.raw.gopher_icon))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * From Android Q on, the foreground service type is passed explicitly as data sync.
     */
    private fun startAsForeground(notification: Notification) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else
            startForeground(NOTIFICATION_ID, notification)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(insertMessage: InsertSignalSetup) {
        myWebsocket?.sendText("/insertSignal{}")
    }
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(newPanelSetup: NewPanelSetup) {
        myWebsocket?.sendText("/newPanelSetup{}")
    }
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(deleteMessage: DeleteSignalSetup) {
        val obj = org.json.JSONObject().apply { put("id", deleteMessage.id) }
        myWebsocket?.sendText("/deleteSignal$obj")
    }
    /**
     * Sends id, name and on_threshold with the bounds nested under indicator_bounds, using the
     * field names deserializePanelSetup reads.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(updateMessage: UpdateSignalSetup) {
        val signal = updateMessage.signal
        val signalObj = org.json.JSONObject().apply {
            put("id", signal.id)
            put("name", signal.name)
            put("on_threshold", signal.onThreshold)
        }
        val boundsObj = org.json.JSONObject().apply {
            put("left", signal.indicatorBounds.left)
            put("top", signal.indicatorBounds.top)
            put("width", signal.indicatorBounds.width)
            put("height", signal.indicatorBounds.height)
        }
        signalObj.put("indicator_bounds", boundsObj)
        myWebsocket?.sendText("/updateSignal$signalObj")
    }
    /**
     * ms_age is fixed at 250.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(newImage: RequestNewImage) {
        requestNewImage(newImage.imageType, 250)
    }
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(pushButton: RequestPushButton) {
        val ws = myWebsocket ?: return
        val obj = org.json.JSONObject().apply { put("name", pushButton.name) }
        ws.sendText("/pushButton$obj")
    }
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(requestNames: RequestButtonNames) {
        val ws = myWebsocket ?: return
        ws.sendText("/getButtonNames{}")
    }
}
