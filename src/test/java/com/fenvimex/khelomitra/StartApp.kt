/*
 * Launches MainActivity through ActivityScenario under Robolectric with native graphics and moves
 * the Compose test clock forward. It then reads WindowManagerGlobal by reflection to get every
 * attached root view and renders each one into a bitmap written under target/screens. The Compose
 * rule is created empty because ActivityScenario starts the activity; the rule only supplies the
 * clock and the idle wait.
 */
package com.fenvimex.khelomitra

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way Android launches it, on a phone-sized screen, waits past the splash and
 * saves a PNG of each open window (the activity's and any dialog's), printing each file's path.
 * Run it with `mvn -B test -Dtest=StartApp`; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Moves the Compose test clock 3000 ms ahead instead of sleeping, then waits for
            // Compose to go idle before anything is drawn.
            compose.mainClock.advanceTimeBy(3_000)
            compose.waitForIdle()
            val dir = File("target/screens").apply { mkdirs() }
            // Every window the app has open, in the order they were added.
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
            windows.filterIsInstance<View>().forEachIndexed { index, view ->
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Index 0 is the first window added, the activity's own; later windows are
                // numbered from 1.
                val file = File(dir, if (index == 0) "window.png" else "dialog-$index.png")
                file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                println("Saved ${file.absolutePath}")
            }
        }
    }
}
