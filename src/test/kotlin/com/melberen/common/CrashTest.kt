/*
 * Checks that common's crash handler logs an uncaught exception under tag crash before passing it,
 * unchanged, to the handler that was in place when install ran.
 */
package com.melberen.common

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CrashTest {

    @Test
    fun uncaughtExceptionIsLoggedThenHandedOn() {
        var handed: Throwable? = null
        var loggedBefore = false
        // Set before install, so CrashException saves it as the handler to pass on to.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            loggedBefore = ShadowLog.getLogsForTag("crash").any { it.msg.contains("boom") }
            handed = throwable
        }
        install(RuntimeEnvironment.getApplication())
        val boom = IllegalStateException("boom")

        Thread { throw boom }.apply { start() }.join()

        assertSame(boom, handed)
        assertTrue(loggedBefore)
    }
}
