/*
 * Exposes a Context as a service, under type "context" by default.
 */
package com.prirorio.base.di.services

import android.content.Context
import com.prirorio.base.di.Service

class ContextAccessor(val context: Context, override val type: String = "context") : Service()
