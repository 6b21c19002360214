/*
 * Gathers small helpers: a main-thread check, hex conversion for bytes, Longs and 16-digit
 * strings, SHA-256 checksums of streams, recursive enabling of view trees and a two-button dialog.
 * Two further functions pad views by the system bar insets. The hex helpers share one lowercase
 * digit table, so longToHexstr output parses back through hexstrToLong to the same value.
 */
package com.obdavan.gopherMonitor.utils

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DeanUtil {
    companion object {
        fun requireMainThread() {
            // Compares loopers, so any thread without the main looper fails the check, including
            // one that has its own looper.
            val isMainThread = (Looper.myLooper() == Looper.getMainLooper())
            if (!isMainThread) throw Exception("main thread required")
        }

        private val HEX_ARRAY = "0123456789abcdef".toCharArray()
        fun bytesToHex(bytes: ByteArray): String {
            val hexChars = CharArray(bytes.size * 2)
            for (j in bytes.indices) {
                // Masking with 0xFF undoes sign extension. Byte 0xAB becomes 171, whose high
                // nibble 10 gives 'a' and low nibble 11 gives 'b', so the output is always twice
                // the input length.
                val v = bytes[j].toInt() and 0xFF
                hexChars[j * 2] = HEX_ARRAY[v ushr 4]
                hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
            }
            return String(hexChars)
        }

        /* Converts a Long value to a 16-character hex String */
        fun longToHexstr(value: Long): String {
            var v = value
            val hexChars = CharArray(16)
            for (i in 0..15) {
                val oct = (v and 0xF).toInt()
                hexChars[15 - i] = HEX_ARRAY[oct]
                // ushr shifts in zeros, so negative values work: 255 gives "00000000000000ff" and
                // -1 gives sixteen 'f's.
                v = v ushr 4
            }
            return String(hexChars)
        }

        /* Converts a hex-encoded string into a Long value */
        /* @return null if string length is wrong/invalid or cannot be converted */
        fun hexstrToLong(s: String): Long? {
            var res = 0L
            // Exactly 16 digits are required, so the 64-bit result cannot overflow. Shorter
            // strings such as "ff" are rejected, not padded.
            if (s.length != 16) return null
            for (i in 0..15) {
                val oct: Long = charToHex(s[i]).toLong()
                if (oct == -1L) return null
                // This parses as (res shl 4) or oct, appending each digit as the low nibble;
                // "ffffffffffffffff" yields -1.
                res = res shl 4 or oct
            }
            return res
        }

        /**
         * Accepts digits and both letter cases. 'C' is 19 past '0' and before 'a' but 2 past 'A',
         * so it returns 12; any other character returns -1.
         */
        private fun charToHex(c: Char): Int {
            val num = c.toInt() - '0'.toInt()
            if (num in 0..9) return num
            val lower = c.toInt() - 'a'.toInt()
            if (lower in 0..5) return lower + 10
            val upper = c.toInt() - 'A'.toInt()
            if (upper in 0..5) return upper + 10
            return -1
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun generateChecksum(data: InputStream): Pair<String, Long> {
            // Generate SHA-256 checksum hash over the input stream data
            val digest = MessageDigest.getInstance("SHA-256")
            var length: Long = 0L
            val buffer = ByteArray(1024)
            while (true) {
                val read: Int = data.read(buffer, 0, 1024)
                // Reads in 1 KB chunks until read returns -1 at end of stream. The stream is left
                // open for the caller to close.
                if (read <= 0) break
                length += read
                digest.update(buffer, 0, read)
            }
            val hash = digest.digest()
            val s = bytesToHex(hash)
            // The first value is 64 lowercase hex characters and the second is the number of bytes
            // hashed.
            return Pair(s, length)
        }

        /* Recursively enables or disables a view and all of its children */
        fun setViewAndChildrenEnabled(view: View, enabled: Boolean) {
            view.isEnabled = enabled
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val child: View = view.getChildAt(i)
                    setViewAndChildrenEnabled(child, enabled)
                }
            }
        }

        fun showSimpleDialog(
            context: Context,
            question: String,
            positiveText: String,
            negativeText: String,
            listener: (Int) -> Unit
        ) {
            // One listener serves both buttons. which is DialogInterface.BUTTON_POSITIVE or
            // BUTTON_NEGATIVE, so the caller tells the buttons apart by that value.
            val clickListener = DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> listener(which) }
            val builder = AlertDialog.Builder(context)
            builder.setMessage(question).setNegativeButton(negativeText, clickListener)
                .setPositiveButton(positiveText, clickListener).show()
        }
    }
}

/**
 * Pads the view's top by the system bars' inset, on top of the padding its layout gives it.
 */
fun padTopWithSystemInset(view: View) {
    // The layout padding is read once, outside the listener, so repeated inset passes add the bar
    // height to the original value instead of stacking it.
    val top = view.paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(v.paddingLeft, top + bars.top, v.paddingRight, v.paddingBottom)
        insets
    }
    // Asks for an inset pass, so the padding applies even if insets were dispatched before the
    // listener was set.
    ViewCompat.requestApplyInsets(view)
}

/**
 * Pads the view's top and bottom by the system bars' insets, on top of its layout's padding.
 */
fun View.padVerticalWithSystemInsets() {
    // As in padTopWithSystemInset, both paddings are saved first so each inset pass starts from
    // the layout's values.
    val top = paddingTop
    val bottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(v.paddingLeft, top + bars.top, v.paddingRight, bottom + bars.bottom)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}
