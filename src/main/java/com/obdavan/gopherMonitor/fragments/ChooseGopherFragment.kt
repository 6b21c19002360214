/*
 * Runs a two-page dialog. First the server checks a username and password. Then the user picks a
 * company and one of its gophers, and OK asks the server for a new session on that gopher, which
 * is saved through PermissionsFragment. Both server calls go through callServer, which posts from
 * a worker thread and hands the parsed result back on the UI thread. The companies array from the
 * login is the shared state: the company spinner indexes it, and the gopher spinner indexes the
 * chosen company's gophers. Only a stored session sets myResult to RESULT_OK, which onDismiss
 * passes to the parent.
 */
package com.obdavan.gopherMonitor.fragments

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.obdavan.gopherMonitor.BuildConfig
import com.obdavan.gopherMonitor.GopherMonitorApplication
import com.obdavan.gopherMonitor.R

import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Logs a user in, then lets them pick one of their companies' gophers; OK asks the server for a
 * new session on that gopher and stores it as the gopher session.
 */
class ChooseGopherFragment : DialogFragment() {

    private lateinit var container: View
    private lateinit var myViewLogin: View
    private lateinit var myViewChooseGopher: View
    private lateinit var myEditTextUsername: EditText
    private lateinit var myEditTextPassword: EditText
    private lateinit var myTextViewLoginResult: TextView
    private lateinit var myButtonLogin: Button
    private lateinit var myButtonOK: Button
    private lateinit var mySpinnerCompany: Spinner
    private lateinit var mySpinnerGopher: Spinner
    /**
     * Company objects from the last successful login. Each has a name and a gophers array whose
     * entries carry username and id_gopher. The array stays empty until a login succeeds.
     */
    private var myCompanies = JSONArray()
    /**
     * Stays RESULT_CANCELED for every dismissal except the one that follows a stored session, so
     * Cancel and any other way of closing the dialog report cancelled.
     */
    private var myResult: Int = RESULT_CANCELED

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_choose_gopher, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.container = view

        myViewLogin = container.findViewById(R.id.viewLogin)
        myViewChooseGopher = container.findViewById(R.id.viewChooseGopher)
        myEditTextUsername = container.findViewById(R.id.editTextUsername)
        myEditTextPassword = container.findViewById(R.id.editTextPassword)
        myTextViewLoginResult = container.findViewById(R.id.textViewLoginResult)
        mySpinnerCompany = container.findViewById(R.id.spinnerCompany)
        mySpinnerGopher = container.findViewById(R.id.spinnerGopher)

        myButtonLogin = container.findViewById(R.id.buttonLogin)
        myButtonLogin.setOnClickListener { login() }
        myButtonOK = container.findViewById(R.id.buttonOK)
        myButtonOK.setOnClickListener { newSession() }
        container.findViewById<Button>(R.id.buttonCancelA).setOnClickListener { dismiss() }
        container.findViewById<Button>(R.id.buttonCancelB).setOnClickListener { dismiss() }

