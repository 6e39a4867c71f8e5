/*
 * Sends in-process broadcasts through LocalBroadcastManager, using the context held by
 * Broadcaster. Each broadcast carries the post id under the "id" extra, so receivers register for
 * POST_RECEIVED or POST_READ and read that key.
 */
package com.prirorio.cidnotifier1

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.prirorio.base.di.services.Broadcaster

class AppBroadcaster(context: Context) : Broadcaster(context) {
    fun sendPostReceived(id: String) {
        val intent = Intent(POST_RECEIVED)
        intent.putExtra("id", id)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun sendPostRead(id: String) {
        val intent = Intent(POST_READ)
        intent.putExtra("id", id)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    companion object {
        const val POST_RECEIVED = "post_received"
        const val POST_READ = "post_read"
    }
}
