/*
 * Robolectric tests that drive MainActivity through its own views: touches go to the body layout's
 * first child, clicks go through performClick and a drained main looper, and results are read from
 * the rendered body, on-screen text, written files and started intents. Native graphics mode makes
 * drawn strokes real pixels.
 */
package com.fenvevo.slate

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.fenvevo.slate.drawing.DrawingView
import com.jrummyapps.android.colorpicker.ColorPickerDialog
import com.karumi.dexter.DexterActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a freshly created, resumed
     * activity with an empty slate.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val body: RelativeLayout = activity.findViewById(R.id.body_layout)
    private val savedImages = File(activity.getExternalFilesDir(null), "Slate-Images")

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling runs whatever the click posted to the main thread, such as dialogs and snackbars,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    //a finger stroke across the slate at height y
    private fun stroke(y: Float) {
        // A horizontal line from x 20 to 200 at one height, so it crosses x 100, the column
        // pixel() samples.
        val moves = listOf(MotionEvent.ACTION_DOWN to 20F, MotionEvent.ACTION_MOVE to 100F, MotionEvent.ACTION_UP to 200F)
        for ((action, x) in moves) {
            body.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
    }

    /**
     * Draws the whole body, label included, into a new bitmap of its size and reads the colour at
     * x 100 and the given height.
     */
    private fun pixel(y: Int): Int {
        val bitmap = Bitmap.createBitmap(body.width, body.height, Bitmap.Config.ARGB_8888)
        body.draw(Canvas(bitmap))
        return bitmap.getPixel(100, y)
    }

    /**
     * Collects the text of every TextView under the view depth-first in child order, so words can
     * be compared in layout order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> listOf()
    }

    @Test
    fun startShowsTheSlateUnderTheLabelAndTheButtons() {
        val slate = body.getChildAt(0) as DrawingView
        assertEquals(body.width to body.height, slate.width to slate.height)
        // The label must be the last child so it is drawn over the slate.
        assertSame(activity.findViewById(R.id.labelLL), body.getChildAt(body.childCount - 1))
        val words = listOf(R.id.deleteLL, R.id.eraseLL, R.id.pencilLL, R.id.colorLL, R.id.saveLL, R.id.shareLL)
            .flatMap { texts(activity.findViewById<LinearLayout>(it)) }
        assertEquals(listOf("Clear", "Eraser", "Pencil", "Colour", "Save", "Share"), words)
        assertTrue(visible(R.id.eraseLL) && !visible(R.id.pencilLL))
    }

    @Test
    fun strokeDrawsWhite12pxWhereItWent() {
        stroke(150F)
        assertEquals(Color.WHITE, pixel(150))
        // A 12px line centred on y 150 covers about 144 to 156, so 158 is background and 250 was
        // never touched.
        assertEquals(Color.DKGRAY, pixel(158))
        assertEquals(Color.DKGRAY, pixel(250))
    }

    @Test
    fun eraserPaintsDarkGray20pxOverStrokesAndSwapsTheButtons() {
        // The eraser's 20px band at 150 spans 140 to 160; the white stroke at 160 reaches 166, so
        // 163 stays white while 158 is covered.
        for (y in listOf(140F, 150F, 160F, 250F)) stroke(y)
        click(R.id.eraseLL)
        stroke(150F)
        assertEquals(Color.DKGRAY, pixel(150))
        assertEquals(Color.DKGRAY, pixel(158))
        assertEquals(Color.WHITE, pixel(163))
        assertEquals(Color.WHITE, pixel(250))
        assertTrue(!visible(R.id.eraseLL) && visible(R.id.pencilLL))
    }

    @Test
    fun pencilDrawsWhite12pxAgainAndSwapsTheButtonsBack() {
        click(R.id.eraseLL)
        click(R.id.pencilLL)
        stroke(150F)
        assertEquals(Color.WHITE, pixel(150))
        assertEquals(Color.DKGRAY, pixel(158))
        assertTrue(visible(R.id.eraseLL) && !visible(R.id.pencilLL))
    }

    @Test
    fun clearLeavesNoStrokeAndBringsThePencilBack() {
        stroke(150F)
        click(R.id.eraseLL)
        // Clearing while the eraser is active; the white stroke at 250 afterwards shows the pencil
        // is restored as well.
        click(R.id.deleteLL)
        assertEquals(Color.DKGRAY, pixel(150))
        stroke(250F)
        assertEquals(Color.WHITE, pixel(250))
        assertTrue(visible(R.id.eraseLL) && !visible(R.id.pencilLL))
    }

    @Test
    fun colourOpensThePickerAndThePickedColourDrawsTheNextStroke() {
        click(R.id.colorLL)
        val picker = activity.fragmentManager.findFragmentByTag("color-picker-dialog") as ColorPickerDialog
        assertTrue(picker.dialog.isShowing)
        // Calls the activity's listener directly with dialog id 0 instead of tapping a swatch in
        // the dialog.
        activity.onColorSelected(0, Color.RED)
        stroke(150F)
        assertEquals(Color.RED, pixel(150))
    }

    @Test
    fun saveGrantedWritesAJpegOfTheSlateAndSaysSo() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        stroke(150F)
        click(R.id.saveLL)
        // single() fails the test when no file or more than one was written.
        val jpeg = savedImages.listFiles()!!.single()
        assertTrue(jpeg.name, jpeg.name.matches(Regex("slate_.+\\.jpg")))
        val image = jpeg.inputStream().use { BitmapFactory.decodeStream(it) }
        // JPEG is lossy, so the red channel is compared against thresholds: white is near 255 and
        // dark gray about 68.
        assertTrue(Color.red(image.getPixel(100, 150)) > 230 && Color.red(image.getPixel(100, 250)) < 100)
        assertTrue("Saved successfully in 'Slate-Images' folder" in texts(activity.window.decorView))
    }

    @Test
    fun saveRefusedInDextersRequestWritesAndSaysNothing() {
        click(R.id.saveLL)
        // Without a grant the click starts Dexter's activity; the test builds it from that intent
        // and answers with a denial.
        val request = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity)
        request.setup().get().onRequestPermissionsResult(
            0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        // Drains the main looper so the denial reaches the activity's listener before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(savedImages.exists())
        assertFalse(texts(activity.window.decorView).any { it.startsWith("Saved") })
    }

    @Test
    fun shareWritesAPngAndOffersItThroughTheFileProvider() {
        click(R.id.shareLL)
        assertEquals("Processing...", ShadowToast.getTextOfLatestToast())
        assertTrue(File(activity.externalCacheDir, "Image.png").length() > 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser carries the actual ACTION_SEND intent as its EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertEquals("content://com.fenvevo.slate.provider/cache/Image.png", uri.toString())
    }

    @Test
    fun shareThatCannotWriteThePngSaysSoAndOffersNothing() {
        // A directory named Image.png stands where the file would go, so writing the PNG fails.
        File(activity.externalCacheDir, "Image.png").mkdirs()
        click(R.id.shareLL)
        assertTrue("Sharing Failed" in texts(activity.window.decorView))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
