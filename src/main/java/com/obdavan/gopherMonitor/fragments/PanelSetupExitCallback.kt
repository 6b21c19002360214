/*
 * Acts as an (Int) -> Unit callback that calls exit() on the given PanelSetupFragment only when
 * the result is RESULT_OK.
 */
package com.obdavan.gopherMonitor.fragments

import androidx.appcompat.app.AppCompatActivity

internal class PanelSetupExitCallback( private val fragment: PanelSetupFragment ) : (Int) -> Unit {
    override fun invoke( result: Int ) {
        if( result == AppCompatActivity.RESULT_OK ) fragment.exit()
    }
}
