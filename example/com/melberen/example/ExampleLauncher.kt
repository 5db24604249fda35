/*
 * Runs ExampleApp and ExampleActivity under Robolectric and plays the device side. It finds the
 * one network callback that common registered, reports a Wi-Fi network that comes and then goes,
 * and advances the main looper so the delayed notifications are delivered. Then it prints the log
 * files written under example-log and tears the activity down, which fires the exit listener.
 */
package com.melberen.example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.melberen.common.appFontScale
import com.melberen.common.utils.ActivityExt
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/**
 * Does the host's part: Robolectric starts ExampleApp and ExampleActivity as a device would, and
 * the device's network comes and goes through the callback that common registered.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleLauncher {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        println("top activity: ${ActivityExt.getTopActivity()?.javaClass?.simpleName}")
        println("font scale: $appFontScale")

        // single() fails unless install registered exactly one callback.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val wifi = ShadowNetwork.newInstance(1)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        println("device: Wi-Fi connected")
        callback.onAvailable(wifi)
        callback.onCapabilitiesChanged(wifi, capabilities)
        // Notifications wait 100 ms on the main looper (NetChangeTest sees nothing at 99 ms), so
        // this idles the full delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        println("device: Wi-Fi lost")
        callback.onLost(wifi)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        File(app.filesDir, "example-log").listFiles()?.forEach {
            println("log file ${it.name}:")
            it.forEachLine { line -> println("  $line") }
        }
        // Destroying the only activity brings the alive count to zero and runs the exit listener.
        activity.pause().stop().destroy()
    }
}
