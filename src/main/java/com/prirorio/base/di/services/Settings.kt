/*
 * Reads and writes typed values in one private SharedPreferences file whose name comes from the
 * Constants service. Each call looks the file up again. The static type of the value picks which
 * put overload runs.
 */
package com.prirorio.base.di.services

import android.content.Context
import com.prirorio.base.di.Service

class Settings(private val context: Context, private val constants: Constants, override val type: String = "settings") : Service() {

    fun getString(key: String) : String? {
        val sharedPrefs = context.getSharedPreferences(constants.sharedPrefsFileName, Context.MODE_PRIVATE)
        // A missing key gives null here; the other getters fall back to false, 0 and 0.0f instead.
        return sharedPrefs.getString(key, null)
    }

    fun put(key: String, value: String) {
        val sharedPrefsEdit = context.getSharedPreferences(constants.sharedPrefsFileName, Context.MODE_PRIVATE).edit()
        // apply() updates the in-memory values at once, so a following get sees the new value. It
        // writes to disk in the background and reports no failure.
        sharedPrefsEdit.putString(key, value).apply()
    }

    fun getBoolean(key: String) : Boolean {
        val sharedPrefs = context.getSharedPreferences(constants.sharedPrefsFileName, Context.MODE_PRIVATE)
        // Reading a key that was stored with a different type makes SharedPreferences throw
        // ClassCastException.
        return sharedPrefs.getBoolean(key, false)
    }

    fun put(key: String, value: Boolean) {
        val sharedPrefsEdit = context.getSharedPreferences(constants.sharedPrefsFileName, Context.MODE_PRIVATE).edit()
        sharedPrefsEdit.putBoolean(key, value).apply()
    }

    fun getInt(key: String) : Int {
        val sharedPrefs = context.getSharedPreferences(constants.sharedPrefsFileName, Context.MODE_PRIVATE)
        return sharedPrefs.getInt(key, 0)
    }

    fun put(key: String, value: Int) {
        val sharedPrefsEdit = context.getSharedPreferences(constants.sharedPrefsFileName, Context.MODE_PRIVATE).edit()
        sharedPrefsEdit.putInt(key, value).apply()
    }

    fun getFloat(key: String) : Float {
        val sharedPrefs = context.getSharedPreferences(constants.sharedPrefsFileName, Context.MODE_PRIVATE)
        return sharedPrefs.getFloat(key, 0.0f)
    }

    fun put(key: String, value: Float) {
        val sharedPrefsEdit = context.getSharedPreferences(constants.sharedPrefsFileName, Context.MODE_PRIVATE).edit()
        sharedPrefsEdit.putFloat(key, value).apply()
    }
}
