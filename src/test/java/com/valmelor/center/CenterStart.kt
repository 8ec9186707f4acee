/*
 * Opens the centre on a 360 by 640 dp xxhdpi screen, which is 1080 by 1920 pixels, the same size
 * Host.screenshot lays the decor view out at.
 */
package com.valmelor.center

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: does the host's part and no more. It opens the user centre over the game as the host app would, with
 * the stand-in SDK signed in, lets it load, prints the screen's texts and saves a screenshot to target/center.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class CenterStart {
    @Test
    fun start() {
        val center = Host.openCenter().get()
        // Waits until the avatar image has a drawable, so the screenshot includes it.
        Host.waitFor { center.findViewById<android.widget.ImageView>(R.id.userAvatar).drawable != null }
        // Prints visible, non-blank texts in depth-first order.
        Host.texts(center.window.decorView).forEach(::println)
        Host.screenshot(center, File("target/center.png"))
        println("screenshot: " + File("target/center.png").absolutePath)
    }
}
