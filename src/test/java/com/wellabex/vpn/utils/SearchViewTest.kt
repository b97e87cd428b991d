/*
 * Tests the states of SearchView: a placeholder row until it is tapped, then an emptied, focused
 * text field with the keyboard and a cancel icon. A callback records each reported query and, at
 * cancel, a snapshot of the keyboard and placeholder state, so the order of steps inside the view
 * can be checked. The tests also pin the dp and px conversions of SearchView and VpnButton to the
 * full screen density.
 */
package com.wellabex.vpn.utils

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowInputMethodManager

@RunWith(RobolectricTestRunner::class)
class SearchViewTest {

    private val reported = mutableListOf<String>()
    private val atCancel = mutableListOf<String>()
    private lateinit var activity: Activity
    private lateinit var searchView: SearchView
    private lateinit var imm: ShadowInputMethodManager

    // Children in the order initState adds them.
    private val holder get() = searchView.getChildAt(0) as LinearLayout
    private val ivCancel get() = searchView.getChildAt(1) as ImageView
    private val etSearch get() = searchView.getChildAt(2) as EditText

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        searchView = SearchView(activity)
        searchView.searchCallback = object : SearchView.SearchCallback {
            override fun onChange(search: String) {
                reported.add(search)
            }

            override fun onCancel() {
                // The snapshot is taken when the call happens, so the cancel test can show that
                // the keyboard was already hidden and the placeholder already visible when
                // onCancel ran.
                atCancel.add("keyboard=${imm.isSoftInputVisible} holder=${holder.visibility}")
            }
        }
        activity.setContentView(searchView)
        imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
    }

    @Test
    fun startsAsPlaceholder() {
        assertEquals(View.VISIBLE, holder.visibility)
        assertTrue(holder.getChildAt(0) is ImageView)
        assertEquals("Type to search", (holder.getChildAt(1) as TextView).text.toString())
        assertEquals(View.GONE, etSearch.visibility)
        assertEquals(View.GONE, ivCancel.visibility)
    }

    @Test
    fun tapOpensEmptiedFocusedFieldWithKeyboard() {
        etSearch.setText("left over")
        // Drops whatever setText reported, so the list holds only what the tap itself reports.
        reported.clear()

        searchView.performClick()

        assertEquals(View.GONE, holder.visibility)
        assertEquals(View.VISIBLE, etSearch.visibility)
        assertEquals(View.VISIBLE, ivCancel.visibility)
        assertEquals("", etSearch.text.toString())
        assertTrue(etSearch.isFocused)
        assertTrue(imm.isSoftInputVisible)
        // Opening clears the left-over text and reports the empty query exactly once.
        assertEquals(listOf(""), reported)
    }

    @Test
    fun typingReportsEachText() {
        searchView.performClick()
        etSearch.append("v")
        etSearch.append("p")

        // Each edit reports the whole current text, not just the typed letter.
        assertEquals(listOf("", "v", "vp"), reported)
    }

    @Test
    fun doneReportsQueryAgainAndHidesKeyboard() {
        searchView.performClick()
        etSearch.append("vpn")

        etSearch.onEditorAction(EditorInfo.IME_ACTION_DONE)

        // Done reports the unchanged query a second time.
        assertEquals(listOf("", "vpn", "vpn"), reported)
        assertFalse(imm.isSoftInputVisible)
    }

    @Test
    fun cancelRestoresPlaceholderHidesKeyboardThenCallsOnCancel() {
        searchView.performClick()
        etSearch.append("vpn")

        ivCancel.performClick()

        assertEquals(listOf("keyboard=false holder=${View.VISIBLE}"), atCancel)
        assertEquals(View.GONE, etSearch.visibility)
        assertEquals(View.GONE, ivCancel.visibility)
    }

    @Test
    @Config(qualifiers = "420dpi")
    fun dpAndPxUseTheWholeDensityFactor() {
        // At 420dpi the factor is 420/160 = 2.625, so 10 dp gives 26.25, shown as 26 px, and 21 px
        // gives 8 dp; a factor cut to 2 would give 20 and 10.5 instead.
        assertEquals(26, searchView.dpToPx(10))
        assertEquals(8f, searchView.pxToDp(21f), 0.001f)
        // 5 × 2.625 = 13.125, which gives 13.
        assertEquals(13, VpnButton(activity).dpToPx(5))
    }
}
