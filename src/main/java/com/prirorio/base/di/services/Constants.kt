/*
 * Subclasses supply the version code and preferences file name, under type "constants".
 */
package com.prirorio.base.di.services

import com.prirorio.base.di.Service

abstract class Constants : Service() {
    override val type = "constants"

    abstract val versionCode: Int
    abstract val sharedPrefsFileName: String
}
