/*
 * Erases parts of a picture under the finger, then returns it as a PNG file address. A mutable
 * copy is shown and edited in place; each touch is mapped into bitmap pixels and drawn as a round
 * transparent stroke.
 */
package io.norverex.backgrounderaser.util.erase

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import io.norverex.backgrounderaser.R

import java.io.File

class CutOutActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setContentView(R.layout.activity_cut_out)

                val bitmap = contentResolver.openInputStream(intent.data!!).use { BitmapFactory.decodeStream(it) }
                        .copy(Bitmap.Config.ARGB_8888, true)
                val image = findViewById<ImageView>(R.id.image)
                image.setImageBitmap(bitmap)

                val canvas = Canvas(bitmap)
                val paint = Paint()
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                paint.style = Paint.Style.STROKE
                paint.strokeCap = Paint.Cap.ROUND
                val last = FloatArray(2)
                image.setOnTouchListener { _, event ->
                        val inverse = Matrix()
                        // The inverse of the view's image matrix turns touch points into bitmap
                        // pixels at any zoom or offset.
                        image.imageMatrix.invert(inverse)
                        val point = floatArrayOf(event.x, event.y)
                        inverse.mapPoints(point)
                        // A new press starts and ends the line at one point, so it draws a dot
                        // instead of joining the previous stroke.
                        if (event.action == MotionEvent.ACTION_DOWN) {
                                point.copyInto(last)
                        }
                        // Keeps the stroke 40 view pixels wide: with the picture shown at half
                        // size, the inverse doubles it to 80 bitmap pixels.
                        paint.strokeWidth = inverse.mapRadius(40f)
                        canvas.drawLine(last[0], last[1], point[0], point[1], paint)
                        point.copyInto(last)
                        image.invalidate()
                        true
                }

                findViewById<View>(R.id.done).setOnClickListener {
                        val file = File(cacheDir, "cutout.png")
                        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                        finish()
                }
        }
}
