/*
 * Tracks device connectivity and forwards each change to interested objects on the main thread.
 * register installs a NetworkCallbackImpl whose callbacks turn system events into mode codes and
 * pass them to netChange. netChange drops repeats of the stored netState and posts a message that
 * is held back 100 ms. The handler then calls netChangeNotice to fan out the mode. release
 * unregisters the callback, and register can install a new one afterwards.
 */
package com.melberen.common.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.fragment.app.FragmentActivity
import com.melberen.common.contextGlobal

object NetConnectService {

    // 3: 可用, 2: WiFi, 1: 蜂窝, -2: WiFi 断开, -1: 其他断开, 0: 无网络, -3: 未初始化
    @Volatile
    private var netState = -3


    /**
     * Message what 0 carries the mode in arg1, so delivery always happens on the main looper.
     */
    private val netHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    netChangeNotice(msg.arg1)
                }
            }
        }
    }


    private var networkCallback: NetworkCallbackImpl? = null

    /**
     * 网络变化监听者
     */
    val netChangedListener = HashSet<INetChangeProtocol>()

    /**
     * Each object from getNetChangeImpl tells its fragments first and then itself, followed by the
     * global context and then netChangedListener; a Throwable ends the notifications that remain.
     */
    private fun netChangeNotice(mode: @Connectivity Int) {
        try {
            ActivityExt.getNetChangeImpl().forEach {
                it.runOnUiThread {
                    if(it is FragmentActivity){
                        it.supportFragmentManager.fragments.forEach {
                            if (it is INetChangeProtocol){
                                it.netChanged(mode)
                            }
                        }
                    }
                    (it as INetChangeProtocol).netChanged(mode)
                }
            }

            if(contextGlobal is INetChangeProtocol){
                (contextGlobal as INetChangeProtocol).netChanged(mode)
            }

            netChangedListener.forEach {
                it.netChanged(mode)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * netState updates at once, but removing the pending message means only the last mode within
     * 100 ms is delivered. For example, losing the only WiFi network sends -2 and then 0, and
     * listeners see just 0.
     */
    private fun netChange(mode: @Connectivity Int) {
        if (mode == netState) {
            return
        } else {
            netState = mode
        }
        netHandler.let {
            if (it.hasMessages(0)) {
                it.removeMessages(0)
            }
            it.sendMessageDelayed(Message().apply {
                what = 0
                arg1 = mode
            }, 100)
        }
    }

    fun register() {
        // The null check keeps repeated calls from registering a second callback.
        if (networkCallback == null) {
            networkCallback = NetworkCallbackImpl().also {
                (contextGlobal.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .registerNetworkCallback(NetworkRequest.Builder().build(), it)
            }
        }
    }


    @SuppressLint("NewApi")
    fun release() {
        networkCallback?.let { callback ->
            (contextGlobal.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(callback)
            // Clearing the field lets register install a new callback later.
            networkCallback = null
        }
    }

    /**
     * netMap keys networks by toString() and holds the mode each one last reported; hasNet is true
     * until that map empties.
     */
    class NetworkCallbackImpl : ConnectivityManager.NetworkCallback() {

        //当前可用网络
        private val netMap: HashMap<String, Int> = HashMap()

        //当前网络是否可用
        private var hasNet: Boolean = false


        override fun onAvailable(network: Network) {
            // Only the first onAvailable after startup or after losing every network emits 3.
            if (hasNet.not()) {
                hasNet = true
                netChange(3)
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            try {
                // WiFi is checked first, so a network with both transports is recorded as 2.
                if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                    netMap[network.toString()] = 2
                    netChange(2)

                } else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                    netMap[network.toString()] = 1
                    netChange(1)
                } else {
                    log("default", networkCapabilities.toString())
                }
            } catch (e: Throwable) {
            }

        }

        override fun onLost(network: Network) {
            // Networks never recorded by onCapabilitiesChanged produce no change here.
            netMap[network.toString()]?.let {
                val mode = if (it == 2) {
                    -2
                } else {
                    -1
                }
                netChange(mode)

                netMap.remove(network.toString())
                // Resetting hasNet after the last loss lets the next onAvailable emit 3 again.
                if (netMap.isEmpty()) {
                    netChange(0)
                    hasNet = false
                }
            }
        }

    }
}
