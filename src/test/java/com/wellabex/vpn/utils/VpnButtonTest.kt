package com.wellabex.vpn.utils

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView

import com.wellabex.vpn.R
import com.wellabex.vpn.utils.VpnButton.State

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnButtonTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val button = VpnButton(activity)

    /** Label, background and whether the loader spins, as the button shows them now. */
    private fun shown(): String {
        val label = (button.getChildAt(0) as TextView).text
        val background = if (shadowOf(button.background).createdFromResId == R.drawable.btn_vpn_blue) "blue" else "green"
        val spinning = (button.getChildAt(1) as ImageView).animation != null
        return "$label $background ${if (spinning) "spinning" else "still"}"
    }

    @Test
    fun showsTheRealStateSetFromOutside() {
        val seen = listOf(State.CONNECTING, State.CONNECTED, State.DISCONNECTING, State.DISCONNECTED).map {
            button.setRealVpnState(it)
            shown()
        }

        assertEquals(listOf("Stop green spinning", "Stop blue still", "Stop blue spinning", "Start green still"), seen)
    }
}
