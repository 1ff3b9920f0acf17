/*
 * Sets up the shared settings store at process start, before any screen reads it.
 */
package io.norverex.backgrounderaser

import android.app.Application

import io.norverex.backgrounderaser.util.SimpleDataManager

class App : Application() {
        override fun onCreate() {
                super.onCreate()
                SimpleDataManager.init(this)
        }
}
