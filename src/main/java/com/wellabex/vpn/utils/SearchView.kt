package com.wellabex.vpn.utils

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.wellabex.vpn.R

/**
 * Search bar with two states: a centred "type to search" placeholder, or an edit field with a
 * cancel icon. Tapping anywhere on the bar switches to the edit state.
 */
class SearchView : RelativeLayout {

    /**
     * Must be assigned before the user taps the bar: searchState's setText("") and the cancel
     * click both call it, and an unassigned lateinit throws.
     */
    lateinit var searchCallback: SearchCallback

    private var llHolder: LinearLayout = LinearLayout(context)

    private val etSearch = EditText(context)
    private val ivCancel = ImageView(context)

    constructor(context: Context) : super(context) {
        initState()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initState()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
        : super(context, attrs, defStyleAttr) {

        initState()
    }


    interface SearchCallback {
        fun onChange(search: String)
        fun onCancel()
    }

    private fun initState() {

        setBackgroundResource(R.drawable.search_bg)

        llHolder.orientation = LinearLayout.HORIZONTAL
        var lp = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.addRule(CENTER_IN_PARENT)
        llHolder.setLayoutParams(lp)
        llHolder.gravity = CENTER_VERTICAL

        val ivSearch = ImageView(context)
        ivSearch.setImageResource(R.drawable.ic_search)
        llHolder.addView(ivSearch)

        val tvSearch = TextView(context)
        tvSearch.layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        tvSearch.gravity = CENTER_VERTICAL
        tvSearch.text = context.getString(R.string.S_TYPE_TO_SEARCH)
        tvSearch.setTextAppearance(context, R.style.TextViewRobotoMedium)
        tvSearch.alpha = 0.5f
        tvSearch.setTextColor(resources.getColor(R.color.dark_grey_blue))
        tvSearch.textSize = 16f
        llHolder.addView(tvSearch)

        addView(llHolder)

        lp = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.addRule(CENTER_VERTICAL)
        lp.addRule(ALIGN_PARENT_END)
        // The cancel icon sits 10dp in from the end edge.
        lp.marginEnd = dpToPx(10)
        ivCancel.layoutParams = lp
        ivCancel.setImageResource(R.drawable.ic_cancel_small)
        ivCancel.alpha = 0.3f
        ivCancel.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                // The placeholder is restored first, which also hides the keyboard; only then is
                // the listener told the search was cancelled.
                holderState()
                searchCallback.onCancel()
            }

        })

        addView(ivCancel)

        lp = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.marginStart = dpToPx(10)
        // The 40dp end margin keeps typed text from running under the cancel icon at the end edge.
        lp.marginEnd = dpToPx(40)
        lp.addRule(CENTER_VERTICAL)
        etSearch.layoutParams = lp
        etSearch.setPadding(0, 0, 0, 0)
        etSearch.setTextAppearance(context, R.style.TextViewRobotoMedium)
        etSearch.setTextColor(resources.getColor(R.color.dark_grey_blue))
        etSearch.background = null
        etSearch.setSingleLine()
        etSearch.imeOptions = EditorInfo.IME_ACTION_DONE
        etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                // The text has already been reported by the watcher on each keystroke, so Done
                // delivers the same query a second time. Returning true consumes the action.
                searchCallback.onChange(etSearch.text.toString())
                hideKeyboard()

                return true
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // This fires on every edit, including the setText("") in searchState, so the
                // listener receives "" each time editing starts.
                searchCallback.onChange(s.toString())
            }

        })

        addView(etSearch)

        setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                searchState()
            }
        })

        holderState()
    }

    /**
     * The typed text is not cleared here; it stays in the hidden field until searchState clears
     * it.
     */
    fun holderState() {

        llHolder.visibility = View.VISIBLE
        etSearch.visibility = View.GONE
        ivCancel.visibility = View.GONE

        hideKeyboard()
    }

    fun searchState() {
        llHolder.visibility = View.GONE
        etSearch.visibility = View.VISIBLE
        ivCancel.visibility = View.VISIBLE

        // Clearing makes the watcher report an empty query. Focus must be taken before
        // showKeyboard, or showSoftInput has no focused field to open for.
        etSearch.setText("")
        etSearch.requestFocus()

        showKeyboard()
    }

    private fun showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.showSoftInput(etSearch, 0)
    }

    private fun hideKeyboard() {

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The root view's token is used so the keyboard closes no matter which view holds focus.
        imm.hideSoftInputFromWindow(rootView.windowToken, 0)
    }


    /**
     * The density factor stays fractional here. For example, at 420 dpi, 21px / 2.625 = 8.0dp.
     */
    fun pxToDp(px: Float): Float {
        return px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * The whole density factor is applied before the result is cut to an Int. At 420 dpi, 10dp
     * gives 26px; at 240 dpi, 10dp gives 15px.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    }
}
