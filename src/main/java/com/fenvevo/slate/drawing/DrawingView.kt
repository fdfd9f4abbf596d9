/*
 * Keeps finger strokes as paths and repaints all of them on each invalidate. A touch-down starts a
 * new path with a copy of the shared paint, moves and the lift extend the newest path, and onDraw
 * draws each path with its own copy, so a later change to that paint affects only strokes begun
 * afterwards.
 */
package com.fenvevo.slate.drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

class DrawingView private constructor(context: Context, private val paint: Paint) : View(context) {

    //each stroke with a copy of the paint as it was when the stroke began
    private val strokes = ArrayList<Pair<Path, Paint>>()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN ->
                strokes.add(Pair(Path().apply { moveTo(event.x, event.y) }, Paint(paint)))
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> strokes.last().first.lineTo(event.x, event.y)
            else -> return false
        }
        // Returning true for a down claims the gesture, so the following move and up events are
        // delivered here.
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        for ((path, strokePaint) in strokes) {
            canvas.drawPath(path, strokePaint)
        }
    }

    fun clearView() {
        strokes.clear()
        invalidate()
    }

    companion object {
        fun newInstance(paint: Paint, context: Context) = DrawingView(context, paint)
    }
}
