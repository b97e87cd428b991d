package com.wellabex.vpn

import android.app.Activity
import android.net.VpnService
import android.os.Bundle

import com.wellabex.vpn.utils.SearchView
import com.wellabex.vpn.utils.VpnButton

/**
 * The launcher screen: the search bar above the VPN button.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val vpnButton = requireViewById<VpnButton>(R.id.vpnButton)
        vpnButton.vpnButtonCallback = object : VpnButton.VpnButtonCallback {
            override fun isVpnAvailable() = VpnService.prepare(this@MainActivity) == null

            // Stand-in: this project has no VPN tunnel, so the real state is reported back at once.
            override fun connectRealVpn() = vpnButton.setRealVpnState(VpnButton.State.CONNECTED)

            override fun disconnectRealVpn() = vpnButton.setRealVpnState(VpnButton.State.DISCONNECTED)

            override fun onChange(state: VpnButton.State) {
            }
        }

        // There is no list to filter on this screen, so the query is shown as the subtitle.
        requireViewById<SearchView>(R.id.searchView).searchCallback = object : SearchView.SearchCallback {
            override fun onChange(search: String) {
                actionBar?.subtitle = search
            }

            override fun onCancel() {
                actionBar?.subtitle = null
            }
        }
    }
}
