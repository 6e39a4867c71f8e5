package com.prirorio.cidnotifier1

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.prirorio.cidnotifier1.TestApi.find
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The host's part, as a phone's: starts the API server stand-in with stubs/data, launches the app
 * from its launcher intent, runs the main looper on and launches the screen the app starts next,
 * then prints that screen's texts and controls and saves its picture as target/screen.png.
 * Not one of the tests: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val port = java.net.URI(Constants.BASE_URL).port
        val server = ProcessBuilder("java", "stubs/ApiServer.java", port.toString(), "stubs/data")
            .redirectErrorStream(true).redirectOutput(File("target/api-server.log")).start()
        try {
            while (runCatching { java.net.Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100)
            val app = RuntimeEnvironment.getApplication()
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var activity: Activity? = null
            while (intent != null) {
                println("Starting ${intent.component!!.className}")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                intent = shadowOf(activity).nextStartedActivity
            }
            val root = activity!!.window.decorView
            println("Showing ${activity.javaClass.simpleName}: \"${activity.title}\"")
            for (view in root.find(TextView::class.java).filter { it.isShown }) {
                val id = if (view.id == View.NO_ID) "" else " #" + view.resources.getResourceEntryName(view.id)
                println("  ${view.javaClass.simpleName}$id text=\"${view.text}\" hint=\"${view.hint ?: ""}\"")
            }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture of the screen: target/screen.png")
        } finally {
            server.destroy()
        }
    }
}
