/*
 * Stand-in for the Gopher server, which relays between the app and the camera devices
 * ("gophers") that watch alarm panels. Written from the app's own calls; it is not the real server.
 * One port serves HTTPS (/api/..., the update file) and WSS (/ws/) with a self-signed certificate.
 * It keeps state (users, companies, gophers, sessions, each gopher's panel setup and signal levels,
 * button names, an offered update) and computes every answer from it.
 */
package stubs

import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.io.Content
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen
import org.eclipse.jetty.websocket.api.annotations.WebSocket
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.Deflater

class GopherServer(private val keyStore: String, private val keyStorePassword: String = "gopher") {

    class Signal(val id: Int, var name: String, var onThreshold: Double,
                 var left: Double, var top: Double, var width: Double, var height: Double) {
        var level = 0.0
        // On above the threshold, as the app colours live values.
        val isOn get() = level > onThreshold
    }

    class Gopher(val id: String, val username: String) {
        var version = 1
        val signals = mutableListOf<Signal>()
        val buttonNames = mutableListOf<String>()
        val pushed = mutableListOf<String>()
        var diopter = 2.0
        var imageRequests = 0
        val images = LinkedHashMap<Long, ByteArray>()
    }

    class User(val password: String, val companies: Map<String, List<Gopher>>)

    /** The checksum is taken when the update is offered, as a server registers an upload. */
    private class Update(val versionCode: Int, val filename: String, val bytes: ByteArray) {
        val sha256 = sha256(bytes)
    }

    val gophers = LinkedHashMap<String, Gopher>()
    val users = LinkedHashMap<String, User>()
    /** id_session -> id_gopher */
    val sessions = LinkedHashMap<String, String>()
    val crashReports = mutableListOf<JSONObject>()
    private var update = Update(70, "", ByteArray(0))
    private val clients = mutableListOf<Client>()
    private val server = Server()
    private var lastImageTs = 0L
    @Volatile private var running = false
    val port get() = (server.connectors[0] as ServerConnector).localPort

    init {
        val gopher = Gopher("gopher-1", "lobby-panel")
        val names = listOf("Alarm", "Trouble", "Supervisory", "AC Power", "Ground Fault")
        for ((ix, name) in names.withIndex()) {
            gopher.signals.add(Signal(ix + 1, name, 0.5, 0.1 + 0.16 * ix, 0.3, 0.06, 0.06))
        }
        gopher.signals[3].level = 0.9 // AC Power lit, as on a healthy panel
        gopher.buttonNames.addAll(listOf("Silence", "Reset", "Drill"))
        gophers[gopher.id] = gopher
        val spare = Gopher("gopher-2", "garage-panel")
        gophers[spare.id] = spare
        users["demo"] = User("demo-password", mapOf("Demo Company" to listOf(gopher, spare)))
        sessions[newSessionId()] = gopher.id
    }

    private fun newSessionId() = UUID.randomUUID().toString().replace("-", "")

    /** The QR payload of a valid session, as the app scans it. */
    @Synchronized
    fun qrPayload(): String {
        val (idSession, idGopher) = sessions.entries.first().toPair()
        return JSONObject().put("g", idGopher).put("n", gophers[idGopher]!!.username).put("s", idSession).toString()
    }

