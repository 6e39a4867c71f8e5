/*
 * Default hooks do nothing, except onLoggingOut, which runs its done callback straight away.
 */
package com.prirorio.base.di.services

import com.prirorio.base.di.Service

open class Callbacks : Service() {
    override val type = "callbacks"

    open fun onLoggingOut(done: () -> Unit) {
        done()
    }

    open fun onLoggedIn() {}

    open fun onLoggedOut() {}
}
