/*
 * ArrowDirection names the same type, so values of either interchange freely.
 */
package com.minevel.aiqua.sdk.inapp.ui

/** A side: where a tooltip's arrow points, and which way a badge's message opens. */
enum class Direction { LEFT, RIGHT }

typealias ArrowDirection = Direction