    fun start(port: Int): GopherServer {
        val ssl = SslContextFactory.Server()
        ssl.keyStorePath = keyStore
        ssl.setKeyStorePassword(keyStorePassword)
        ssl.keyStoreType = "PKCS12"
        val config = HttpConfiguration()
        config.addCustomizer(SecureRequestCustomizer().apply { isSniHostCheck = false })
        val connector = ServerConnector(server, SslConnectionFactory(ssl, "http/1.1"), HttpConnectionFactory(config))
        connector.host = "localhost"
        connector.port = port
        server.addConnector(connector)
        val ws = WebSocketUpgradeHandler.from(server) { container ->
            container.addMapping("/ws/") { request, response, callback ->
                val query = parseQuery(request.httpURI.query)
                val idSession = query["id_session"] ?: ""
                val gopher = synchronized(this) {
                    gophers[sessions[idSession]]?.takeIf { sessions[idSession] == query["id_gopher"] }
                }
                if (gopher == null) {
                    // An unknown session is refused before the upgrade.
                    Response.writeError(request, response, callback, 403, "invalid gopher session")
                    null
                } else Client(gopher, idSession)
            }
        }
        ws.handler = object : Handler.Abstract() {
            override fun handle(request: Request, response: Response, callback: Callback): Boolean {
                handleHttp(request, response, callback)
                return true
            }
        }
        server.handler = ws
        server.start()
        running = true
        Thread({ tick() }, "GopherServerTick").apply { isDaemon = true; start() }
        return this
    }

    fun stop() {
        running = false
        server.stop()
    }

    // ---- driving the panel -------------------------------------------------------------------

    /** Sets a signal's level; a crossing of its threshold is sent as /signalChange. */
    @Synchronized
    fun setLevel(idGopher: String, id: Int, level: Double) {
        val gopher = gophers[idGopher] ?: throw IllegalArgumentException("no gopher $idGopher")
        val signal = gopher.signals.firstOrNull { it.id == id } ?: throw IllegalArgumentException("no signal $id")
        val wasOn = signal.isOn
        signal.level = level
        if (signal.isOn != wasOn) {
            for (client in clientsOf(gopher, "signal_change")) client.send("/signalChange" + signalChange(gopher, signal))
        }
    }

    /** Offers a newer app version; its file is served at /<filename>. */
    @Synchronized
    fun offerUpdate(versionCode: Int, filename: String = "gopherMonitor-$versionCode.apk") {
        val bytes = ByteArray(100_000) { (it * 31 + versionCode).toByte() }
        update = Update(versionCode, filename, bytes)
    }

    /** The offered file as served. */
    val updateBytes get() = update.bytes

    /** Ends a session: it is refused from now on, and a connection using it gets an error. */
    @Synchronized
    fun endSession(idSession: String) {
        sessions.remove(idSession)
        for (client in clients.filter { it.idSession == idSession }) {
            client.send("/error" + JSONObject().put("message", "invalid gopher session id"))
        }
    }

    /** Closes every WebSocket connection, as a restarting server would. */
    @Synchronized
    fun dropConnections() {
        for (client in clients.toList()) client.close()
    }

    /** Open WebSocket connections of a gopher, with their subscriptions. */
    @Synchronized
    fun subscriptionsOf(idGopher: String): List<Set<String>> = clientsOf(gophers[idGopher]!!).map { it.subscriptions.toSet() }

    /** How far the server's clock is ahead of this machine's, in nanoseconds. */
    @Volatile var clockAheadNanos = 0L

    @Synchronized
    fun setButtonNames(idGopher: String, names: List<String>) {
        gophers[idGopher]!!.buttonNames.apply { clear(); addAll(names) }
    }

    @Synchronized
    fun panelSetup(idGopher: String): JSONObject = panelSetupJson(gophers[idGopher]!!)

    // ---- HTTPS -------------------------------------------------------------------------------

    private fun handleHttp(request: Request, response: Response, callback: Callback) {
        val path = request.httpURI.path
        if (request.method == "GET" && path.length > 1) {
            val bytes = synchronized(this) { update.bytes.takeIf { update.filename == path.substring(1) } }
            if (bytes == null) {
                Response.writeError(request, response, callback, 404, "not found")
                return
            }
            response.headers.put(HttpHeader.CONTENT_TYPE, "application/vnd.android.package-archive")
            response.headers.put(HttpHeader.CONTENT_LENGTH, bytes.size.toLong())
            response.write(true, ByteBuffer.wrap(bytes), callback)
            return
        }
        val body = try { JSONObject(Content.Source.asString(request)) } catch (e: Exception) { JSONObject() }
        val answer = synchronized(this) { api(path, body) }
        if (answer == null) {
            Response.writeError(request, response, callback, 404, "not found")
            return
        }
        response.headers.put(HttpHeader.CONTENT_TYPE, "application/json")
        Content.Sink.write(response, true, answer.toString(), callback)
    }

