package com.wellabex.vpn.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPrefManagerTest {

    private fun manager() = SharedPrefManager(RuntimeEnvironment.getApplication())

    @Test
    fun keepsEmailAndPasswordAcrossInstances() {
        assertEquals("", manager().getEmail())
        assertEquals("", manager().getPassword())

        manager().saveEmail("user@example.com")
        manager().savePassword("secret")

        assertEquals("user@example.com", manager().getEmail())
        assertEquals("secret", manager().getPassword())
    }

    @Test
    fun keepsGuestAndMigrationSheetFlagsWithDefaults() {
        val prefs = manager()
        assertFalse(prefs.isUserLoggedAsGuest)
        assertTrue(prefs.isGuestAutoLoginAvailable)
        assertFalse(prefs.showMigrationSheetAfterPurchase())
        assertTrue(prefs.canShowMigrationSheet())

        prefs.isUserLoggedAsGuest = true
        prefs.isGuestAutoLoginAvailable = false
        prefs.setShowMigrationSheetAfterPurchase(true)
        prefs.setCanShowMigrationSheet(false)

        assertTrue(manager().isUserLoggedAsGuest)
        assertFalse(manager().isGuestAutoLoginAvailable)
        assertTrue(manager().showMigrationSheetAfterPurchase())
        assertFalse(manager().canShowMigrationSheet())
    }

    @Test
    fun keepsFavouritesAndHandsOutACopy() {
        assertEquals(emptySet<String>(), manager().getFavorite())
        manager().saveFavorite(setOf("de", "us"))

        manager().getFavorite().add("fr")

        assertEquals(setOf("de", "us"), manager().getFavorite())
    }

    @Test
    fun disconnectCounterAnswersTrueOnEveryThirdCallAndClearRestartsIt() {
        val prefs = manager()
        assertEquals(listOf(false, false, true, false), List(4) { prefs.isItWasThirdDisconnect() })

        prefs.clearDisconnectCounter()

        assertEquals(listOf(false, false, true), List(3) { manager().isItWasThirdDisconnect() })
    }
}
