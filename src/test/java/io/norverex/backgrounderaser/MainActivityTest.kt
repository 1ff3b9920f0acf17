/*
 * Robolectric tests that start the main screen, optionally with a fake billing service bound, then
 * drive it through clicks, drawer menu actions and simulated activity results. They check visible
 * views, started intents, saved pictures and stored settings. The helpers below start the screen,
 * write pictures, click, read started intents and run the erasing screen between the picker's
 * result and the main screen.
 */
package io.norverex.backgrounderaser

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.view.*
import android.widget.ImageView

import androidx.drawerlayout.widget.DrawerLayout

import com.android.vending.billing.InAppBillingService
import com.google.android.material.navigation.NavigationView

import io.norverex.backgrounderaser.activity.MainActivity
import io.norverex.backgrounderaser.fragments.PhotoViewFragment
import io.norverex.backgrounderaser.util.*
import io.norverex.backgrounderaser.util.erase.CutOutActivity

import java.io.File
import java.time.Duration

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * When store is given, binds to it for the Play Store billing intent, then builds and resumes
 * MainActivity. It then drains the main looper until billing reports initialized or 3000 ms pass;
 * without a store the loop body runs once.
 */
fun startMain(store: IBinder? = null): MainActivity {
        if (store != null) {
                val bind = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
                val component = ComponentName("com.android.vending", InAppBillingService::class.java.name)
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, component, store)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 3000
        do {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
        } while (store != null && !activity.paymentsManager.bp.isInitialized && System.currentTimeMillis() < end)
        return activity
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
        @Test
        fun start() {
                // Draws the started screen into a bitmap and saves it as target/screens/main.png;
                // nothing is asserted.
                val decor = startMain(InAppBillingService()).window.decorView
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                File("target/screens").mkdirs()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, File("target/screens/main.png").outputStream())
        }
}

/**
 * Folder where projects are saved, taken as the parent of the path Utils gives to the name x.
 */
private val projects get() = Utils.getFileWithoutSaving("x").parentFile!!

/**
 * Writes a solid red 200 by 100 PNG and sets its modification time, which decides the list order
 * checked below.
 */
private fun picture(file: File, modified: Long = 0) = file.also {
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it.outputStream())
        it.setLastModified(modified)
}

/**
 * A row of 0 or more clicks inside that visible list child instead of the whole window. Afterwards
 * a second of looper time passes, then the window is drawn once and the looper idled so work
 * queued by drawing runs.
 */
