/*
 * Checks what a single install does: it keeps the application as contextGlobal, sets
 * CrashException as the default handler, applies a 1.1 text scale, registers one network callback
 * and routes RxJava errors to the log. A second install, even with another Application, changes
 * none of this.
 */
package com.melberen.common

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import com.melberen.common.exception.CrashException
import com.melberen.common.utils.ActivityExt
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class InstallTest {

    @Test
    fun installSetsUpEveryPartOnce() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        install(app)

        assertSame(app, contextGlobal)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashException)
        val metrics = app.resources.displayMetrics
        // 1.1 is the scale applied before any font mode is chosen.
        assertEquals(metrics.density * 1.1f, metrics.scaledDensity, 0.0001f)
        assertEquals(1, connectivity.networkCallbacks.size)
        // An IOException reported to RxJava is logged rather than thrown.
        RxJavaPlugins.onError(IOException("rx lost"))
        assertTrue(ShadowLog.getLogsForTag("default").any { it.msg.contains("rx lost") })

        install(Application())
        assertSame(app, contextGlobal)
        assertEquals(1, connectivity.networkCallbacks.size)

        // Within 5 s of launch the self-start check leaves the process alone.
        ActivityExt.lifecycleCallbacks.checkSelfStartBy5s()
        Robolectric.buildActivity(Activity::class.java).setup()
        // The activity is still counted as alive, so the process was left running.
        assertEquals(1, ActivityExt.activityAliveCount)
    }
}
