package com.prirorio.cidnotifier1

import java.text.SimpleDateFormat
import java.util.Locale

object Constants {
    // The system property points a run at another server, such as the stand-in on this machine.
    val BASE_URL = System.getProperty("cidnotifier.baseUrl") ?: "http://203.0.113.10:6003"
    val API_URL = BASE_URL + "/api"

    const val NOTIFICATION_CHANNEL_POST = "missed_post"
    const val NOTIFICATION_CHANNEL_SYSTEM = "system"

    const val NOTIFICATION_ID_LOGOUT = 0
    const val NOTIFICATION_ID_NEW_LOGIN = 1

    val DATETIME_PARSER = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    val DATETIME_FORMATTER = SimpleDateFormat("yyyy-MM-dd, hh:mm a", Locale.US)
    val DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd", Locale.US)
}
