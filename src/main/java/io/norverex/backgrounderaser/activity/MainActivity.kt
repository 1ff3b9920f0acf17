/*
 * Lists the user's saved PNG projects from a pictures folder and lets the user start new ones from
 * the camera or gallery, or edit, zoom and delete existing ones. A picked image goes from
 * EasyImage to CutOut. When CutOut's result comes back, it is written as a numbered PNG into that
 * folder, media-scanned, and the list is rebuilt from disk. A stored "ADS" flag decides whether
 * banner and interstitial ads run, and a "remove_ads" purchase through the billing processor in
 * PaymentManager clears it. Billing is set up in onResume and released in onPause, and
 * onActivityResult routes results by request code, then to billing, then to the picker.
 */
package io.norverex.backgrounderaser.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.tapadoo.alerter.Alerter

import io.norverex.backgrounderaser.R
import io.norverex.backgrounderaser.adapter.ProjectsAdapter
import io.norverex.backgrounderaser.callbacks.ItemCallback
import io.norverex.backgrounderaser.fragments.PhotoViewFragment
import io.norverex.backgrounderaser.util.PaymentManager
import io.norverex.backgrounderaser.util.SimpleDataManager
import io.norverex.backgrounderaser.util.Utils
import io.norverex.backgrounderaser.util.erase.CutOut

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

class MainActivity : AppCompatActivity(), ItemCallback, BillingProcessor.IBillingHandler {
        /**
         * Request codes for the two permission prompts; onRequestPermissionsResult matches them so
         * that a grant opens the same picker the user tapped.
         */
        private val GALLERY_REQUEST_CODE = 7502
        private val CAMERA_REQUEST_CODE = 7500
        var recyclerView: RecyclerView? = null
        var arrow: ImageView? = null
        var adapter: ProjectsAdapter? = null
        /**
         * Assigned only in initAds, which runs only while the ADS flag is true; onActivityResult
         * touches it only under the same flag check.
         */
        private lateinit var mInterstitialAd: InterstitialAd
        var mGoogleBanner: AdView? = null
        /**
         * Newest-first PNG projects, rebuilt by refreshFiles; updateRecycler hands the new array
         * to the adapter.
         */
        var files = arrayOf<File>()
        val paymentsManager = PaymentManager()
        var projectsEmpty: TextView? = null
        /**
         * The property initializer builds one picker; onCreate builds another with the same
         * settings and replaces it.
         */
        var easyImage =
                EasyImage.Builder(this).allowMultiple(false).build()

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setContentView(R.layout.activity_main)

                val nv = findViewById<NavigationView>(R.id.nv)
                val drawer = findViewById<DrawerLayout>(R.id.activity_main)
                // Defaults to true, so ads stay on until checkPurchase stores false.
                val flag = SimpleDataManager.getInstance().getBoolean("ADS", true)
                if (flag) {
                        initAds()
                        initBanner()
                } else {
                        findViewById<AdView>(R.id.adView).visibility = View.GONE
                        // Dropping the menu entry keeps remove_ads from being offered once ads are
                        // already off.
                        nv?.menu?.removeItem(R.id.remove_ads)
                }

                projectsEmpty = findViewById<TextView>(R.id.projects_empty)
                recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                arrow = findViewById<ImageView>(R.id.arrow_down)

                recyclerView?.layoutManager =
                        LinearLayoutManager(this, RecyclerView.VERTICAL, false)

                easyImage = EasyImage.Builder(this).allowMultiple(false).build()
                // Runs after the views are looked up so its visibility changes apply, and before
                // the adapter is made so the adapter starts with the current array.
                refreshFiles()

                adapter = ProjectsAdapter(files, this)

                recyclerView?.adapter = adapter
                recyclerView?.setHasFixedSize(true)
                recyclerView?.setItemViewCacheSize(20)

                findViewById<ImageView>(R.id.home_icon).setOnClickListener {
                        drawer.openDrawer(nv)
                }

