/*
 * Tests the persisted settings of SharedPrefManager: credentials, guest and migration-sheet flags,
 * favourites and a disconnect counter. Most checks build fresh managers over the same application,
 * so values must survive in the preferences file and not only in one instance's memory. A JCA
 * provider named AndroidKeyStore is registered before each test and removed after it. Its KeyStore
 * and KeyGenerator services share one in-memory map of AES keys.
 */
package com.wellabex.vpn.utils

import android.content.Context
import android.security.keystore.KeyGenParameterSpec

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPrefManagerTest {

    private fun manager() = SharedPrefManager(RuntimeEnvironment.getApplication())

    /**
     * Test stand-in for the device's Android Keystore, which Robolectric lacks: AES keys are made by
     * the JDK and kept in a map under the alias that they were generated for.
     */
    private class DeviceKeyStore : Provider("AndroidKeyStore", "1", "test stand-in") {
        // Filled by engineGenerateKey and read by engineGetKey, which ties the two services
        // together.
        val secretKeys = HashMap<String, Key>()

        init {
            // The empty class name is never used, because newInstance is overridden to build the
            // engine directly.
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
                override fun newInstance(parameter: Any?) = object : KeyStoreSpi() {
                    // There is nothing to load because the map is the whole store, but KeyStore
                    // still requires load before any lookup.
                    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
                    // An alias that has not been generated yet yields null.
                    override fun engineGetKey(alias: String, password: CharArray?) = secretKeys[alias]
                    override fun engineContainsAlias(alias: String) = TODO()
                    override fun engineGetCertificateChain(alias: String): Array<Certificate> = TODO()
                    override fun engineGetCertificate(alias: String): Certificate = TODO()
                    override fun engineGetCreationDate(alias: String) = TODO()
                    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = TODO()
                    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = TODO()
                    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
                    override fun engineDeleteEntry(alias: String) = TODO()
                    override fun engineAliases() = TODO()
                    override fun engineSize() = TODO()
                    override fun engineIsKeyEntry(alias: String) = TODO()
                    override fun engineIsCertificateEntry(alias: String) = TODO()
                    override fun engineGetCertificateAlias(cert: Certificate) = TODO()
                    override fun engineStore(stream: OutputStream, password: CharArray?) = TODO()
                }
            })
            putService(object : Service(this, "KeyGenerator", "AES", "", null, null) {
                override fun newInstance(parameter: Any?) = object : KeyGeneratorSpi() {
                    private lateinit var alias: String
                    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
                        // engineGenerateKey needs this alias, so init with a KeyGenParameterSpec
                        // must come first; any other spec type fails the cast.
                        alias = (params as KeyGenParameterSpec).keystoreAlias
                    }
                    override fun engineInit(random: SecureRandom?) = TODO()
                    override fun engineInit(keysize: Int, random: SecureRandom?) = TODO()
                    // Security.addProvider appends at the lowest preference, so this lookup
                    // without a provider name gets the JDK's own AES generator and does not
                    // recurse into this one.
                    override fun engineGenerateKey() = KeyGenerator.getInstance("AES").generateKey().also { secretKeys[alias] = it }
                }
            })
        }
    }

    @Before
    fun installKeyStore() {
        Security.addProvider(DeviceKeyStore())
    }

    @After
    fun removeKeyStore() {
        // Providers are JVM-wide and addProvider ignores a second one under a name already taken,
        // so without this the next test would keep this test's keys.
        Security.removeProvider("AndroidKeyStore")
    }

    @Test
    fun keepsEmailAndPasswordAcrossInstances() {
        assertEquals("", manager().getEmail())
        assertEquals("", manager().getPassword())

        manager().saveEmail("user@example.com")
        manager().savePassword("secret")

        assertEquals("user@example.com", manager().getEmail())
        assertEquals("secret", manager().getPassword())
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("com.wellabex.vpn.wl.pref", Context.MODE_PRIVATE).all
        // The plain password text must not appear anywhere in the stored values.
        assertFalse(stored.values.any { "secret" in it.toString() })
    }

    @Test
    fun keepsGuestAndMigrationSheetFlagsWithDefaults() {
        val prefs = manager()
        // Defaults on first use: not a guest, auto-login allowed, no sheet after purchase, and the
        // sheet allowed.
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

        // Changing the returned set must not alter what is stored.
        manager().getFavorite().add("fr")

        assertEquals(setOf("de", "us"), manager().getFavorite())
    }

    @Test
    fun disconnectCounterAnswersTrueOnEveryThirdCallAndClearRestartsIt() {
        val prefs = manager()
        // Four calls on one instance: only the third answers true, and the fourth starts a new
        // count.
        assertEquals(listOf(false, false, true, false), List(4) { prefs.isItWasThirdDisconnect() })

        prefs.clearDisconnectCounter()

        // Clearing restarts the count, and because each call here uses a new instance, the count
        // must come from storage.
        assertEquals(listOf(false, false, true), List(3) { manager().isItWasThirdDisconnect() })
    }
}
