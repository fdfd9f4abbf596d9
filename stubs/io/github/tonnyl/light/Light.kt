// Replacement for the Light library, which no registry here serves: snackbars of material's Snackbar,
// told apart by their background colour, white text readable on each.
package io.github.tonnyl.light

import android.graphics.Color
import android.view.View
import com.google.android.material.snackbar.Snackbar

object Light {

    fun success(view: View, text: String, duration: Int) = make(view, text, duration, Color.rgb(46, 125, 50))

    fun info(view: View, text: String, duration: Int) = make(view, text, duration, Color.rgb(21, 101, 192))

    private fun make(view: View, text: String, duration: Int, color: Int): Snackbar {
        val snackbar = Snackbar.make(view, text, duration)
        snackbar.view.setBackgroundColor(color)
        return snackbar
    }
}
