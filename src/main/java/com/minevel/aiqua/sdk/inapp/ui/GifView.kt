/*
 * Draws a GIF through a GifPlayer. It plays only while the view is attached, the screen is on, the
 * view and its window are visible and it has a nonzero size. Otherwise it stops. Each lifecycle
 * callback updates its state and then calls updatePlayback, so playback follows the latest
 * combination.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import app.logging.Logger
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.SdkUtils
import inapp.InAppException

internal class GifView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var player: GifPlayer? = null
    private var attached = false
    private var screenState = SCREEN_STATE_ON

    /**
     * Once playback starts, postInvalidateOnAnimation asks for a frame so drawing begins.
     */
    private fun updatePlayback() {
        if (attached && screenState == SCREEN_STATE_ON && visibility == VISIBLE && windowVisibility == VISIBLE && width > 0 && height > 0) {
            player?.start()
            postInvalidateOnAnimation()
        } else {
            player?.stop()
        }
    }

    @Suppress("SameParameterValue")
    fun loadUrl(url: String, size: Int) {
        // The player is created lazily once and reused for later loads.
        if (player == null) {
            player = GifPlayer().also { Logger.log("create player: %s, %d", it, size) }
        }
        // On success, playback is re-checked. On failure, an exception naming the URL is reported.
        player?.loadUrl(context, url, this, size, {
            updatePlayback()
        }, {
            AiquaSdk.getInstance(context).logException(SdkUtils.createReport(context, InAppException("Invalid Resource: $url")))
        })
    }

    override fun invalidateDrawable(drawable: Drawable) {
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        updatePlayback()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        updatePlayback()
    }

    override fun onDraw(canvas: Canvas) {
        player?.draw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Keeps the player sized to the laid-out bounds before playback is re-checked.
        player?.setSize(context, right - left, bottom - top)
        updatePlayback()
    }

    override fun onScreenStateChanged(screenState: Int) {
        super.onScreenStateChanged(screenState)
        this.screenState = screenState
        updatePlayback()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updatePlayback()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updatePlayback()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        // Turns the absolute uptime into a delay from now.
        postDelayed(what, `when` - SystemClock.uptimeMillis())
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        removeCallbacks(what)
    }

}
