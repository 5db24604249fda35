/*
 * Sets the common library up from an Application, then hosts one FragmentActivity with one
 * Fragment, both of which implement INetChangeProtocol so common can hand them the network mode.
 * The Application installs common before anything else uses it, points its log files at
 * example-log under filesDir, and forwards memory-trim levels to common.
 */
package com.melberen.example

import android.app.Application
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.melberen.common.install
import com.melberen.common.setDebugGlobal
import com.melberen.common.trimMemory
import com.melberen.common.utils.ActivityExt
import com.melberen.common.utils.INetChangeProtocol
import com.melberen.common.utils.log
import java.io.File

/**
 * An app that uses common: it sets the library up from its Application.
 */
class ExampleApp : Application() {

    override fun onCreate() {
        super.onCreate()
        install(this)
        // ExampleLauncher reads the log files back from this same folder.
        setDebugGlobal(false, logRoot = File(filesDir, "example-log").path)
        log("example", "ExampleApp started")
        ActivityExt.registerAppExitListener { println("exit listener: every Activity is gone") }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        trimMemory(level)
    }
}

class ExampleActivity : FragmentActivity(), INetChangeProtocol {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start, because after recreation the FragmentManager restores the tagged
        // fragment itself and a second add would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(ExampleFragment(), "example").commitNow()
        }
    }

    override fun netChanged(mode: Int) {
        println("ExampleActivity received network mode $mode")
    }
}

class ExampleFragment : Fragment(), INetChangeProtocol {

    override fun netChanged(mode: Int) {
        println("ExampleFragment received network mode $mode")
    }
}
