/*
 * Checks how network changes reach their receivers. After a 100 ms wait on the main looper, only
 * the latest mode is delivered, once, to the current activity, its fragments and every listener in
 * NetConnectService.netChangedListener. Losing a network other than the current one delivers
 * nothing.
 */
package com.melberen.common

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.melberen.common.utils.INetChangeProtocol
import com.melberen.common.utils.NetConnectService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * Records every mode it is given, so the test can compare the whole sequence.
 */
class NetFragment : Fragment(), INetChangeProtocol {
    val modes = mutableListOf<Int>()
    override fun netChanged(mode: Int) {
        modes += mode
    }
}

class NetActivity : FragmentActivity(), INetChangeProtocol {
    val modes = mutableListOf<Int>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // commitNow attaches the fragment before setup returns, so findFragmentByTag can find it.
        supportFragmentManager.beginTransaction().add(NetFragment(), "net").commitNow()
    }

    override fun netChanged(mode: Int) {
        modes += mode
    }
}

@RunWith(RobolectricTestRunner::class)
class NetChangeTest {

    @Test
    fun latestStateReachesActivityFragmentAndListeners() {
        val app = RuntimeEnvironment.getApplication()
        install(app)
        val activity = Robolectric.buildActivity(NetActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("net") as NetFragment
        val heard = mutableListOf<Int>()
        NetConnectService.netChangedListener += object : INetChangeProtocol {
            override fun netChanged(mode: Int) {
                heard += mode
            }
        }
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val looper = shadowOf(Looper.getMainLooper())
        val wifi = ShadowNetwork.newInstance(1)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

        callback.onAvailable(wifi)
        // Availability and then Wi-Fi capabilities arrive within one wait, yet only Wi-Fi, mode 2,
        // is delivered.
        callback.onCapabilitiesChanged(wifi, capabilities)
        // This is one millisecond short of the 100 ms delay, so no one has heard anything yet.
        looper.idleFor(Duration.ofMillis(99))
        assertEquals(emptyList<Int>(), heard)
        looper.idleFor(Duration.ofMillis(1))
        listOf(activity.modes, fragment.modes, heard).forEach { assertEquals(listOf(2), it) }

        // Network 2 was never reported, so its loss changes nothing.
        callback.onLost(ShadowNetwork.newInstance(2))
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(listOf(2), heard)

        callback.onLost(wifi)
        looper.idleFor(Duration.ofMillis(100))
        // Losing the Wi-Fi network gives mode 0, no network, so each receiver holds exactly 2 and
        // then 0.
        listOf(activity.modes, fragment.modes, heard).forEach { assertEquals(listOf(2, 0), it) }
    }
}