    private fun ok(value: Any) = JSONObject().put("success", true).put("value", value).put("message", "")
    private fun fail(message: String) = JSONObject().put("success", false).put("value", JSONObject.NULL).put("message", message)

    private fun api(path: String, body: JSONObject): JSONObject? = when (path) {
        "/api/getGopherAppVersion" -> ok(JSONObject()
            .put("version_code", update.versionCode)
            .put("filename", update.filename)
            .put("file_length", update.bytes.size.toLong())
            .put("sha256sum", update.sha256))
        "/api/getGopherSession" -> {
            val idSession = body.optString("id_session")
            if (sessions[idSession] != null && sessions[idSession] == body.optString("id_gopher")) ok(idSession)
            else fail("invalid gopher session id")
        }
        "/api/notifyCrash" -> {
            crashReports.add(body)
            println("crash report: ${body.optString("stack_trace").lineSequence().firstOrNull()}")
            ok(crashReports.size)
        }
        "/api/loginGopherUser" -> {
            val user = users[body.optString("username")]
            if (user == null || user.password != body.optString("password")) fail("wrong username or password")
            else {
                val companies = JSONArray()
                for ((name, list) in user.companies) {
                    val gopherArray = JSONArray()
                    for (g in list) gopherArray.put(JSONObject().put("id_gopher", g.id).put("username", g.username))
                    companies.put(JSONObject().put("name", name).put("gophers", gopherArray))
                }
                ok(JSONObject().put("companies", companies))
            }
        }
        "/api/newGopherSession" -> {
            val user = users[body.optString("username")]
            val gopher = user?.companies?.values?.flatten()?.firstOrNull { it.id == body.optString("id_gopher") }
            if (user == null || user.password != body.optString("password")) fail("wrong username or password")
            else if (gopher == null) fail("no such gopher")
            else {
                val idSession = newSessionId()
                sessions[idSession] = gopher.id
                ok(JSONObject().put("id_gopher", gopher.id).put("username", gopher.username).put("id_session", idSession))
            }
        }
        else -> null
    }

    // ---- WebSocket ---------------------------------------------------------------------------

    @WebSocket
    inner class Client(val gopher: Gopher, val idSession: String) {
        private var session: Session? = null
        val subscriptions = mutableSetOf<String>()
        var videoFrame = 0

        @OnWebSocketOpen
        fun onOpen(session: Session) {
            this.session = session
            synchronized(this@GopherServer) { clients.add(this) }
        }

        @OnWebSocketClose
        fun onClose(status: Int, reason: String?) {
            synchronized(this@GopherServer) { clients.remove(this) }
        }

        @OnWebSocketMessage
        fun onText(text: String) {
            val brace = text.indexOf('{')
            if (!text.startsWith("/") || brace < 0) return
            val obj = JSONObject(text.substring(brace))
            synchronized(this@GopherServer) { message(this, text.substring(0, brace), obj) }
        }

        fun close() {
            session?.close()
        }

        fun send(text: String) {
            val s = session ?: return
            synchronized(this) {
                val done = org.eclipse.jetty.websocket.api.Callback.Completable()
                s.sendText(text, done)
                runCatching { done.get() }
            }
        }

        fun send(binary: ByteArray) {
            val s = session ?: return
            synchronized(this) {
                val done = org.eclipse.jetty.websocket.api.Callback.Completable()
                s.sendBinary(ByteBuffer.wrap(binary), done)
                runCatching { done.get() }
            }
        }
    }

    private fun clientsOf(gopher: Gopher, subscription: String? = null) =
        clients.filter { it.gopher == gopher && (subscription == null || subscription in it.subscriptions) }

