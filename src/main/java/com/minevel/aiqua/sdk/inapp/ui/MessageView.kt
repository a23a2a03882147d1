/*
 * Image-based tooltip view that also holds the message's text as a string.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

internal class MessageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    var text = ""
}
