/*
 * Checks that turning on common's debug logging in the main process deletes old xlog files and
 * writes new lines to today's file.
 */
package com.melberen.common

import com.melberen.common.utils.log
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DebugLogTest {

    @Test
    fun mainProcessDeletesOldLogsAndWritesToday() {
        val app = RuntimeEnvironment.getApplication()
        install(app)
        val day = SimpleDateFormat("yyyyMMdd", Locale.US)
        val root = File(app.filesDir, "logs").apply { mkdirs() }
        // With 7 passed below, the file that is eight days old is deleted, while the one that is a
        // day old stays.
        val old = File(root, "Log_${day.format(Date(System.currentTimeMillis() - 8 * 86400000L))}.xlog")
        val recent = File(root, "Log_${day.format(Date(System.currentTimeMillis() - 86400000L))}.xlog")
        old.writeText("old")
        recent.writeText("recent")

        setDebugGlobal(false, 7, root.path)
        log("debug", "line written")

        assertTrue(debugGlobal)
        // Deletion is not finished when setDebugGlobal returns, so the test polls for up to 5
        // seconds.
        val deadline = System.currentTimeMillis() + 5000
        while (old.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        assertFalse(old.exists())
        assertTrue(recent.exists())
        // In the main process the file name is Log_ followed by the day.
        assertTrue(File(root, "Log_${day.format(Date())}.xlog").readText().contains("line written"))
    }
}
