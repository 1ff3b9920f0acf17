/*
 * Boolean and int settings kept in one private preferences file named settings, reached through a
 * single instance that init creates.
 */
package io.norverex.backgrounderaser.util

import android.content.Context
import android.content.SharedPreferences

class SimpleDataManager private constructor(private val preferences: SharedPreferences) {
        fun getBoolean(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)

        /**
         * apply writes asynchronously, but later reads through the same preferences already see
         * the new value.
         */
        fun saveBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

        fun getInt(key: String, defaultValue: Int) = preferences.getInt(key, defaultValue)

        fun saveInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

        companion object {
                private lateinit var instance: SimpleDataManager

                fun init(context: Context) {
                        instance = SimpleDataManager(context.getSharedPreferences("settings", Context.MODE_PRIVATE))
                }

                // Throws if init has not run yet.
                fun getInstance() = instance
        }
}
