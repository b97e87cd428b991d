/*
 * Starts the app from its launcher intent and drives MainActivity's two widgets end to end under
 * Robolectric. The search text should be mirrored into the action bar subtitle and cleared on
 * cancel. The VPN button should refuse to start until VpnService.prepare reports permission and,
 * once allowed, should end connected after its delay.
 */
package com.wellabex.vpn

import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.wellabex.vpn.utils.SearchView
import com.wellabex.vpn.utils.VpnButton

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherOpensScreenWhoseViewsAreWired() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Proves that the manifest's launcher entry resolves to this activity.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val searchView = activity.requireViewById<SearchView>(R.id.searchView)
        searchView.performClick()
        (searchView.getChildAt(2) as EditText).append("vpn")
        assertEquals("vpn", activity.actionBar!!.subtitle)
        (searchView.getChildAt(1) as ImageView).performClick()
        assertNull(activity.actionBar!!.subtitle)

        val vpnButton = activity.requireViewById<VpnButton>(R.id.vpnButton)
        val label = vpnButton.getChildAt(0) as TextView
        // While prepare still returns an intent, the tap leaves the label at Start.
        vpnButton.performClick()
        assertEquals("Start", label.text)
        ShadowVpnService.setPrepareResult(null) // the user has allowed this app's VPN
        vpnButton.performClick()
        assertEquals("Stop", label.text)
        // Waits past the button's delay so the connect call runs, whose immediate CONNECTED report
        // must leave the label at Stop with the loader stopped.
        Thread.sleep(1700)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Stop", label.text)
        assertNull((vpnButton.getChildAt(1) as ImageView).animation)
    }
}
