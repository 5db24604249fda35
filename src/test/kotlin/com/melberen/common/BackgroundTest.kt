/*
 * Shows that the app counts as background only once every started activity has stopped, or when
 * common's trimMemory gets TRIM_MEMORY_UI_HIDDEN. A lower level such as TRIM_MEMORY_BACKGROUND
 * leaves the flag alone.
 */
package com.melberen.common

import android.app.Activity
import android.content.ComponentCallbacks2
import com.melberen.common.utils.appBackground
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {

    @Test
    fun backgroundWhenLastStartedStopsOrUiHidden() {
        install(RuntimeEnvironment.getApplication())
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertFalse(appBackground)

        // second is still started, so the app stays in the foreground.
        first.pause().stop()
        assertFalse(appBackground)
        second.pause().stop()
        assertTrue(appBackground)

        // Restarting one activity clears the flag again.
        second.start().resume()
        assertFalse(appBackground)
        trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        assertFalse(appBackground)
        trimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertTrue(appBackground)
    }
}