private fun MainActivity.click(id: Int, row: Int = -1) {
        (if (row < 0) window.decorView else recyclerView!!.getChildAt(row)).findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Drains every start recorded so far, newest first, and lists their actions; a second call finds
 * none of them.
 */
private fun MainActivity.started() = generateSequence { shadowOf(this).nextStartedActivity }.map { it.action }.toList()

/**
 * Runs a drawer menu item's action without opening the drawer.
 */
private fun MainActivity.menu(id: Int) = findViewById<NavigationView>(R.id.nv).menu.performIdentifierAction(id, 0)

/**
 * True when some view's text contains the string resource, ignoring case.
 */
private fun MainActivity.shows(id: Int) =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, getString(id), View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

/**
 * Returns picked as the picker's result, opens the editor from the intent the screen then starts,
 * lets edit act on it, and returns the editor's result code and intent to the main screen.
 */
private fun MainActivity.edit(picker: Intent, picked: Intent, edit: (CutOutActivity) -> Unit) {
        shadowOf(this).receiveResult(picker, Activity.RESULT_OK, picked)
        val started = shadowOf(this).nextStartedActivity
        val editor = Robolectric.buildActivity(CutOutActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        edit(editor)
        shadowOf(this).receiveResult(started, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
        @Test
        fun startShowsEmptyStateBannerAndDrawerThatRatesAndShares() {
                val activity = startMain()
                assertEquals(View.VISIBLE, activity.projectsEmpty!!.visibility)
                assertEquals(View.GONE, activity.recyclerView!!.visibility)
                assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adView).visibility)
                activity.click(R.id.home_icon)
                assertTrue(activity.findViewById<DrawerLayout>(R.id.activity_main).isDrawerOpen(activity.findViewById<View>(R.id.nv)))

                activity.menu(R.id.rate)
                assertEquals("market://details?id=io.norverex.backgrounderaser", shadowOf(activity).nextStartedActivity.dataString)
                val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=io.norverex.backgrounderaser"))
                shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo())
                // With this page resolvable and unresolvable starts now failing, the second rate
                // opens the web page instead of the market address.
                shadowOf(activity.application).checkActivities(true)
                activity.menu(R.id.rate)
                assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)

                activity.menu(R.id.share)
                assertTrue(ShadowDialog.getLatestDialog().isShowing)
        }

        @Test
        fun listShowsPngProjectsNewestFirstToViewEditAndDelete() {
                // Seven pictures with rising modification times, plus a non-PNG file that must not
                // be listed.
                for (i in 1..7) {
                        picture(File(projects, "Project$i.png"), i * 100000L)
                }
                File(projects, "notes.txt").writeText("")
                val activity = startMain()
                assertEquals((7 downTo 1).map { "Project$it.png" }, activity.adapter!!.files.map { it.name })
                assertEquals(View.VISIBLE, activity.arrow!!.visibility)

                // Row 0 is the newest, Project7.png; tapping its image opens the zoom dialog.
                activity.click(R.id.image, 0)
                val fragment = activity.supportFragmentManager.fragments.single() as PhotoViewFragment
                assertTrue(fragment.dialog!!.isShowing)
                // 200 is the width picture writes, so the dialog shows that file itself.
                assertEquals(200, ((fragment.view as ImageView).drawable as BitmapDrawable).bitmap.width)
                activity.click(R.id.edit, 0)
                val editor = shadowOf(activity).nextStartedActivity
                assertEquals(CutOutActivity::class.java.name, editor.component!!.className)
                assertEquals(File(projects, "Project7.png").path, editor.data!!.path)

                activity.click(R.id.delete, 0)
                assertFalse(File(projects, "Project7.png").exists())
                assertEquals(6, activity.adapter!!.itemCount)
                assertEquals(View.INVISIBLE, activity.arrow!!.visibility)
        }

        @Test
        fun galleryNeedsPermissionAndTheErasedPictureIsSaved() {
                val activity = startMain()
                activity.click(R.id.fab_gallery)
                // Without storage permission the gallery button only requests it, and Robolectric
                // records that request as a started activity.
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
                assertEquals(listOf(PackageManager.ACTION_REQUEST_PERMISSIONS), activity.started())
                shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                activity.click(R.id.fab_gallery)
                assertEquals(listOf(Intent.ACTION_GET_CONTENT), activity.started())
                activity.edit(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Intent().setData(Uri.fromFile(picture(File(activity.cacheDir, "p.png"))))) {
                        val image = it.findViewById<ImageView>(R.id.image)
                        // The middle row, y 50, of the 200 by 100 bitmap, mapped into view
                        // coordinates so the editor's inverse maps it back.
                        val line = floatArrayOf(0f, 50f, 200f, 50f)
                        image.imageMatrix.mapPoints(line)
                        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, line[0], line[1], 0))
                        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, line[2], line[3], 0))
                        it.findViewById<View>(R.id.done).performClick()
                }
                // The erased picture is saved as Project1.png: the pixel on the line is
                // transparent, one 45 rows above stays red.
                val saved = BitmapFactory.decodeFile(File(projects, "Project1.png").path)
                assertEquals(0, Color.alpha(saved.getPixel(100, 50)))
                assertEquals(Color.RED, saved.getPixel(100, 5))
                assertEquals(listOf("Project1.png"), activity.adapter!!.files.map { it.name })
                assertEquals(2, Utils.incrementAndGetProjectNumber())
        }

        @Test
        fun cameraNeedsPermissionAndBackInTheEditorSavesNothing() {
                val activity = startMain()
                activity.click(R.id.fab_camera)
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
                // Newest first, so the camera opened after the permission request.
                assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, PackageManager.ACTION_REQUEST_PERMISSIONS), activity.started())
                activity.edit(Intent(MediaStore.ACTION_IMAGE_CAPTURE), Intent().putExtra("data", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888))) {
                        // Back leaves the editor without a result intent, so nothing is saved.
                        it.onBackPressed()
                }
                assertArrayEquals(arrayOf<String>(), projects.list())
        }

        @Test
        fun removeAdsIsRejectedUnpaidAndTurnsAdsOffWhenPaid() {
                val unpaid = startMain(InAppBillingService())
                // The default fake refuses purchases, so the rejected alert shows and ADS stays
                // true.
                unpaid.menu(R.id.remove_ads)
                assertTrue(unpaid.shows(R.string.payment_rejected_title))
                assertTrue(SimpleDataManager.getInstance().getBoolean("ADS", true))

                // This fake returns a buy intent, so the purchase flow goes on to launch it.
                val activity = startMain(object : InAppBillingService() {
                        override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String) =
                                Bundle().apply { putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE)) }
                })
                activity.menu(R.id.remove_ads)
                val purchase = Intent().putExtra("INAPP_PURCHASE_DATA", """{"productId":"remove_ads","purchaseToken":"t"}""")
                // Returns the purchase data under the request code the launched purchase used.
                shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, purchase)
                assertTrue(activity.shows(R.string.payment_complete_title))
                assertFalse(SimpleDataManager.getInstance().getBoolean("ADS", true))

                // A new screen reads the stored ADS value: no banner and no remove-ads item.
                val next = startMain()
                assertEquals(View.GONE, next.findViewById<View>(R.id.adView).visibility)
                assertNull(next.findViewById<NavigationView>(R.id.nv).menu.findItem(R.id.remove_ads))
        }
}
