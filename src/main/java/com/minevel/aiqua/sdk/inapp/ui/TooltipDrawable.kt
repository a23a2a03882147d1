/*
 * Builds a fixed-size speech bubble. In init the text is measured to size the bubble and wrapped
 * into a StaticLayout, and the arrow triangle is precomputed as a Path whose coordinates start at
 * 0. draw() paints a shadowed rounded body that leaves an arrowSize strip free on the arrow side,
 * then the arrow in that strip, then an unshadowed fill over the body, then the text offset by the
 * padding. Size is fixed at construction and reported as the intrinsic size, while the body
 * rectangle follows the current bounds.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import kotlin.math.min
import res.Colors
import res.Dimens

/**
 * Speech-bubble drawable showing a text with an arrow on its left or right side.
 */
class TooltipDrawable(
  context: Context,
  private val text: String,
  maxWidth: Float,
  private val direction: Direction
) : Drawable() {

  private val textPaint = TextPaint()
  private val strokePaint = Paint()
  private val arrowPath = Path()
  private val shadowPaint = Paint() // outer shadow
  private val fillPaint = Paint() // inner fill
  /**
   * Float copy of the bounds, set in onBoundsChange and read by draw().
   */
  private val bounds = RectF()
  private val style = InAppDimensions(context)

  private val horizontalPadding =
    context.resources.getDimension(Dimens.horizontalPadding)
  private val cornerRadius =
    context.resources.getDimension(Dimens.cornerRadius)
  private val arrowBase =
    context.resources.getDimension(Dimens.arrowBase)
  private val arrowSize =
    context.resources.getDimension(Dimens.arrowSize)
  private val textSize =
    context.resources.getDimension(Dimens.textSize)
  @ColorInt private val textColor =
    ContextCompat.getColor(context, Colors.textColor)
  @ColorInt private val fillColor =
    ContextCompat.getColor(context, Colors.fillColor)
  @ColorInt private val shadowColor =
    ContextCompat.getColor(context, Colors.shadowColor)

  private val width: Int
  private val height: Int
  private val textLayout: StaticLayout

  /**
   * Order matters: the text paint needs its size before computeWidth measures, and the arrow path
   * needs both width and height, so it is built last.
   */
  init {
    setupTextPaint()
    this.width = computeWidth(maxWidth)

    // Padding for both sides, truncated to int; it is reused vertically, so height is the wrapped
    // text height plus twice the padding.
    val padding = horizontalPadding.toInt() * 2
    // Wrap width is what remains after the arrow and padding; width 300, arrowSize 20 and padding
    // 2 x 16 leave 248 px for text.
    this.textLayout = StaticLayout(
        text,
        textPaint,
        this.width - arrowSize.toInt() - padding,
        Layout.Alignment.ALIGN_NORMAL,
        1.0f,
        0f,
        false
    )
    this.height = textLayout.height + padding
    setupFillPaint()
    setupShadowPaint()
    setupStrokePaint()
    buildArrowPath()
  }

  private fun computeWidth(maxWidth: Float): Int {
    // Single-line text width plus padding and arrow, capped at maxWidth; when capped, the
    // StaticLayout wraps the text onto more lines.
    val width = textPaint.measureText(text) + 2 * horizontalPadding + arrowSize
    return if (width <= maxWidth) width.toInt() else maxWidth.toInt()
  }

  private fun computeArrowPoints(): Array<Pair<Float, Float>> {
    // Triangle pointing left, its tip at x = 0
    val yMiddle = min(height / 2f, style.edgeMargin / 2f)
    val a = Pair(0f, yMiddle)
    val c = Pair(arrowBase, yMiddle - arrowBase / 2)
    val b = Pair(arrowBase, yMiddle + arrowBase / 2)
    val arrow = arrayOf(a, c, b)

    if (direction == Direction.LEFT) {
      return arrow
    } else {
      // Mirror horizontally
      return Array(arrow.size) { i ->
        val x = width - arrow[i].first
        val y = arrow[i].second
        Pair(x, y)
      }
    }
  }

  private fun setupFillPaint(): Paint =
    fillPaint.apply {
      // setup fill paint
      isAntiAlias = true
      isDither = true
      color = fillColor
    }

  private fun setupShadowPaint(): Paint =
    shadowPaint.apply {
      // setup shadow paint
      isAntiAlias = true
      isDither = true
      color = fillColor
      // Blur radius and x/y offsets of the shadow come from the InAppDimensions values.
      setShadowLayer(
          this@TooltipDrawable.style.cornerRadius,
          this@TooltipDrawable.style.messageSize,
          this@TooltipDrawable.style.messageHeight,
          shadowColor
      )
    }

  private fun setupTextPaint(): TextPaint =
    textPaint.apply {
      // setup text paint
      isAntiAlias = true
      color = textColor
      textAlign = Paint.Align.LEFT
      textSize = this@TooltipDrawable.textSize
    }

  private fun setupStrokePaint(): Paint =
    strokePaint.apply {
      // setup stroke paint
      strokeWidth = 4.0f
      color = fillColor
      style = Paint.Style.FILL_AND_STROKE
      isAntiAlias = true
      setShadowLayer(
          this@TooltipDrawable.style.cornerRadius,
          this@TooltipDrawable.style.messageSize,
          this@TooltipDrawable.style.messageHeight,
          shadowColor
      )
    }

  private fun buildArrowPath() {
    val arrow = computeArrowPoints()
    arrowPath.apply {
      fillType = Path.FillType.EVEN_ODD
      // Starts at the last point, so the lines run b, a, c, b before closing the triangle.
      moveTo(arrow[2].first, arrow[2].second)
      for (pt in arrow) {
        lineTo(pt.first, pt.second)
      }
      close()
    }
  }

  override fun draw(canvas: Canvas) {
    val rect = when (direction) {
      Direction.LEFT -> RectF(bounds.left + arrowSize, bounds.top, bounds.right, bounds.bottom)
      Direction.RIGHT -> RectF(bounds.left, bounds.top, bounds.right - arrowSize, bounds.bottom)
    }

    // Shadowed body and arrow come first; the plain fill drawn over the body covers the arrow's
    // shadow where the two overlap.
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shadowPaint)
    canvas.drawPath(arrowPath, strokePaint)
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint)

    canvas.save()

    val x = when (direction) {
      Direction.LEFT -> (arrowSize + horizontalPadding)
      Direction.RIGHT -> horizontalPadding
    }
    // Vertical offset also uses horizontalPadding, matching the padding added to height in init.
    canvas.translate(x, horizontalPadding)
    textLayout.draw(canvas)
    canvas.restore()
  }

  override fun getIntrinsicHeight(): Int = height

  override fun getIntrinsicWidth(): Int = width

  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

  override fun onBoundsChange(bounds: Rect) {
    super.onBoundsChange(bounds)
    this.bounds.set(bounds)
  }

  /**
   * Alpha, color filter, dither and bitmap filtering reach only shadowPaint; the stroke, fill and
   * text paints keep their own settings.
   */
  override fun setAlpha(alpha: Int) {
    if (shadowPaint.alpha != alpha) {
      shadowPaint.alpha = alpha
      invalidateSelf()
    }
  }

  override fun setColorFilter(filter: ColorFilter?) {
    shadowPaint.colorFilter = filter
  }

  override fun setDither(dither: Boolean) {
    shadowPaint.isDither = dither
    invalidateSelf()
  }

  override fun setFilterBitmap(filterBitmap: Boolean) {
    shadowPaint.isFilterBitmap = filterBitmap
    invalidateSelf()
  }
}