    private fun message(client: Client, name: String, obj: JSONObject) {
        val gopher = client.gopher
        when (name) {
            "/getPanelSetup" -> client.send("/panelSetup" + panelSetupJson(gopher))
            "/subscribe" -> {
                val enables = obj.optJSONObject("enables") ?: JSONObject()
                for (key in enables.keys()) {
                    val on = enables.getBoolean(key)
                    val added = if (on) client.subscriptions.add(key) else client.subscriptions.remove(key)
                    if (!added) continue
                    if (key == "signal_change" && on) {
                        // A new subscriber gets each signal's present state.
                        for (signal in gopher.signals) client.send("/signalChange" + signalChange(gopher, signal))
                    }
                    if (key == "video") {
                        if (on) {
                            client.videoFrame = 0
                            client.send(ivfHeader())
                        } else client.send("/videoStopping{}")
                    }
                }
            }
            "/now" -> {
                val received = epochNanos() + clockAheadNanos
                val times = obj.getJSONArray("times")
                val ix = obj.getInt("ix_this_send")
                val size = times.length()
                times.put((ix + 1) % size, received)
                times.put((ix + 2) % size, epochNanos() + clockAheadNanos)
                client.send("/now" + JSONObject().put("times", times).put("ix_this_send", (ix + 2) % size))
            }
            "/requestNewImage" -> {
                gopher.imageRequests++
                val type = obj.optString("type_image", "Analysis")
                val nowTs = imageTimestamp()
                val requestTs = nowTs - 1000L * obj.optInt("ms_age", 0)
                var ts = gopher.images.keys.lastOrNull()
                if (ts == null || ts < requestTs) {
                    ts = nowTs
                    gopher.images[ts] = renderPanel(gopher)
                    while (gopher.images.size > 4) gopher.images.remove(gopher.images.keys.first())
                }
                val current = JSONObject().put("len_image", gopher.images[ts]!!.size)
                    .put("ts_image", hex(ts)).put("type_image", type)
                client.send("/requestNewImageResponse" + JSONObject().put("ts_image_request", hex(requestTs)).put("current", current))
            }
            "/getImagePiece" -> {
                val ts = obj.getString("ts_image").toULong(16).toLong()
                val image = gopher.images[ts] ?: return
                val piece = obj.getInt("piece")
                val pieceSize = obj.optInt("piece_size", 32768)
                val from = piece * pieceSize
                if (from < 0 || from >= image.size) return
                val data = image.copyOfRange(from, minOf(image.size, from + pieceSize))
                val bb = ByteBuffer.allocate(16 + data.size).order(ByteOrder.LITTLE_ENDIAN)
                bb.putInt(1).putLong(ts).putInt(piece).put(data)
                client.send(bb.array())
            }
            "/autoFocus" -> {
                gopher.diopter = 3.5
                sendFocus(gopher, true)
                sendFocus(gopher, false)
            }
            "/setFocus" -> {
                gopher.diopter = obj.getDouble("diopter").coerceIn(0.0, CLOSEST_DIOPTER)
                sendFocus(gopher, false)
            }
            "/insertSignal" -> {
                val id = (gopher.signals.maxOfOrNull { it.id } ?: 0) + 1
                gopher.signals.add(Signal(id, "Signal $id", 0.5, 0.0, 0.0, 0.02, 0.02))
                panelSetupChanged(gopher)
                client.send("/insertedSignal" + JSONObject().put("id", id))
            }
            "/newPanelSetup" -> {
                gopher.signals.clear()
                panelSetupChanged(gopher)
            }
            "/deleteSignal" -> {
                if (gopher.signals.removeIf { it.id == obj.getInt("id") }) panelSetupChanged(gopher)
            }
            "/updateSignal" -> {
                val signal = gopher.signals.firstOrNull { it.id == obj.getInt("id") } ?: return
                signal.name = obj.getString("name")
                signal.onThreshold = obj.getDouble("on_threshold")
                val b = obj.getJSONObject("indicator_bounds")
                signal.left = b.getDouble("left"); signal.top = b.getDouble("top")
                signal.width = b.getDouble("width"); signal.height = b.getDouble("height")
                panelSetupChanged(gopher)
            }
            "/pushButton" -> {
                val button = obj.getString("name")
                if (button in gopher.buttonNames) {
                    gopher.pushed.add(button)
                    println("button pushed on ${gopher.id}: $button")
                } else client.send("/error" + JSONObject().put("message", "no button $button"))
            }
            "/getButtonNames" -> client.send("/buttonNames" + JSONObject().put("names", JSONArray(gopher.buttonNames)))
        }
    }

