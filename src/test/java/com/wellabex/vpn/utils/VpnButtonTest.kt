/*
 * Tests how VpnButton shows its states and handles taps. A recording callback logs each
 * availability check, each connect and disconnect request and each reported state, and an
 * adjustable flag decides whether a VPN is available. States set from outside only change the
 * display. A tap first shows the new state and calls the real connect or disconnect after the
 * freeze, unless a second tap reverts it.
 */
package com.wellabex.vpn.utils

import android.app.Activity
import android.os.Looper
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
    private val events = mutableListOf<String>()
    private var available = false

    init {
        button.vpnButtonCallback = object : VpnButton.VpnButtonCallback {
            override fun isVpnAvailable() = available.also { events.add("available? $it") }
            override fun connectRealVpn() { events.add("connect") }
            override fun disconnectRealVpn() { events.add("disconnect") }
            override fun onChange(state: State) { events.add("$state") }
        }
    }

    /** Label, background and whether the loader spins, as the button shows them now. */
    private fun shown(): String {
        val label = (button.getChildAt(0) as TextView).text
        // Maps the background drawable back to its resource to name its colour.
        val background = when (shadowOf(button.background).createdFromResId) {
            R.drawable.btn_vpn_blue -> "blue"
            R.drawable.btn_vpn_green -> "green"
            else -> "other"
        }
        val spinning = (button.getChildAt(1) as ImageView).animation != null
        return "$label $background ${if (spinning) "spinning" else "still"}"
    }

    /** Waits out the 1.5 s freeze, then runs what the timers handed to the main thread. */
    private fun waitOutFreeze() {
        // Sleeping in real time lets the timers fire, and 1700 ms leaves 200 ms beyond the freeze.
        Thread.sleep(1700)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTheRealStateSetFromOutsideWithoutCallingBack() {
        val seen = listOf(State.CONNECTING, State.CONNECTED, State.DISCONNECTING, State.DISCONNECTED).map {
            button.setRealVpnState(it)
            shown()
        }

        assertEquals(listOf("Stop green spinning", "Stop blue still", "Stop blue spinning", "Start green still"), seen)
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun tapConnectsOrDisconnectsAfterTheFreeze() {
        // With no VPN available, the tap only asks and changes nothing.
        button.performClick()
        available = true
        button.performClick()
        waitOutFreeze()
        // The tap reads the real state, so setting CONNECTED makes the next tap disconnect.
        button.setRealVpnState(State.CONNECTED)
        button.performClick()
        waitOutFreeze()

        assertEquals(listOf("available? false", "available? true", "CONNECTING", "connect", "DISCONNECTING", "disconnect"), events)
    }

    @Test
    fun secondTapWithinTheFreezeCallsTheChangeOff() {
        available = true
        button.performClick()
        // A tap inside the freeze reverts to the previous state without asking about availability
        // again.
        button.performClick()
        button.setRealVpnState(State.CONNECTED)
        button.performClick()
        button.performClick()
        // Waiting out the freeze shows that neither connect nor disconnect is called for a
        // reverted change.
        waitOutFreeze()

        assertEquals(listOf("available? true", "CONNECTING", "DISCONNECTED", "DISCONNECTING", "CONNECTED"), events)
        assertEquals("Stop blue still", shown())
    }
}
