/*
 * Acts as an uncaught exception handler that records a crash's stack trace, optionally saves it to
 * a file under localPath and posts it as JSON to the server's /api/notifyCrash endpoint. It then
 * hands the crash to whatever default handler existed when it was constructed. The upload runs on
 * a thread started by sendToServer, which is public so other code can report a Throwable without
 * crashing. uncaughtException joins that thread before passing the crash on. Network and parsing
 * errors are only logged.
 */
package com.obdavan.gopherMonitor.utils

import android.util.Log

import com.obdavan.gopherMonitor.BuildConfig
import com.obdavan.gopherMonitor.GopherMonitorApplication
import com.obdavan.gopherMonitor.fragments.PermissionsFragment

import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

import org.json.JSONObject

class CrashReporter(private val localPath: String?) : Thread.UncaughtExceptionHandler {

    /**
     * Captured in init at construction time. It may be null when no default handler was set, and
     * then the crash is not passed on.
     */
    private val defaultUEH: Thread.UncaughtExceptionHandler?

    override fun uncaughtException(t: Thread?, e: Throwable) {
        val timestamp = Instant.now().toString().trim()
        val result = StringWriter()
        val printWriter = PrintWriter(result)
        e.printStackTrace(printWriter)
        val stacktrace = result.toString()
        printWriter.close()
        // The ISO-8601 instant string names the file, so each crash gets its own file unless two
        // happen in the same instant.
        val filename = "$timestamp.stacktrace"

        // Write stacktrace to local file; this is non-essential, used mainly for debugging
        if (localPath != null) {
            writeToFile(stacktrace, filename)
        }

        // Send stacktrace to the server over HTTP; the default handler ends the process, so the
        // report is waited for, at most 10 s
        sendToServer(e).join(10_000)

        defaultUEH?.uncaughtException(t, e)
    }

    /**
     * Any I/O error, such as a missing directory, is printed and ignored, so the crash still goes
     * on to the server and the default handler.
     */
    private fun writeToFile(currentStacktrace: String, filename: String) {
        try {
            val bos = BufferedWriter(FileWriter("$localPath/$filename"))
            bos.write(currentStacktrace)
            bos.flush()
            bos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        fun sendToServer(e: Throwable): Thread {
            // The stack trace is rendered on the calling thread, so the upload thread only needs
            // the finished string.
            val result = StringWriter()
            val printWriter = PrintWriter(result)
            e.printStackTrace(printWriter)
            val stacktrace = result.toString()
            printWriter.close()

            val thread = Thread(Runnable thread@{
                val apiFunction = "/api/notifyCrash"
                try {
                    // Set up the URL and HTTP connection object
                    val url = URL("${GopherMonitorApplication.getHttpServerUrl()}$apiFunction")
                    val conn: HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                        setRequestProperty("Accept", "application/json")
                        doOutput = true
                        doInput = true
                    }

                    // Build a JSON object to hold the exception details
                    val jsonParam = JSONObject()
                    with(jsonParam) {
                        put("client", GopherMonitorApplication.CLIENT_NAME)
                        put("version", BuildConfig.VERSION_CODE)
                        // The gopher id, session id and username are read from the stored session
                        // preferences when the report is built. ts_uncaught is likewise the send
                        // time, not the time of the crash.
                        with(PermissionsFragment.getGopherSessionPreferences()) {
                            put("id_gopher", idGopher)
                            put("id_session", sessionId)
                            put("username_gopher", username)
                        }
                        put("ts_uncaught", Instant.now().toString().trim())
                        put("stack_trace", stacktrace)
                    }

                    // Send the HTTP request and "Intent" JSON object
                    val os = DataOutputStream(conn.outputStream)
                    os.writeBytes(jsonParam.toString())
                    os.flush()
                    os.close()

                    // Read the HTTP response and close the connection
                    val rCode: Int = conn.responseCode
                    val rMessage: String = conn.responseMessage
                    // Any 2xx status is read as a JSON body that must carry a boolean "success",
                    // and a false value logs the server's "message". Other statuses log only the
                    // HTTP reason phrase.
                    if (rCode in 200..299) {
                        // Server responded with "success" HTTP code; read the data msg returned
                        val response = InputStreamReader(conn.inputStream)
                        val responseStr = response.readText()
                        response.close()

                        // Parse the jSON object returned by the server
                        val jsonResult = JSONObject(responseStr)
                        val isSuccess = jsonResult.getBoolean("success")

                        // Check if the request was processed successfully
                        if (!isSuccess) {
                            val message: String = jsonResult.getString("message")
                            val msg = "$apiFunction: server responded with $message"
                            Log.e(TAG, msg)
                        }
                    } else {
                        val msg = "$apiFunction: server responded with $rMessage"
                        Log.e(TAG, msg)
                    }
                    conn.disconnect()
                } catch (e: Throwable) {
                    val msg = "$apiFunction: exception thrown: $e"
                    Log.e(TAG, msg)
                }
            })
            thread.start()
            // The started thread is returned so callers can join it, as uncaughtException does.
            return thread
        }

        const val TAG = "GopherMonitor-CrashReporter"
    }

    init {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler()
    }
}
