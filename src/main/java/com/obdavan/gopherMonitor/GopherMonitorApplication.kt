/*
 * Holds app-wide helpers: a static application context captured in onCreate, string preferences in
 * one private SharedPreferences file, and server HTTPS and WebSocket URLs built from a stored
 * domain name. It also styles button backgrounds. The constructor installs the default EventBus
 * with the generated index, and onCreate installs a CrashReporter as the default
 * uncaught-exception handler. Companion methods that use context work only after onCreate has run.
 */
package com.obdavan.gopherMonitor

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.Button
import com.obdavan.gopherMonitor.utils.CrashReporter
import org.greenrobot.eventbus.EventBus

class GopherMonitorApplication : Application() {

    companion object {
        const val CLIENT_NAME = "gopherMonitor"
        const val KEY_ID_SESSION = "id_session"
        const val KEY_ID_GOPHER = "id_gopher"
        const val KEY_GOPHER_USERNAME = "username"
        private const val DEFAULT_DOMAIN_NAME_OLD = "old-server.example" // without ports
        private const val DEFAULT_DOMAIN_NAME = "server.example" // without ports
        private const val DOMAIN_NAME_KEY = "domain_name_key"
        private const val WS_PREFIX = "wss://"
        private const val HTTP_PREFIX = "https://"
        private const val PREFS_NAME = "gmpref"

        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        @SuppressLint("StaticFieldLeak")
        private lateinit var context: Context
        fun getAppContext() : Context {
            return context
        }

        fun getPreferences(): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        /**
         * commit writes synchronously, so the value is stored when this returns.
         */
        fun setPreference(key : String, value : String) {
            val settings = getPreferences()
            val editor = settings.edit()
            editor.putString(key, value)
            editor.commit()
        }

        /**
         * Returns default when the key is absent.
         */
        fun getPreference(key : String, default :String) : String {
            return getPreferences().getString(key, default) as String
        }

        fun setPreferences(pairs: Map<String, String>) {
            val settings = getPreferences()
            val editor = settings.edit()
            for (kvp in pairs) {
                editor.putString(kvp.key, kvp.value)
            }
            editor.commit()
        }

        /**
         * Fills pairs in place: each key's current value serves as the default and is replaced by
         * the stored value when there is one. Keys are copied first so the map is not written
         * while being iterated.
         */
        fun getPreferences(pairs: MutableMap<String, String?>) {
            val tmp = ArrayList<String>()
            for (kvp in pairs)
                tmp.add(kvp.key)
            val settings = getPreferences()
            for (k in tmp) {
                pairs[k] = settings.getString(k, pairs[k]) }
        }

        fun clearPreferences(keys: Iterable<String>) {
            val settings = getPreferences()
            val editor = settings.edit()
            for (k in keys) {
                editor.remove(k) }
            editor.commit()
        }

        /**
         * When no name is stored, the current default is returned without being saved.
         */
        private fun getDomainName(): String {
            var res = getPreference(DOMAIN_NAME_KEY, DEFAULT_DOMAIN_NAME)
            // if the old domain name was saved, replace it with the new one.
            if ( res == DEFAULT_DOMAIN_NAME_OLD ) {
                res = DEFAULT_DOMAIN_NAME
                setPreference(DOMAIN_NAME_KEY, res)
            }
            return res
        }

        fun getHttpServerUrl(): String {
            return HTTP_PREFIX + getDomainName()
        }
        fun getWebSocketServerUrl(): String {
            return WS_PREFIX + getDomainName()
        }

        /**
         * The new name is saved in a separate commit after the clear, so it survives. Session and
         * gopher ids stored under the keys above are lost.
         */
        fun setServerDomainName(url: String) {
            // clears all saved preferences (sessions etc.) before saving the new domain name.
            val settings = getPreferences()
            val editor = settings.edit()
            editor.clear()
            editor.commit()
            setPreference(DOMAIN_NAME_KEY, url)
        }

        fun getServerDomainName(): String {
            return getDomainName()
        }

        /**
         * Requires the button to have a background, which is kept as the top layer over a colored
         * rounded rectangle in each state. A StateListDrawable uses the first matching state, so a
         * disabled button shows the translucent layer even while pressed.
         */
        fun improveBackground(button: Button) {
            // translucent when disabled, dark orange when pressed, orange otherwise.
            val image = button.background!!
            val x = StateListDrawable()
            x.addState(intArrayOf(-android.R.attr.state_enabled), createLayer(0x10FFFFFF, image))
            x.addState(intArrayOf(android.R.attr.state_pressed), createLayer(0xFFDF7900.toInt(), image))
            x.addState(intArrayOf(), createLayer(0xFFFF9900.toInt(), image))
            button.background = x
        }


        /**
         * The corner radius is 4 dp converted to pixels, e.g. 8 px at density 2.0.
         */
        fun createLayer(color: Int, image: Drawable): LayerDrawable {
            val rect = GradientDrawable()
            rect.shape = GradientDrawable.RECTANGLE
            val scale = context.resources.displayMetrics.density
            rect.cornerRadius = 4f * scale
            rect.setColor(color)
            val layers = arrayOf(rect, image)
            return LayerDrawable(layers)
        }
    }

    /**
     * Runs during construction, before onCreate, so the default bus has the index before anything
     * calls EventBus.getDefault(). installDefaultEventBus throws if a default bus already exists.
     */
    init {
        val builder = EventBus.builder()
        builder.addIndex(MyEventBusIndex())
        builder.installDefaultEventBus()
    }

    override fun onCreate() {
	super.onCreate();
        context = getApplicationContext(); // for the shared preferences.

        // A CrashReporter is installed only when the current default handler is not one already,
        // so it is not stacked twice.
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        var needNewHandler = true
        if (oldHandler is CrashReporter) {
            needNewHandler = false
        }
        if (needNewHandler) {
            val handler = CrashReporter(null)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
     }
}
