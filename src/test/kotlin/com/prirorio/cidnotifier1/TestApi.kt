package com.prirorio.cidnotifier1

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.oauth.OAuthManager
import com.prirorio.cidnotifier1.apis.Auth
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * Starts the API server stand-in as the README does, on the port of the base address that the
 * build hands the tests, with a data folder of its own: one employee and ten posts a day apart,
 * the newest with an image. Its output is kept, for the texted codes and the request log.
 */
object TestApi {
    const val PHONE = "501234567"
    private var server: Process? = null
    private var lifetime = 0L
    val output: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(tokenLifetimeSeconds: Long = 3600) {
        if (server?.isAlive == true && lifetime == tokenLifetimeSeconds) return
        server?.apply { destroy(); waitFor() }
        val data = Files.createTempDirectory("api-data").toFile()
        File(data, "employees.txt").writeText("$PHONE\n")
        File(data, "posts.tsv").writeText((1..10).joinToString("") {
            "$it\t2026-11-${10 + it}T10:00:00\tPost $it\tBody of post $it${if (it == 4) " holiday" else ""}\t${if (it == 10) "img1" else ""}\n"
        })
        File(data, "images").mkdir()
        File("stubs/data/images/img1.png").copyTo(File(data, "images/img1.png"))
        val port = java.net.URI(Constants.BASE_URL).port.toString()
        val process = ProcessBuilder("java", "stubs/ApiServer.java", port, data.path, tokenLifetimeSeconds.toString())
            .redirectErrorStream(true).start()
        server = process
        lifetime = tokenLifetimeSeconds
        output.clear()
        Thread { process.inputStream.bufferedReader().forEachLine { output.add(it) } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 30000
        while (output.none { it.startsWith("API server stand-in") }) {
            assertTrue("the API server stand-in did not start: $output", process.isAlive && System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    /** Runs what is due on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, as the app's callbacks arrive from the server. */
    fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            idle()
            Thread.sleep(10)
        }
    }

    fun lastCode(phone: String = PHONE): String? =
        synchronized(output) { output.lastOrNull { it.startsWith("SMS to $phone: ") } }?.substringAfterLast(' ')

    /** The phone step's request, through the app's own Auth. */
    fun sendCode() {
        var sent = false
        Auth.sendCode(PHONE) { sent = it.success == 1 }
        await { sent }
    }

    /** Both sign-in steps through the app's own Auth and OAuthManager. */
    fun signIn(tokenLifetimeSeconds: Long = 3600) {
        start(tokenLifetimeSeconds)
        sendCode()
        var signedIn = false
        Injector.instance.get<OAuthManager>("oauth").login(PHONE, lastCode()!!) { success, _ -> signedIn = success }
        await { signedIn }
    }

    fun requests(line: String): Int = synchronized(output) { output.count { it == line } }

    /** Every view of the given type below this one, in drawing order. */
    fun <T> View.find(type: Class<T>): List<T> = (if (type.isInstance(this)) listOf(type.cast(this)) else listOf<T>()) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).find(type) } } ?: listOf())

    /** The text of the newest snackbar on the screen, if any. */
    fun snackbar(activity: Activity): String? = activity.window.decorView.find(TextView::class.java)
        .lastOrNull { it.id == com.google.android.material.R.id.snackbar_text }?.text?.toString()

    /** A user's fling to the end of the list, which ends in the scroll state changes the app listens for. */
    fun scrollToEnd(list: RecyclerView) {
        list.smoothScrollBy(0, 100000)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
    }
}
