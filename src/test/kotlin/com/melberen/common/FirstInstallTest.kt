/*
 * Checks the first-install flag: it reads true on a fresh install, and creating an activity stores
 * app.install as false in preference.system. The flag seen in this process still stays true
 * afterwards.
 */
package com.melberen.common

import android.app.Activity
import android.content.Context
import com.melberen.common.utils.ActivityExt
import com.melberen.common.utils.appPrivacyGrant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirstInstallTest {

    @Test
    fun firstRunIsStoredAsDoneOnceAnActivityIsCreated() {
        val app = RuntimeEnvironment.getApplication()
        install(app)
        assertTrue(ActivityExt.appFirstInstall)
        // With consent given the optional OAID generator is looked up; its absence is harmless.
        appPrivacyGrant = true

        Robolectric.buildActivity(Activity::class.java).setup()

        val preferences = app.getSharedPreferences("preference.system", Context.MODE_PRIVATE)
        // Because the default is true, this passes only if false was actually written.
        assertFalse(preferences.getBoolean("app.install", true))
        assertTrue(ActivityExt.appFirstInstall)
    }
}
