package com.wellabex.vpn.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.wellabex.vpn.R

import java.util.Timer
import java.util.TimerTask

/**
 * Start/stop button with four visual states. Outside code drives it through setRealVpnState.
 */
class VpnButton : RelativeLayout {

    /**
     * Must be assigned before the user taps the button: the click and both timers call it, and an
     * unassigned lateinit throws.
     */
    lateinit var vpnButtonCallback: VpnButtonCallback

    private var currentState = State.DISCONNECTED

    /**
     * Delay in milliseconds for the start and stop timers.
     */
    private val changeStateFreeze = 1500L

    /**
     * Rotates the loader around its own centre.
     */
    private val rotateAnimation = RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f)

    private val tvStatus = TextView(context)
    private val ivProgress = ImageView(context)

    private var timerStart: Timer = Timer()
    private var timerStop: Timer = Timer()

    /**
     * The timers run on their own threads; the real change is handed to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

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

    interface VpnButtonCallback {
        fun isVpnAvailable(): Boolean
        fun connectRealVpn()
        fun disconnectRealVpn()
        fun onChange(state: State)
    }

    enum class State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    private fun initState() {

        setBackgroundResource(R.drawable.btn_vpn_green)


        var lp = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.addRule(CENTER_IN_PARENT)
        tvStatus.layoutParams = lp
        tvStatus.text = resources.getString(R.string.S_START)
        tvStatus.setTextAppearance(context, R.style.TextViewRobotoBold)
        tvStatus.isAllCaps = true
        tvStatus.textSize = 16f

        addView(tvStatus)


        lp = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        lp.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5))
        ivProgress.layoutParams = lp
        ivProgress.setImageResource(R.drawable.ic_loader)

        addView(ivProgress)

        // The large repeat count keeps the loader spinning until clearAnimation is called; each
        // turn takes 5 seconds.
        rotateAnimation.repeatCount = 100000
        rotateAnimation.duration = 5000
        rotateAnimation.interpolator = LinearInterpolator()

        setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                // Starting needs the VPN to be available; a tap while disconnecting takes it back.
                when (currentState) {
                    State.DISCONNECTED -> if (vpnButtonCallback.isVpnAvailable()) startConnecting() else return
                    State.DISCONNECTING -> startConnecting()
                    else -> startDisconnecting()
                }
                vpnButtonCallback.onChange(currentState)
            }
        })
    }

    private fun startConnecting() {

        // Both timers are cancelled so that at most one is pending. A cancelled Timer cannot
        // schedule again, which is why a new one is created below.
        timerStop.cancel()
        timerStart.cancel()

        // Only DISCONNECTED leads to CONNECTING; any other state jumps straight to CONNECTED.
        if (currentState == State.DISCONNECTED) {
            timerStart = Timer()
            timerStart.schedule(object : TimerTask() {
                override fun run() {
                    mainHandler.post { vpnButtonCallback.connectRealVpn() }
                }
            }, changeStateFreeze)

            setViewState(State.CONNECTING)
        } else {
            setViewState(State.CONNECTED)
        }
    }

    private fun startDisconnecting() {

        timerStart.cancel()
        timerStop.cancel()

        timerStop = Timer()
        timerStop.schedule(object : TimerTask() {
            override fun run() {
                mainHandler.post { vpnButtonCallback.disconnectRealVpn() }
            }
        }, changeStateFreeze)

        // Only CONNECTED shows DISCONNECTING; any other state goes straight to DISCONNECTED.
        if (currentState == State.CONNECTED) {
            setViewState(State.DISCONNECTING)
        } else {
            setViewState(State.DISCONNECTED)
        }
    }

    private fun setViewState(state: State) {

        when (state) {
            State.DISCONNECTED -> {

                tvStatus.text = resources.getString(R.string.S_START)
                this.setBackgroundResource(R.drawable.btn_vpn_green)
                ivProgress.clearAnimation()
            }

            State.CONNECTING -> {

                tvStatus.text = resources.getString(R.string.S_STOP)
                this.setBackgroundResource(R.drawable.btn_vpn_green)
                ivProgress.startAnimation(rotateAnimation)
            }

            State.CONNECTED -> {

                tvStatus.text = resources.getString(R.string.S_STOP)
                this.setBackgroundResource(R.drawable.btn_vpn_blue)
                ivProgress.clearAnimation()
            }

            State.DISCONNECTING -> {

                // The label is left as it was, so coming from CONNECTED it still reads S_STOP.
                this.setBackgroundResource(R.drawable.btn_vpn_blue)
                ivProgress.startAnimation(rotateAnimation)
            }
        }

        // This is recorded after the view is updated; startConnecting and startDisconnecting
        // branch on it.
        currentState = state
    }

    /**
     * Only changes the view; no callback is notified.
     */
    fun setRealVpnState(state: State) {
        setViewState(state)
    }

    /**
     * Converts the same way as SearchView. At 420 dpi, 5dp gives 13px.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    }
}
