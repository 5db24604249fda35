/*
 * Runs install as a secondary process named <package>:push. It checks that install empties a
 * WebView data lock file that another handle still locks, registers no network callback, and names
 * its log files after the process suffix.
 */
package com.melberen.common

import android.app.ActivityManager
import android.net.ConnectivityManager
import android.os.Process
import com.melberen.common.utils.log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OtherProcessTest {

    @Test
    fun pushProcessSkipsNetworkReplacesHeldLockAndPrefixesLogs() {
        val app = RuntimeEnvironment.getApplication()
        val process = "${app.packageName}:push"
        ShadowApplication.setProcessName(process)
        // getCurProcessName looks this process up by pid in the running process list, so the entry
        // must carry myPid.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
                listOf(ActivityManager.RunningAppProcessInfo(process, Process.myPid(), null)))
        val lock = File(app.dataDir, "app_webview_$process/webview_data.lock")
        lock.parentFile!!.mkdirs()
        lock.writeText("stale")

        // The lock is held while install runs; afterwards the file exists but is empty.
        RandomAccessFile(lock, "rw").use {
            it.channel.lock()
            install(app, false)
        }

        assertTrue(lock.exists())
        assertEquals(0L, lock.length())
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())

        val logRoot = File(app.filesDir, "logs")
        setDebugGlobal(false, logRoot = logRoot.path)
        log("push", "from push")
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // The part after the colon joins the prefix, giving Logpush_ and the day rather than Log_.
        assertTrue(File(logRoot, "Logpush_$today.xlog").readText().contains("from push"))
    }
}
