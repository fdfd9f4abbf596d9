/*
 * Hosts a freehand drawing screen where one Paint object is built once, passed to
 * DrawingView.newInstance, and then changed in place by the pencil, eraser and color actions.
 * Saving first asks for the storage permission through Dexter and, only if it is granted, draws
 * body_layout into a bitmap and writes it as a timestamped JPEG. Sharing draws the same layout
 * into a PNG in the external cache and hands a FileProvider URI to a share chooser. Both
 * drawingView and mPaint are lateinit, so setupDrawingView must run before any click handler from
 * setupActions can fire.
 */
package com.fenvevo.slate

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.github.javiersantos.appupdater.AppUpdater
import com.google.android.material.snackbar.Snackbar
import com.jrummyapps.android.colorpicker.ColorPickerDialog
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.fenvevo.slate.drawing.DrawingView

import io.github.tonnyl.light.Light

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Implements ColorPickerDialogListener so the picker opened with show(this) reports its result to
 * onColorSelected on this activity.
 */
class MainActivity : AppCompatActivity(), ColorPickerDialogListener {

    //drawing path
    private lateinit var drawingView: DrawingView

    //drawing
    private lateinit var mPaint: Paint

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupDrawingView()
        setupActions()

        AppUpdater(this)
            .setButtonDoNotShowAgain("")
            .start()

    }

    /**
     * Starts the paint as a white, 12-pixel, round-capped stroke, the same color and width that
     * setPencilMode(true) sets, so the screen opens in pencil mode.
     */
    private fun setupDrawingView() {
        //Setup Paint with Color and Stroke
        mPaint = Paint()
        mPaint.isAntiAlias = true
        mPaint.isDither = true
        mPaint.color = Color.WHITE
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeJoin = Paint.Join.ROUND
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeWidth = 12F

        //set up the drawingView
        drawingView = DrawingView.newInstance(mPaint, this)
        // The eraser paints with this same DKGRAY, so changing the background without changing
        // setPencilMode(false) would leave eraser strokes visible.
        drawingView.setBackgroundColor(Color.DKGRAY)

        //Add drawingView in the layout main
        val layout: RelativeLayout = findViewById(R.id.body_layout)
        // The view is added after the layout's existing children, so it is drawn above them.
        layout.addView(drawingView)

        val labelLL: LinearLayout = findViewById(R.id.labelLL)
        // Raises the label back above the drawing surface that was just added on top of it.
        labelLL.bringToFront()
    }


    /**
     * The erase and pencil buttons act as one toggle: setPencilMode shows only the one that
     * switches to the other mode.
     */
    private fun setupActions() {

        findViewById<LinearLayout>(R.id.deleteLL).setOnClickListener {
            drawingView.clearView()
            // Returns to pencil mode after clearing, so the next stroke does not start as an
            // eraser stroke.
            setPencilMode(true)
        }

        findViewById<LinearLayout>(R.id.eraseLL).setOnClickListener {
            setPencilMode(false)
        }

        findViewById<LinearLayout>(R.id.pencilLL).setOnClickListener {
            setPencilMode(true)
        }

        findViewById<LinearLayout>(R.id.saveLL).setOnClickListener {
            requestPermission()
        }

        findViewById<LinearLayout>(R.id.shareLL).setOnClickListener {
            shareIt()
        }

        findViewById<LinearLayout>(R.id.colorLL).setOnClickListener {
            // Resets the paint to white before the picker reads mPaint.color, so the picker always
            // opens on white, even if the eraser's DKGRAY was active.
            setPencilMode(true)
            ColorPickerDialog
                .newBuilder()
                .setColor(mPaint.color)
                .show(this)
        }

        findViewById<LinearLayout>(R.id.labelLL).setOnClickListener {
        }
    }

    /**
     * The eraser is wider than the pencil, 20 against 12 pixels, so it covers pencil lines in
     * fewer passes.
     */
    private fun setPencilMode(drawing: Boolean) {
        //Pencil draws white; the eraser paints with the background color
        if (drawing) {
            mPaint.color = Color.WHITE
            mPaint.strokeWidth = 12F

            findViewById<LinearLayout>(R.id.eraseLL).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.pencilLL).visibility = View.GONE
        } else {
            mPaint.color = Color.DKGRAY
            mPaint.strokeWidth = 20F

            findViewById<LinearLayout>(R.id.eraseLL).visibility = View.GONE
            findViewById<LinearLayout>(R.id.pencilLL).visibility = View.VISIBLE
        }

    }

    //------------------------- color --------------------------//

    override fun onColorSelected(dialogId: Int, color: Int) {
        // Changes only the color and keeps the 12-pixel pencil width. A later setPencilMode(true)
        // resets the color to white.
        mPaint.color = color
    }

    override fun onDialogDismissed(dialogId: Int) {

    }


    //--------------------------- Saving ---------------------------//


    private fun requestPermission() {
        // saveImage runs only from the granted callback. A denial or a rationale prompt ends the
        // save with nothing written and no message.
        Dexter.withContext(this)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    saveImage()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {}

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                }
            }).check()
    }


    /**
     * The 12-hour pattern with an AM/PM marker has one-second resolution, and the month and marker
     * text follow the default locale.
     */
    private fun fileName(): String {
        val date = Date()
        val formatter: SimpleDateFormat = SimpleDateFormat("hh-mm-ss-aa-dd-MMM-yyy")
        val timestamp = formatter.format(date)
        return "slate_$timestamp.jpg"
    }


    /**
     * Captures all of body_layout, so the label shown above the drawing also appears in the saved
     * image.
     */
    private fun saveImage() {
        val bodyLayout: RelativeLayout = findViewById(R.id.body_layout)
        val bitmap: Bitmap? = getBitmapFromView(bodyLayout)

        var root = Environment.getExternalStorageDirectory().absolutePath

        // From Android 10 up, writes into the app-specific external directory instead of the
        // shared storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            root = getExternalFilesDir(null)?.absolutePath

        val myDir = File("$root/Slate-Images")
        if (!myDir.exists()) {
            myDir.mkdirs()
        }
        val fname: String = fileName()
        val file = File(myDir, fname)
        // Two saves within the same second get the same name, so the earlier file is deleted and
        // replaced.
        if (file.exists()) {
            file.delete()

        }
        try {
            val out = FileOutputStream(file)
            // JPEG at quality 90 is lossy and stores no alpha channel.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.flush()
            out.close()
            showSnackBar("Saved successfully in 'Slate-Images' folder", true)
        } catch (e: Exception) {
            e.printStackTrace()
            showSnackBar("Error occured", false)
        }

    }

    private fun openFolder(savedFileUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(savedFileUri, "image/*")
        startActivity(intent)
    }


    //--------------------- General ------------------//

    private fun getBitmapFromView(view: View): Bitmap {
        val w: Int = view.width
        val h: Int = view.height
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        view.draw(canvas)
        return bmp
    }


    private fun showSnackBar(text: String, positive: Boolean) {

        // Success uses the success style of the Light library. Failures use its info style.
        if (positive) {
            Light.success(findViewById(R.id.body_layout), text, Snackbar.LENGTH_SHORT).show()
        } else {
            Light.info(findViewById(R.id.body_layout), text, Snackbar.LENGTH_SHORT).show()
        }
    }

    //------------------------ More Apps ---------------------//

    private fun showMoreApps() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:Sample+Studio")
                )
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Studio")
                )
            )
        }
    }

    //share intent
    private fun shareIt() {
        Toast.makeText(this, "Processing...", Toast.LENGTH_SHORT).show()
        val bodyLayout: RelativeLayout = findViewById(R.id.body_layout)
        val bitmap: Bitmap? = getBitmapFromView(bodyLayout)
        // The fixed name means each share overwrites the previous image in the cache.
        val file: File = File("${externalCacheDir}/Image.png")
        try {
            val fileOutputStream: FileOutputStream = FileOutputStream(file.toString())
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.close()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            showSnackBar("Sharing Failed", false)
            return
        } catch (e: IOException) {
            e.printStackTrace()
            showSnackBar("Sharing Failed", false)
            return
        }

        // The authority must match a FileProvider declared as the package name plus ".provider",
        // and its paths must cover the external cache. Otherwise getUriForFile throws.
        val photoURI = FileProvider.getUriForFile(
            this, "$packageName.provider", file
        )

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "image/*"
        sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
        // Wrapping the intent in a chooser shows the app list titled "Share with" each time,
        // instead of using a remembered default app.
        startActivity(Intent.createChooser(sendIntent, "Share with"))
    }
}
