/*
 * Checks common's activity stack: counting alive activities, finding the top one, finishing by
 * class or finishing all but one. The exit listeners run, and the network callback is
 * unregistered, only when the last alive activity is destroyed. Robolectric controllers drive the
 * activities, so each step of create, finish and destroy can be checked.
 */
package com.melberen.common

import android.app.Activity
import android.net.ConnectivityManager
import com.melberen.common.utils.ActivityExt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A subclass of this is used to show that finishing by class does not reach subclasses.
 */
open class BaseActivity : Activity()

class SubActivity : BaseActivity()

@RunWith(RobolectricTestRunner::class)
class ActivityStackTest {

    @Test
    fun stackOperationsAndExitOnLastDestroyed() {
        val app = RuntimeEnvironment.getApplication()
        install(app)
        var exits = 0
        ActivityExt.registerAppExitListener { exits++ }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Rotating the only Activity destroys it before its new instance is created.
        val rotated = Robolectric.buildActivity(Activity::class.java).setup().recreate()
        assertEquals(0, exits)
        assertEquals(1, connectivity.networkCallbacks.size)

        val base = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val sub = Robolectric.buildActivity(SubActivity::class.java).setup()
        val top = Robolectric.buildActivity(Activity::class.java).setup()
        // Four: the recreated activity, base, sub and top.
        assertEquals(4, ActivityExt.activityAliveCount)

        top.get().finish()
        // top is finishing but not yet destroyed, and it is still no longer returned as the top.
        assertSame(sub.get(), ActivityExt.getTopActivity())

        ActivityExt.assignActivityExit(BaseActivity::class.java)
        assertTrue(base.get().isFinishing)
        assertFalse(sub.get().isFinishing)

        val last = Robolectric.buildActivity(Activity::class.java).setup()
        // Finishes every other activity, including last, which is newer than sub.
        ActivityExt.keepActivityExit(sub.get())
        assertTrue(last.get().isFinishing)
        assertSame(sub.get(), ActivityExt.getTopActivity())

        listOf(rotated, base, top, last).forEach { it.pause().stop().destroy() }
        assertEquals(0, exits)
        assertEquals(1, connectivity.networkCallbacks.size)
        // sub is the last alive activity, so only now does the exit listener run once and the
        // network callback go away.
        sub.pause().stop().destroy()
        assertEquals(1, exits)
        assertTrue(connectivity.networkCallbacks.isEmpty())

        // Activities finished all at once are counted down as each is destroyed.
        val old = listOf(Robolectric.buildActivity(Activity::class.java).setup(),
                Robolectric.buildActivity(Activity::class.java).setup())
        ActivityExt.finishAllActivity()
        Robolectric.buildActivity(Activity::class.java).setup()
        old.forEach { it.pause().stop().destroy() }
        assertEquals(1, exits)
        assertEquals(1, ActivityExt.activityAliveCount)
    }
}
