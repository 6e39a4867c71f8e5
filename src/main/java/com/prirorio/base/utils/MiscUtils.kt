/*
 * Holds stateless helpers: lenient JSON field readers that fall back to a caller default, a
 * two-pass photo decoder that downsamples large images, dp/pixel conversions that read display
 * metrics from the context fetched from Injector on each call, and a soft-keyboard toggle.
 */
package com.prirorio.base.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.ContextAccessor

import java.io.FileInputStream
import java.io.FileNotFoundException

import org.json.JSONException
import org.json.JSONObject

object MiscUtils {
    /**
     * Reads the field as a string and trims spaces and control characters. A literal "null" (what
     * JSONObject returns for a JSON null) becomes an empty string. Only a missing key returns
     * defaultValue.
     */
    fun getString(jsonObject: JSONObject, name: String, defaultValue: String): String {
        try {
            jsonObject.getString(name).trim { it <= ' ' }.let { return if (it == "null") "" else it }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return defaultValue
    }

    /**
     * Numbers stored either as JSON numbers or as strings both parse. A missing key, or text such
     * as "12.5" that toInt rejects, returns defaultValue.
     */
    fun getInt(jsonObject: JSONObject, name: String, defaultValue: Int): Int {
        try {
            return jsonObject.getString(name).trim { it <= ' ' }.toInt()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return defaultValue
    }

    /**
     * Only the text "1" yields true, so "true", "0" or any other present value yields false.
     * defaultValue is used only when the key is missing.
     */
    fun getBoolean(jsonObject: JSONObject, name: String, defaultValue: Boolean): Boolean {
        try {
            jsonObject.getString(name).trim { it <= ' ' }.let { return it == "1" }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return defaultValue
    }

    /**
     * The first pass reads only the dimensions. The scale then doubles while half the scaled size
     * on either side is still at least 1000; for example, 4000x3000 gives scale 4 and a 1000x750
     * bitmap. Returns null when the file isn't found.
     */
    fun decodeFile(photoPath: String): Bitmap? {
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            FileInputStream(photoPath).use { BitmapFactory.decodeStream(it, null, options) }
            val requiredSize = 1000
            var scale = 1

            while (options.outWidth / scale / 2 >= requiredSize
                    || options.outHeight / scale / 2 >= requiredSize) {
                scale *= 2
            }
            val options2 = BitmapFactory.Options()
            options2.inSampleSize = scale
            return FileInputStream(photoPath).use { BitmapFactory.decodeStream(it, null, options2) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    fun convertDP2Pixel(dp: Int): Int {
        val resources = Injector.instance.get<ContextAccessor>("context").context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * Divides by density relative to 160 dpi, so 90px at 480 dpi gives 30dp. Unlike
     * convertDP2Pixel, the result isn't truncated.
     */
    fun convertPixel2DP(px: Float): Float {
        val resources = Injector.instance.get<ContextAccessor>("context").context.resources
        val metrics = resources.displayMetrics
        return px / (metrics.densityDpi / 160f)
    }

    fun showKeyboard(show: Boolean, editText: EditText?) {
        if (editText == null) return
        if (show) {
            editText.requestFocus()
            val manager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
        } else {
            val manager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }
}
