package com.dalvario.kitchen

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.dalvario.kitchen.stubs.StubServer
import java.io.File
import java.util.Properties
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-in server from stubs/, then MainActivity under
 * Robolectric pointed at it, prints the first screen's text and writes target/start-screen.png.
 * Argument: the server's port (default: a free one).
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val settings = Properties().apply { File("stubs/stub-server.properties").inputStream().use { load(it) } }
        val server = StubServer.start(args.firstOrNull()?.toInt() ?: 0,
            settings.getProperty("admin.email"), settings.getProperty("admin.password"))
        println("Stand-in server at ${server.baseUrl()}, login ${settings.getProperty("admin.email")}")
        System.setProperty("start.server", server.baseUrl())
        val result = JUnitCore.runClasses(StartScreen::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Run by StartApp only: its name keeps it out of the test run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @get:Rule val ui = createEmptyComposeRule()

    @Test
    fun show() {
        pointAt(System.getProperty("start.server"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ui.waitForIdle()
            println(ui.onRoot().printToString())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target").mkdirs()
                File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: target/start-screen.png")
            }
        }
    }
}
