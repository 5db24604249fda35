package com.melberen.common.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.melberen.common.appFontScale
import com.melberen.common.contextGlobal
import com.melberen.common.delegate.Preference

object ActivityExt {

    private var appFirstInstalled by Preference("app.install", true, "preference.system")
    
    val lifecycleCallbacks = InnerLifecycleCallbacks()
    
    /**
     * Read once when the object is initialised, so it keeps the stored value even after
     * onActivityCreated clears the preference during this process run.
     */
    val appFirstInstall = appFirstInstalled
    
    var activityAliveCount = 0
        private set


    private val allActivities = ArrayList<Activity>()
    private val exitAllActivityNotifies = HashSet<Runnable>()
    private var appFirstStart = true


    fun getNetChangeImpl(): List<Activity> = allActivities.filter { it is INetChangeProtocol }

    fun finishAllActivity() {
        //结束
        allActivities.forEach { it.finish() }
        allActivities.clear()
        activityAliveCount = 0
        NetConnectService.release()
    }

    fun getTopActivity(): Activity? {
        if(allActivities.isEmpty()){
            return null
        }

        (allActivities.size - 1).let {
            // Only the most recently added activity is checked; if it is finishing or destroyed,
            // null is returned rather than an earlier one.
            allActivities[it].let { content -> if (content.isFinishing.not() && content.isDestroyed.not()) {
                return content
            } }
        }
        return null
    }

    // 根据类名 进行关闭
    fun assignActivityExit(cls: Class<*>) {
        allActivities.iterator().let {
            while (it.hasNext()) {
                it.next().apply {
                    // Exact class match, so subclasses stay open. Removal goes through the
                    // iterator to avoid ConcurrentModificationException.
                    if (cls == javaClass) {
                        it.remove()
                        finish()
                    }
                }
            }
        }
    }

    fun registerAppExitListener(runnable: Runnable) {
        exitAllActivityNotifies.add(runnable)
    }


    class InnerLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        val eventTimestamp = HashMap<Int, Long>()

        private var activityStartCount = 0


        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            val scale = activity.resources.displayMetrics.density
            // Replaces the system font scale with appFontScale, e.g. density 2.75 and appFontScale
            // 1.0 give scaledDensity 2.75 whatever the system font size is.
            activity.resources.displayMetrics.scaledDensity = scale * appFontScale

            activityAliveCount++
            val _debug = activityAliveCount
            allActivities.add(activity)

            if (eventTimestamp.isNotEmpty()) {
                eventTimestamp.clear()
            }

            // appFirstStart is reset only by a new process, so this block runs once per process,
            // on the first activity created.
            if (appFirstStart) {
                appFirstStart = false
                if (appFirstInstall) {
                    appFirstInstalled = false
                }
                log("default", "当前App环境:${getAppEnvironment()}")

                if(appPrivacyHasGrant()){
                    runCatching {
                        // Loaded by name only after privacy consent; runCatching absorbs a missing
                        // class or a failing constructor.
                        Class.forName("com.melberen.oaid.OaIdGenerator").getConstructor(Context::class.java).newInstance(contextGlobal)
                    }
                }
            }

        }


        override fun onActivityStopped(activity: Activity) {
            // Counts started but not yet stopped activities; 0 means none is visible.
            // onActivityResumed sets appBackground back to false.
            activityStartCount--
            if (activityStartCount == 0) {
                appBackground = true
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            allActivities.remove(activity)
            activityAliveCount--
            if (activityAliveCount <= 0) {
                appExit()
            }
        }


        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityStarted(activity: Activity) {
            activityStartCount++

        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityResumed(activity: Activity) {
            appBackground = false

        }



        fun appExit() {
            exitAllActivityNotifies.forEach {
                it.run()
            }

        }
    }
}
