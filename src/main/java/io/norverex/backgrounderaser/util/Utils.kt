/*
 * Numbering and file locations for saved projects.
 */
package io.norverex.backgrounderaser.util

import android.os.Environment

import java.io.File

object Utils {
        fun incrementAndGetProjectNumber(): Int {
                // An unset counter counts as 0, so a fresh install gets 1, then 2, and the count
                // persists across launches.
                val number = SimpleDataManager.getInstance().getInt("PROJECT_NUMBER", 0) + 1
                SimpleDataManager.getInstance().saveInt("PROJECT_NUMBER", number)
                return number
        }

        fun getFileWithoutSaving(name: String): File {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BacgroundEraser")
                dir.mkdirs()
                return File(dir, name)
        }
}
