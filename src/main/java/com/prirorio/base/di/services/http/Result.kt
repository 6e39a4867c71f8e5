/*
 * Mutable outcome of one request, filled in by the HttpClient parse methods.
 */
package com.prirorio.base.di.services.http

class Result {
    var code = 0
    var success = 0
    var messages = arrayOf<String>()
    var extra: Map<String, Any>? = null
}