    /** Each edit raises the version and resends the setup to every connection of the gopher. */
    private fun panelSetupChanged(gopher: Gopher) {
        gopher.version++
        for (client in clientsOf(gopher)) client.send("/panelSetup" + panelSetupJson(gopher))
    }

    private fun panelSetupJson(gopher: Gopher): JSONObject {
        val signals = JSONArray()
        for (s in gopher.signals) {
            val bounds = JSONObject().put("left", s.left).put("top", s.top).put("width", s.width).put("height", s.height)
            signals.put(JSONObject().put("id", s.id).put("name", s.name).put("on_threshold", s.onThreshold)
                .put("indicator_bounds", bounds))
        }
        return JSONObject().put("ver_panel_setup", gopher.version).put("signals", signals)
    }

    /** The server's time of a measurement: UTC, with no zone. */
    private fun dtMeasure(): String = LocalDateTime.now(ZoneOffset.UTC).plusNanos(clockAheadNanos).format(DT_FORMAT)

    private fun signalChange(gopher: Gopher, signal: Signal) = JSONObject()
        .put("dt_measure", dtMeasure()).put("ver_panel_setup", gopher.version)
        .put("id", signal.id).put("on", signal.isOn)

    private fun sendFocus(gopher: Gopher, auto: Boolean) {
        val obj = JSONObject().put("diopter", gopher.diopter).put("closest", CLOSEST_DIOPTER).put("auto", auto)
        for (client in clientsOf(gopher)) client.send("/focusChanged$obj")
    }

    /** Measurements every 500 ms and video frames every 100 ms to their subscribers. */
    private fun tick() {
        var count = 0
        while (running) {
            // Once main returns, Maven interrupts the sleep: the loop just ends.
            try { Thread.sleep(100) } catch (e: InterruptedException) { return }
            synchronized(this) {
                for (client in clients.toList()) {
                    val gopher = client.gopher
                    if ("measurement" in client.subscriptions && count % 5 == 0) {
                        val values = JSONObject()
                        for (s in gopher.signals) values.put(s.id.toString(), s.level)
                        client.send("/measurement" + JSONObject().put("dt_measure", dtMeasure())
                            .put("ver_panel_setup", gopher.version).put("measurements", values))
                    }
                    if ("video" in client.subscriptions) client.send(ivfFrame(client.videoFrame++))
                }
            }
            count++
        }
    }

    private fun ivfHeader(): ByteArray {
        val bb = ByteBuffer.allocate(4 + 32).order(ByteOrder.LITTLE_ENDIAN)
        bb.putInt(2).put("DKIF".toByteArray()).putShort(0).putShort(32).put("VP80".toByteArray())
        bb.putShort(IMAGE_WIDTH.toShort()).putShort(IMAGE_HEIGHT.toShort()).putInt(10).putInt(1).putInt(0).putInt(0)
        return bb.array()
    }

