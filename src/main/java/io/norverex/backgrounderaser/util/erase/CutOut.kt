/*
 * Starts the erasing screen for a picture and reads back the picture address it returns.
 */
package io.norverex.backgrounderaser.util.erase

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CutOut {
        fun activity() = ActivityBuilder()

        /**
         * Throws when the result has no intent or no data, as when the editor is left with back.
         */
        fun getUri(data: Intent?): Uri = data!!.data!!

        class ActivityBuilder {
                private var source: Uri? = null

                fun src(source: Uri) = apply { this.source = source }

                fun start(activity: Activity) {
                        activity.startActivityForResult(Intent(activity, CutOutActivity::class.java).setData(source), 368)
                }
        }
}
