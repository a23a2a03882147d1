/*
 * Moves a badge by the drag deltas it receives. On drop it either reports a delete, or clamps the
 * badge and snaps it to a side edge. The side chosen is remembered in side and drives direction,
 * which picks the edge in snapToEdge.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import actions.ActionListener

/**
 * The full-screen layer a badge is dragged on. While dragging, [deleteButton] shows; a badge dropped
 * on it is reported as the action [ACTION_DELETE]. Dropped elsewhere, the badge snaps to the nearer
 * side edge, keeping its height within the layer.
 */
abstract class DraggableLayout(context: Context, protected val actionListener: ActionListener) :
    RelativeLayout(context), DraggableView.DragListener {

    /** The draggable view's x at the left and at the right edge. */
    var leftEdgeX = 0f
    var rightEdgeX = 0f
    var viewWidth = 0
    var viewHeight = 0
    val dimension = InAppDimensions(context)
    val deleteButton: View = DeleteButton(context)

    private var side: Direction? = null

    abstract fun getDraggableView(): DraggableView

    /**
     * Which way the badge's message opens: RIGHT while the badge sits at the left edge, LEFT at the
     * right edge. Until the first drop it follows the badge's own direction (an arrow pointing LEFT
     * is a message right of the badge).
     */
    val direction: Direction
        get() = side ?: if (getDraggableView().direction == Direction.RIGHT) Direction.LEFT else Direction.RIGHT

    open fun onDirectionChanged() {}

    fun snapToEdge(immediate: Boolean = false) {
        val view = getDraggableView()
        // A message opening RIGHT means the badge sits at the left edge, hence leftEdgeX.
        val x = if (direction == Direction.RIGHT) leftEdgeX else rightEdgeX
        if (immediate) {
            view.x = x
        } else {
            view.animate().x(x).setDuration(200).start()
        }
    }

    override fun onDrag(view: DraggableView, dx: Float, dy: Float) {
        deleteButton.visibility = VISIBLE
        view.x += dx
        view.y += dy
    }

    override fun onDrop(view: DraggableView) {
        val badge = view.badgeView
        // The badge's centre in this layer's coordinates: the draggable view's position plus the
        // badge's offset inside it.
        val centerX = view.x + badge.left + badge.width / 2f
        val centerY = view.y + badge.top + badge.height / 2f
        // A drop counts on the button only after a drag has shown it, and the button is hidden
        // again either way.
        val onDelete = deleteButton.visibility == VISIBLE &&
            centerX >= deleteButton.left && centerX <= deleteButton.right &&
            centerY >= deleteButton.top && centerY <= deleteButton.bottom
        deleteButton.visibility = GONE
        if (onDelete) {
            actionListener.onAction(ACTION_DELETE)
            return
        }
        // maxOf keeps the upper bound at least 0, so a view taller than the layer is pinned at the
        // top instead of making coerceIn throw. Example: viewHeight 1000 and height 150 allow y in
        // 0..850.
        view.y = view.y.coerceIn(0f, maxOf(0, viewHeight - view.height).toFloat())
        // Example: with viewWidth 1080, a centre x of 400 is left of 540, so the side is RIGHT and
        // the badge snaps to leftEdgeX.
        val newSide = if (centerX < viewWidth / 2f) Direction.RIGHT else Direction.LEFT
        if (newSide != direction) {
            side = newSide
            // Called before snapping, so a subclass can rearrange for the new side first.
            onDirectionChanged()
        }
        snapToEdge()
    }

    companion object {
        const val ACTION_DELETE = "delete"
    }
}