                // The listener returns true for every item, so any selection counts as handled,
                // even one with no branch below.
                nv?.setNavigationItemSelectedListener { menuItem ->
                        when (menuItem.itemId) {
                                R.id.rate -> {
                                        // Tries the store app's market URI first; if no activity
                                        // handles it, the web address is opened instead.
                                        try {
                                                startActivity(
                                                        Intent(
                                                                Intent.ACTION_VIEW,
                                                                Uri.parse("market://details?id=$packageName")
                                                        )
                                                )
                                        } catch (e: ActivityNotFoundException) {
                                                startActivity(
                                                        Intent(
                                                                Intent.ACTION_VIEW,
                                                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                                                        )
                                                )
                                        }
                                }

                                R.id.share -> {
                                        shareApp()
                                }
                                R.id.remove_ads -> {
                                        paymentsManager.bp.purchase(
                                                this,
                                                "remove_ads"
                                        )
                                }
                        }
                        true
                }
                findViewById<FloatingActionButton>(R.id.fab_camera).setOnClickListener {
                        val perms = arrayOf(Manifest.permission.CAMERA)

                        // The camera opens only when permission is already held; otherwise the
                        // request code makes onRequestPermissionsResult open it after a grant.
                        if (arePermissionsGranted(perms)) {
                                easyImage.openCameraForImage(this)
                        } else {
                                requestPermissionsCompat(perms, CAMERA_REQUEST_CODE)
                        }
                }
                findViewById<FloatingActionButton>(R.id.fab_gallery).setOnClickListener {
                        // The gallery button is gated on this storage permission string rather
                        // than on a read permission.
                        val perms = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

                        if (arePermissionsGranted(perms)) {
                                easyImage.openGallery(this)
                        } else {
                                requestPermissionsCompat(perms, GALLERY_REQUEST_CODE)
                        }
                }
        }

        override fun onResume() {
                super.onResume()
                // Paired with the release in onPause, so billing is live only while the screen is
                // in the foreground.
                paymentsManager.initBillingLate(this,this)
        }

        override fun onPause() {
                super.onPause()
                paymentsManager.releaseBillingInstance()
        }

        override fun onRequestPermissionsResult(
                requestCode: Int,
                permissions: Array<String>,
                grantResults: IntArray
        ) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)

                // grantResults can be empty if the prompt was interrupted, so that is checked
                // first; only index 0 matters because each request asks for one permission.
                if (requestCode == CAMERA_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        easyImage.openCameraForImage(this)
                } else if (requestCode == GALLERY_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        easyImage.openGallery(this)
                }
        }

        /**
         * Stops at the first permission that is not granted; an empty array returns true.
         */
        private fun arePermissionsGranted(permissions: Array<String>): Boolean {


                for (permission in permissions) {
                        if (ContextCompat.checkSelfPermission(
                                        this,
                                        permission
                                ) != PackageManager.PERMISSION_GRANTED
                        ) {
                                return false
                        }
                }
                return true
        }

        private fun requestPermissionsCompat(permissions: Array<String>, requestCode: Int) {
                ActivityCompat.requestPermissions(this, permissions, requestCode)
        }

        fun refreshFiles() {
                // The folder name is used exactly as written here, and save paths must agree with
                // it for projects to be listed.
                val dir =
                        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/BacgroundEraser/")

                // listFiles returns null when the folder is missing or is not a directory, which
                // becomes an empty list.
                files = if (dir.listFiles() == null) arrayOf() else dir.listFiles()!!
                // The extension check is case-sensitive, so a file ending in ".PNG" is not listed.
                files = files.filter {
                        it.extension == "png"
                }.toTypedArray()
                if (files.size > 1) {
                        files.sortByDescending { it.lastModified() }
                }

                if (files.isEmpty()) {
                        recyclerView?.visibility = View.GONE
                        projectsEmpty?.visibility = View.VISIBLE
                        arrow?.visibility = View.INVISIBLE
                } else {
                        recyclerView?.visibility = View.VISIBLE
                        projectsEmpty?.visibility = View.GONE
                        // The arrow shows only when more than six projects exist: 7 files make it
                        // visible, 6 keep it invisible.
                        if (files.size > 6) {
                                arrow?.visibility = View.VISIBLE
                        } else {
                                arrow?.visibility = View.INVISIBLE
                        }
                }
        }

        fun updateRecycler() {
                refreshFiles()
                // Only the array reference is swapped; any redraw depends on the adapter's files
                // setter.
                adapter?.files = files
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                super.onActivityResult(requestCode, resultCode, data)
                // A result with request code 368 takes the save path; any other result is offered
                // to billing first and then to the picker.
                if (requestCode == 368) {
                        if (resultCode == Activity.RESULT_OK) {
                                val resultUri = CutOut.getUri(data)
                                // The project number is taken before the save is tried, so a
                                // failed save still uses up that number.
                                val projectNumber = Utils.incrementAndGetProjectNumber()
                                val file = Utils.getFileWithoutSaving("Project$projectNumber.png")
                                val selectedBitmap = BitmapFactory.decodeFile(resultUri.path)
                                // On failure the partial file is deleted so it cannot appear in
                                // the list, and the alert names the file.
                                if (!saveToInternalStorage(selectedBitmap!!, file)) {
                                        file.delete()
                                        showAlert(getString(R.string.save_failed), file.name, false)
                                        return
                                }
                                val flag = SimpleDataManager.getInstance().getBoolean("ADS", true)
                                if (flag!!) {
                                        // No show call is needed here, because the listener set in
                                        // initAds shows the interstitial as soon as it loads.
                                        mInterstitialAd.loadAd(getBuilder().build())
                                }
                                // Scanning registers the new PNG with the media store so gallery
                                // apps can see it.
                                MediaScannerConnection.scanFile(
                                        this,
                                        arrayOf(file.path),
                                        arrayOf("image/jpeg", "image/png"),
                                        null
                                )
                                updateRecycler()
                        }
                } else if (!paymentsManager.bp.handleActivityResult(requestCode, resultCode, data)) {
                        easyImage.handleActivityResult(
                                requestCode,
                                resultCode,
                                data,
                                this,
                                object : DefaultCallback() {
                                        override fun onMediaFilesPicked(
                                                imageFiles: Array<MediaFile>,
                                                source: MediaSource
                                        ) {
                                                // Multiple selection is off, so only the first file
                                                // is used; CutOut starts for a result that comes
                                                // back to onActivityResult under code 368.
                                                CutOut.activity().src(
                                                        Uri.parse(
                                                                imageFiles[0].file.toURI()
                                                                        .toString()
                                                        )
                                                ).start(this@MainActivity)
                                        }

                                        override fun onImagePickerError(
                                                error: Throwable,
                                                source: MediaSource
                                        ) {
                                                error.printStackTrace()
                                        }

                                        override fun onCanceled(source: MediaSource) {}
                                })
                }
        }

        /**
         * Returns compress's own result, or false on any exception; the stream is closed in
         * finally either way. Quality 100 has no effect on PNG, which is lossless.
         */
        fun saveToInternalStorage(bitmapImage: Bitmap, destination: File): Boolean {
                var fos: FileOutputStream? = null
                try {
                        fos = FileOutputStream(destination)
                        // Use the compress method on the BitMap object to write image to the OutputStream
                        return bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)
                } catch (e: Exception) {
                        e.printStackTrace()
                        return false
                } finally {
                        try {
                                fos?.close()
                        } catch (e: IOException) {
                                e.printStackTrace()
                        }
                }
        }

        override fun onItemEdit(file: File?) {
                // An edited project comes back through onActivityResult and is saved under a new
                // project number, leaving the original file in place.
                CutOut.activity().src(Uri.parse(file?.toURI().toString())).start(this)
        }

        override fun onZoomPhoto(file: File?) {
                // newInstance is called on a throwaway fragment; the fragment it returns is the
                // one shown, tagged with its class name.
                val frag = PhotoViewFragment().newInstance(file)
                frag.show(supportFragmentManager, frag.javaClass.simpleName)
        }

        override fun onItemRemove(file: File?) {
                // The delete result is ignored; the list is rebuilt from disk, so it shows
                // whatever is still there.
                file?.delete()
                updateRecycler()
        }

        fun initAds() {
                MobileAds.initialize(this) { }
                mInterstitialAd = InterstitialAd(this)
                mInterstitialAd.adUnitId = getString(R.string.ad_interstitial_main_id)
                // Showing inside onAdLoaded means every loadAd call ends in a displayed
                // interstitial once the ad arrives.
                mInterstitialAd.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                                mInterstitialAd.show()
                        }
                }
        }

        fun initBanner() {
                mGoogleBanner = AdView(this)
                mGoogleBanner?.setAdSize(AdSize.SMART_BANNER)

                // The ad request goes to the AdView from the layout; the AdView built above is
                // cleared only after a purchase.
                findViewById<AdView>(R.id.adView).loadAd(
                        getBuilder().build()
                )
        }

        /**
         * Every caller gets a fresh builder with the same test devices registered, then builds its
         * own request.
         */
        fun getBuilder(): AdRequest.Builder {
                val builder = AdRequest.Builder()
                builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                builder.addTestDevice("5EB68D8D5E95DEC3253DB4B5089622FE")
                builder.addTestDevice("F0752AEC69484A65F81E89BC1978E657")
                builder.addTestDevice("7FBAA94E6EC0DB940FD63DE7C12CDCE2")
                builder.addTestDevice("8F97C84B0822B07D2DC239A95B66B650")
                return builder
        }


        override fun onProductPurchased(productId: String, details: TransactionDetails?) {
                // Acts only when checkPurchase flips the flag; a repeated callback for the same
                // product, once ads are already off, does nothing.
                if (checkPurchase(productId = productId)) {
                        // A zero delay still queues the back press behind the current callback, so
                        // the alert and ad removal below run first.
                        Handler().postDelayed(Runnable { onBackPressed() }, 0)

                        val title = getString(R.string.payment_complete_title)
                        val desc = getString(R.string.payment_complete_desc)

                        showAlert(title, desc, true)

                        mGoogleBanner?.removeAllViews()
                        findViewById<AdView>(R.id.adView).removeAllViews()
                        mGoogleBanner = null
                }
        }

        /**
         * One-way switch: it returns true only on the change from true to false for "remove_ads".
         * Every later call returns false.
         */
        private fun checkPurchase(productId: String): Boolean {
                val flag = SimpleDataManager.getInstance().getBoolean("ADS", true)
                if (flag == true && productId == "remove_ads") {
                        SimpleDataManager.getInstance().saveBoolean("ADS", false)
                        return true
                }
                return false
        }

        /**
         * Stops at the first owned product that turns ads off; if none does, every product is
         * checked and nothing changes.
         */
        private fun setAdsFromList() {
                paymentsManager.bp.listOwnedProducts().forEach {
                        if (checkPurchase(it)) {
                                return
                        }
                }
        }

        /**
         * Reapplies owned purchases, so an earlier remove_ads purchase turns ads off without a new
         * purchase callback.
         */
        override fun onPurchaseHistoryRestored() {
                setAdsFromList()
        }

        /**
         * Every billing error gets the same rejection alert; errorCode and error are not
         * inspected.
         */
        override fun onBillingError(errorCode: Int, error: Throwable?) {
                val title = getString(R.string.payment_rejected_title)
                val desc = getString(R.string.payment_rejected_desc)
                showAlert(title, desc, false)
        }

        /**
         * Same check as after a history restore, run as soon as the billing processor is ready.
         */
        override fun onBillingInitialized() {
                setAdsFromList()
        }
        /**
         * Success alerts use the success background and failures the error background; the icon is
         * hidden in both.
         */
        private fun showAlert(title: String, text: String, isSuccess: Boolean) {
                Alerter.create(this)
                        .setTitle(title)
                        .setText(text)
                        .setBackgroundColorRes(if (isSuccess) R.color.alerter_default_success_background else R.color.alert_default_error_background)
                        .hideIcon()
                        .show()
        }

        /**
         * Passed to the error dialog as its request code.
         */
        internal val REQUEST_GOOGLE_PLAY_SERVICES = 1002
        fun shareApp() {
                // Sharing needs Play services; without them, only a resolution dialog may appear
                // and nothing is shared.
                if (!isGooglePlayServicesAvailable()) {
                        acquireGooglePlayServices()
                } else {
                        val myIntent = Intent(Intent.ACTION_SEND)
                        // The message is the localized invitation text on one line and the store
                        // link on the next.
                        val shareMessage = String.format(
                                Locale.getDefault(), "%s\n%s",
                                getString(R.string.check_out_app),
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                        )
                        myIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                        myIntent.type = "text/plain"
                        startActivity(Intent.createChooser(myIntent, getString(R.string.share_using)))
                }

        }

        private fun isGooglePlayServicesAvailable(): Boolean {
                val googleApiAvailability = GoogleApiAvailability.getInstance()
                val status = googleApiAvailability.isGooglePlayServicesAvailable(this)
                return status == ConnectionResult.SUCCESS
        }

        private fun acquireGooglePlayServices() {
                val googleApiAvailability = GoogleApiAvailability.getInstance()
                val status = googleApiAvailability.isGooglePlayServicesAvailable(this)
                // For a status the user cannot resolve, no dialog is shown and the share tap has
                // no visible effect.
                if (googleApiAvailability.isUserResolvableError(status)) {
                        showGooglePlayServicesAvailabilityErrorDialog(status)
                }
        }

        internal fun showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode: Int) {
                val dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                        this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES
                )
                dialog.show()
        }
}
