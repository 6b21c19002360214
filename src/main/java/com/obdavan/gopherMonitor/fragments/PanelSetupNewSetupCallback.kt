/*
 * Acts as a singleton (Int) -> Unit callback that posts a new NewPanelSetup event on the default
 * EventBus for RESULT_OK and ignores every other code.
 */
package com.obdavan.gopherMonitor.fragments

import androidx.appcompat.app.AppCompatActivity
import com.obdavan.gopherMonitor.NewPanelSetup
import org.greenrobot.eventbus.EventBus

internal object PanelSetupNewSetupCallback : (Int) -> Unit {
    override fun invoke( result: Int ) {
        if( result == AppCompatActivity.RESULT_OK ) {
            EventBus.getDefault().post(NewPanelSetup())
        }
    }
}
