/*
 * Converts org.json trees into plain Kotlin maps and lists, and reads single fields with a
 * fallback instead of throwing. toMap and toList call each other, so nested objects and arrays
 * become nested maps and lists at any depth. The typed getters read each field as a string, trim
 * it and parse the text. A missing key or unparseable text returns the caller's default. The array
 * and object getters return null instead.
 */
package com.prirorio.base.utils

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JSONUtils {

    //PUBLIC TO MAP
    fun jsonToMap(json: JSONObject): Map<String, Any> {
        return if (json === JSONObject.NULL) HashMap() else JSONUtils.toMap(json)

    }

    @Throws(JSONException::class)
    fun toMap(`object`: JSONObject): Map<String, Any> {
        val map = HashMap<String, Any>()

        val keys = `object`.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // A JSONObject.NULL value matches neither branch below, so it is stored as the
            // sentinel rather than as a Kotlin null.
            var value = `object`.get(key)

            if (value is JSONArray) {
                value = toList(value)
            } else if (value is JSONObject) {
                value = toMap(value)
            }
            map[key] = value
        }
        return map
    }

    @Throws(JSONException::class)
    fun toList(array: JSONArray): List<Any> {
        val list = ArrayList<Any>()
        // When length is 0 the range is empty, giving an empty list; element order is preserved.
        for (i in 0..array.length()-1) {
            var value = array.get(i)
            if (value is JSONArray) {
                value = toList(value)
            } else if (value is JSONObject) {
                value = toMap(value)
            }
            list.add(value)
        }
        return list
    }

    //STRINGS
    fun getString(jsonObject: JSONObject, name: String, defaultValue: String): String {
        try {
            // The trim strips every character up to and including a space, control characters too.
            val string = jsonObject.getString(name).trim { it <= ' ' }
            // The literal text "null" yields an empty string, not the default.
            return if (string == "null") "" else string
        } catch (e: JSONException) {
            return defaultValue
        }

    }

    fun getUTF8String(jsonObject: JSONObject, name: String, defaultValue: String): String {
        try {
            // Encodes with the platform default charset and decodes as UTF-8, so the text comes
            // back unchanged whenever the default is UTF-8, as on Android.
            val string = String(jsonObject.getString(name).trim { it <= ' ' }.toByteArray(), Charset.forName("UTF-8"))
            return if (string == "null") "" else string
        } catch (e: JSONException) {
            return defaultValue
        } catch (e: UnsupportedEncodingException) {
            return defaultValue
        }

    }

    //INT
    fun getInt(jsonObject: JSONObject, name: String, defaultValue: Int): Int {
        try {
            val string = jsonObject.getString(name).trim { it <= ' ' }
            // Decimal text such as "3.0" throws NumberFormatException, so the default is returned.
            return string.toInt()
        } catch (e: JSONException) {
            return defaultValue
        } catch (e: NumberFormatException) {
            return defaultValue
        }

    }

    //FLOAT
    fun getFloat(jsonObject: JSONObject, name: String, defaultValue: Float): Float {
        try {
            val string = jsonObject.getString(name).trim { it <= ' ' }
            // Exponent text is accepted, so "1e3" parses to 1000.0.
            return string.toFloat()
        } catch (e: JSONException) {
            return defaultValue
        } catch (e: NumberFormatException) {
            return defaultValue
        }

    }

    //DOUBLE
    fun getDouble(jsonObject: JSONObject, name: String, defaultValue: Double): Double {
        try {
            val string = jsonObject.getString(name).trim { it <= ' ' }
            return string.toDouble()
        } catch (e: JSONException) {
            return defaultValue
        } catch (e: NumberFormatException) {
            return defaultValue
        }

    }

    //BOOLEAN
    fun getBoolean(jsonObject: JSONObject, name: String, defaultValue: Boolean): Boolean {
        try {
            val string = jsonObject.getString(name).trim { it <= ' ' }
            // Only "1" or "true", case-sensitive, give true. Any other present value, such as
            // "TRUE" or "yes", gives false; the default applies only when the read fails.
            return string == "1" || string == "true"

        } catch (e: JSONException) {
            return defaultValue
        }

    }

    //ARRAYS
    fun getJSONArray(jsonObject: JSONObject, name: String): JSONArray? {
        try {
            // Returns null when the key is missing or its value is not an array.
            return jsonObject.getJSONArray(name)
        } catch (e: JSONException) {
            return null
        }

    }

    //OBJECTS
    fun getJSONObject(jsonObject: JSONObject, name: String): JSONObject? {
        try {
            return jsonObject.getJSONObject(name)
        } catch (e: JSONException) {
            return null
        }

    }

    fun getJSONObject(jsonArray: JSONArray, idx: Int): JSONObject? {
        try {
            // Returns null when the index is out of range or the element is not an object.
            return jsonArray.getJSONObject(idx)
        } catch (e: JSONException) {
            return null
        }

    }
}