        // Changing the company rebuilds the gopher list, so gopher positions refer to the selected
        // company.
        mySpinnerCompany.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                showGophers(position)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }
        // Each new dialog opens on the login page.
        showLogin(true)
    }

    private fun showLogin(showIt: Boolean) {
        myViewLogin.visibility = if (showIt) View.VISIBLE else View.GONE
        myViewChooseGopher.visibility = if (showIt) View.GONE else View.VISIBLE
    }

    private fun login() {
        // Disabled until the reply arrives so a second tap can't start a parallel login; the
        // callback re-enables it whether the login succeeds or fails.
        myButtonLogin.isEnabled = false
        myTextViewLoginResult.text = "logging in..."
        val request = credentials()
        callServer("/api/loginGopherUser", request) { value, message ->
            myButtonLogin.isEnabled = true
            if (value == null) {
                myTextViewLoginResult.text = message
                return@callServer
            }
            myTextViewLoginResult.text = ""
            myCompanies = value.getJSONArray("companies")
            // Names keep the server's order, so a spinner position equals the array index; for
            // example, companies [A, B] list as A, B at positions 0 and 1.
            val names = (0 until myCompanies.length()).map { myCompanies.getJSONObject(it).getString("name") }
            mySpinnerCompany.adapter = ArrayAdapter(requireContext(), R.layout.spinner_item, names)
            // Filled here directly for company 0, so the gopher list and the OK button match
            // before the spinner reports its first selection.
            showGophers(0)
            showLogin(false)
        }
    }

    private fun gophersOf(companyIx: Int): JSONArray {
        // Out-of-range indexes give an empty array instead of a JSON exception. This covers -1
        // when the spinner has no selection, or index 2 when there are two companies. Callers then
        // see no gophers.
        if (companyIx < 0 || companyIx >= myCompanies.length()) return JSONArray()
        return myCompanies.getJSONObject(companyIx).getJSONArray("gophers")
    }

    private fun showGophers(companyIx: Int) {
        val gophers = gophersOf(companyIx)
        val names = (0 until gophers.length()).map { gophers.getJSONObject(it).getString("username") }
        mySpinnerGopher.adapter = ArrayAdapter(requireContext(), R.layout.spinner_item, names)
        // OK can be used only when the chosen company has at least one gopher.
        myButtonOK.isEnabled = names.isNotEmpty()
    }

    private fun newSession() {
        val gophers = gophersOf(mySpinnerCompany.selectedItemPosition)
        val gopherIx = mySpinnerGopher.selectedItemPosition
        // Does nothing unless a valid gopher is selected. The request carries the same credentials
        // as the login plus id_gopher.
        if (gopherIx < 0 || gopherIx >= gophers.length()) return
        val request = credentials()
        request.put("id_gopher", gophers.getJSONObject(gopherIx).getString("id_gopher"))
        myButtonOK.isEnabled = false
        callServer("/api/newGopherSession", request) { value, message ->
            myButtonOK.isEnabled = true
            if (value == null) {
                // Back to the login with the server's reason.
                myTextViewLoginResult.text = message
                showLogin(true)
                return@callServer
            }
            // Stores the id_gopher, username and id_session that the server returned, not the
            // spinner's values.
            PermissionsFragment.setGopherSessionPreferences(
                value.getString("id_gopher"), value.getString("username"), value.getString("id_session")
            )
            // Set before dismiss so that onDismiss reports success.
            myResult = RESULT_OK
            dismiss()
        }
    }

    /**
     * Rebuilt from the text fields on each call, so login and newSession both send the current
     * username and password along with the client name and version code.
     */
    private fun credentials(): JSONObject {
        val jsonParam = JSONObject()
        jsonParam.put("client", GopherMonitorApplication.CLIENT_NAME)
        jsonParam.put("version", BuildConfig.VERSION_CODE)
        jsonParam.put("username", myEditTextUsername.text.toString())
        jsonParam.put("password", myEditTextPassword.text.toString())
        return jsonParam
    }

    /**
     * POSTs jsonParam on a background thread; onResult gets the server's "value" object, or null
     * and the reason, on the UI thread. It is dropped if the fragment has gone.
     */
    private fun callServer(apiFunction: String, jsonParam: JSONObject, onResult: (JSONObject?, String) -> Unit) {
        // Network I/O is done on this worker thread rather than the main thread. value and message
        // are written only here and read once in the UI-thread post.
        val thread = Thread {
            var value: JSONObject? = null
            var message = ""
            try {
                val url = URL("${GopherMonitorApplication.getHttpServerUrl()}$apiFunction")
                with(url.openConnection() as HttpURLConnection) {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                    setRequestProperty("Accept", "application/json")
                    doOutput = true
                    doInput = true

                    DataOutputStream(outputStream).use { os ->
                        os.writeBytes(jsonParam.toString())
                        os.flush()
                    }

                    // A 2xx reply must be a JSON object with a success flag: true makes its value
                    // object the result, false makes its message the reason. Any other status
                    // leaves value null with a message that names apiFunction and the HTTP reason.
                    if (responseCode in 200..<300) {
                        InputStreamReader(inputStream).use { isr ->
                            val jsonResult = JSONObject(isr.readText())
                            if (jsonResult.getBoolean("success")) {
                                value = jsonResult.getJSONObject("value")
                            } else {
                                message = jsonResult.getString("message")
                            }
                        }
                    } else {
                        message = "$apiFunction: server responded with $responseMessage"
                    }
                    disconnect()
                }
            } catch (e: Exception) {
                // Any exception, including a malformed body or a missing field, leaves value null
                // with a message of the form "<apiFunction>: exception thrown: " followed by the
                // exception text.
                message = "$apiFunction: exception thrown: $e"
            }
            // isAdded is checked when the post runs, not when the thread ends, because the
            // fragment can be removed in between.
            activity?.runOnUiThread {
                if (isAdded) onResult(value, message)
            }
        }
        thread.start()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on each dismissal, so the parent receives a result under CHOOSE_GOPHER for every
        // way the dialog closes.
        parentFragmentManager.setFragmentResult(FragmentResultKeys.CHOOSE_GOPHER, FragmentResultKeys.bundle(myResult))
    }

    companion object {
        const val TAG = "GopherMonitor-ChooseGopher"
    }
}