    /** A frame's bytes are a counter pattern: the stand-in encodes no real VP8. */
    private fun ivfFrame(n: Int): ByteArray {
        val payload = ByteArray(64) { (n + it).toByte() }
        // Code 3, the frame's number, then the IVF frame header and the frame.
        val bb = ByteBuffer.allocate(8 + 12 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        bb.putInt(3).putInt(n).putInt(payload.size).putLong(n * 100_000L).put(payload)
        return bb.array()
    }

    /** The panel as the camera sees it: each signal's outline area lit in yellow when on. */
    private fun renderPanel(gopher: Gopher): ByteArray {
        val w = IMAGE_WIDTH
        val h = IMAGE_HEIGHT
        // A dark panel with the camera's noise, which makes the image several 32 KiB pieces long.
        var noise = 12345
        val rgb = ByteArray(w * h * 3) { noise = noise * 1103515245 + 12345; (0x28 + (noise ushr 28)).toByte() }
        for (s in gopher.signals) {
            // Bounds are fractions of the longer image side, left and top the area's centre.
            val x0 = ((s.left - s.width / 2) * w).toInt().coerceIn(0, w); val x1 = ((s.left + s.width / 2) * w).toInt().coerceIn(0, w)
            val y0 = ((s.top - s.height / 2) * w).toInt().coerceIn(0, h); val y1 = ((s.top + s.height / 2) * w).toInt().coerceIn(0, h)
            val color = if (s.isOn) byteArrayOf(0xFF.toByte(), 0xE0.toByte(), 0x40) else byteArrayOf(0x50, 0x50, 0x50)
            for (y in y0 until y1) for (x in x0 until x1) System.arraycopy(color, 0, rgb, (y * w + x) * 3, 3)
        }
        return png(w, h, rgb)
    }

    companion object {
        const val IMAGE_WIDTH = 320
        const val IMAGE_HEIGHT = 240
        const val CLOSEST_DIOPTER = 10.0
        private val DT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

        fun epochNanos(): Long { val now = Instant.now(); return now.epochSecond * 1_000_000_000L + now.nano }
        fun hex(value: Long) = String.format("%016x", value)
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun parseQuery(query: String?): Map<String, String> = (query ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        fun png(w: Int, h: Int, rgb: ByteArray): ByteArray {
            val raw = ByteArrayOutputStream()
            for (y in 0 until h) { raw.write(0); raw.write(rgb, y * w * 3, w * 3) }
            val deflater = Deflater(); deflater.setInput(raw.toByteArray()); deflater.finish()
            val compressed = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (!deflater.finished()) compressed.write(buf, 0, deflater.deflate(buf))
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, data: ByteArray) {
                out.write(ByteBuffer.allocate(4).putInt(data.size).array())
                val td = type.toByteArray() + data
                out.write(td)
                out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
            }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
            chunk("IDAT", compressed.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }

    private fun imageTimestamp(): Long {
        // Microseconds since the epoch, strictly rising.
        lastImageTs = maxOf(lastImageTs + 1, Instant.now().toEpochMilli() * 1000L)
        return lastImageTs
    }
}

/** Starts the stand-in on -Dport (default 8443); then reads admin lines (see README) from stdin. */
fun main() {
    val keyStore = System.getProperty("stub.keystore", "target/stub.p12")
    val stub = GopherServer(keyStore).start(System.getProperty("port", "8443").toInt())
    println("Gopher server stand-in on https://localhost:${stub.port} (domain setting: localhost:${stub.port})")
    println("user: demo  password: demo-password")
    println("QR payload: ${stub.qrPayload()}")
    println("commands: level <gopher> <signal id> <level> | update <version code> | end <id_session> | buttons <gopher> <name,..> | quit")
    while (true) {
        val words = (readLine() ?: break).trim().split(Regex("\\s+"))
        try {
            when (words[0]) {
                "level" -> stub.setLevel(words[1], words[2].toInt(), words[3].toDouble())
                "update" -> stub.offerUpdate(words[1].toInt())
                "end" -> stub.endSession(words[1])
                "buttons" -> stub.setButtonNames(words[1], words[2].split(','))
                "quit" -> break
                "" -> continue
                else -> { println("unknown command"); continue }
            }
            println("ok")
        } catch (e: Exception) {
            println("error: $e")
        }
    }
    stub.stop()
}
