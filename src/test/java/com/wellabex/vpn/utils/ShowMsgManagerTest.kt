/*
 * Tests the alert dialog and toast helpers of ShowMsgManager. Dialogs are driven by clicking their
 * platform buttons and then idling the main looper, checking their text, which callback ran and
 * that the dialog closed. Toasts are checked through ShadowToast's record of shown toasts.
 */
package com.wellabex.vpn.utils

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Toast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShowMsgManagerTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun alertDialogWithTitleAndNegativeButtonRunsEachCallbackAndCloses() {
        val clicked = mutableListOf<String>()
        // Each button gets a fresh dialog, and the shared list shows that each click runs only its
        // own Runnable, in order.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            val dialog = ShowMsgManager.showAlertDialog(activity, "Title", "Message", "OK",
                    Runnable { clicked.add("ok") }, "Cancel", Runnable { clicked.add("cancel") })

            assertTrue(dialog.isShowing)
            assertEquals("Title", shadowOf(dialog).title.toString())
            assertEquals("Message", shadowOf(dialog).message.toString())
            assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
            assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())

            dialog.getButton(button).performClick()
            // The dialog's button handler delivers the listener call and the dismiss as
            // main-looper messages, so they run only once the looper is idled.
            shadowOf(activity.mainLooper).idle()
            assertFalse(dialog.isShowing)
        }
        assertEquals(listOf("ok", "cancel"), clicked)
    }

    @Test
    fun alertDialogWithoutTitleOrNegativeButtonClosesWithNoCallback() {
        // An empty negative title is expected to leave that button hidden.
        val dialog = ShowMsgManager.showAlertDialog(activity, msg = "Message", positiveBtnTitle = "OK",
                negativeBtnTitle = "")

        assertTrue(dialog.isShowing)
        // Accepts either a null or an empty title as no title.
        assertEquals("", shadowOf(dialog).title?.toString() ?: "")
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun toastsAreHandedBackUnshownOrShownWithTextAndLength() {
        val long = ShowMsgManager.getLongToast(activity, "long")
        val short = ShowMsgManager.getShortToast(activity, "short")
        // The get helpers build toasts without showing them, so nothing is recorded yet.
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(Toast.LENGTH_LONG, long.duration)
        assertEquals(Toast.LENGTH_SHORT, short.duration)

        ShowMsgManager.showLongToast(activity, "shown long")
        assertEquals("shown long", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)

        ShowMsgManager.showShortToast(activity, "shown short")
        assertEquals("shown short", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        // Only the two show calls are counted.
        assertEquals(2, ShadowToast.shownToastCount())
    }
}
