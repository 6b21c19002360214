/*
 * Shows a full-screen dialog where the user edits the server domain name, prefilled from
 * GopherMonitorApplication and saved back there only when OK is pressed. The buttons and a
 * back-press or outside-touch cancel each set myResult to RESULT_OK or RESULT_CANCELED, and the
 * buttons then dismiss the dialog. onPause posts that outcome to the parent fragment manager under
 * the SET_DOMAIN_NAME key, so listeners get it whenever the dialog leaves the foreground.
 */
package com.obdavan.gopherMonitor.fragments

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.obdavan.gopherMonitor.GopherMonitorApplication
import com.obdavan.gopherMonitor.R

class SetDomainNameFragment : DialogFragment() {

    private lateinit var container: View
    private lateinit var myButtonOK: Button
    private lateinit var myButtonCancel: Button
    private lateinit var myEditTextDomainName: EditText
    private var myResult: Int = RESULT_CANCELED
    private var myIsResumed = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_set_domain_name, container, false)
    }

    override fun onStart() {
        super.onStart()
        // MATCH_PARENT on the window plus a transparent background lets the inflated layout fill
        // the screen and draw its own backdrop instead of the default dialog frame.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onResume() {
        super.onResume()
        myIsResumed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.container = view

        myEditTextDomainName = container.findViewById(R.id.editTextDomainName)

        myButtonOK = container.findViewById(R.id.buttonOK)

        myButtonCancel = container.findViewById(R.id.buttonCancel)

        myButtonCancel.setOnClickListener {
            myResult = RESULT_CANCELED
            dismiss()
        }

        // The domain name is stored before myResult is set and before dismissing, so it is already
        // saved when onPause posts RESULT_OK. The text is stored as typed, with no trimming or
        // checks.
        myButtonOK.setOnClickListener {
            GopherMonitorApplication.setServerDomainName(myEditTextDomainName.text.toString())
            myResult = RESULT_OK
            dismiss()
        }

        myEditTextDomainName.setText(GopherMonitorApplication.getServerDomainName())

    }

    override fun onCancel(dialog: DialogInterface) {
        myResult = RESULT_CANCELED
        super.onCancel(dialog)
    }

    override fun onPause() {
        myIsResumed = false
        dismiss()
        // This runs on every pause, not only after a button press. If the fragment pauses while
        // still open, it is dismissed here and RESULT_CANCELED is sent, because myResult keeps its
        // default.
        parentFragmentManager.setFragmentResult(FragmentResultKeys.SET_DOMAIN_NAME, FragmentResultKeys.bundle(myResult))
        super.onPause()
    }

    companion object {
        const val TAG = "GopherMonitor-SetDomainName"
    }
}
