/*
 * Checks that the LARGE font mode sets the text scale to 1.3 times density on the application's
 * display metrics. It checks this again on each new activity's metrics, even after the global
 * value was reset.
 */
package com.melberen.common

import android.app.Activity
import com.melberen.common.model.FontType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FontScaleTest {

    @Test
    fun largeModeScalesGlobalAndNewActivities() {
        val app = RuntimeEnvironment.getApplication()
        install(app)
        setAppFontMode(FontType.LARGE)
        val global = app.resources.displayMetrics
        assertEquals(global.density * 1.3f, global.scaledDensity, 0.0001f)
        // The system may reset the global value; each new Activity gets the app's scale again.
        global.scaledDensity = global.density

        // This activity is created after the reset, so only common's per-activity step can bring
        // back the 1.3 scale.
        val metrics = Robolectric.buildActivity(Activity::class.java).setup().get().resources.displayMetrics
        assertEquals(metrics.density * 1.3f, metrics.scaledDensity, 0.0001f)
    }
}
