package com.melberen.common.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Process
import com.melberen.common.appFontScale
import com.melberen.common.contextGlobal
import com.melberen.common.delegate.Preference
import kotlin.system.exitProcess

object ActivityExt {

    private val allActivities = ArrayList<Activity>()

    /**
     * 退出App时
     */
    private val exitAllActivityNotifies = HashSet<Runnable>()

    private var appFirstInstalled: Boolean by Preference("app.install", true, "preference.system")
    private var appFirstStart = true
    val lifecycleCallbacks = InnerLifecycleCallbacks()
    /**
     * Read once when the object is created, before the first onActivityCreated writes false, so it
     * stays true for the whole first run after install.
     */
    val appFirstInstall = appFirstInstalled
    var activityAliveCount = 0
        private set

    val netChangeImpl: List<Activity>
        get() = allActivities.filter { it is INetChangeProtocol }

    fun finishAllActivity() {
        allActivities.forEach { it.finish() }
        allActivities.clear()
        activityAliveCount = 0
        NetConnectService.release()
    }

    val topActivity: Activity?
        get() {
            if (allActivities.isEmpty()) {
                return null
            }
            // 从栈顶向下找第一个仍存活的 Activity
            for (i in allActivities.size - 1 downTo 0) {
                val item = allActivities[i]
                if (!item.isFinishing && !item.isDestroyed) {
                    return item
                }
            }
            return null
        }

    fun assignActivityExit(cls: Class<*>) {
        // The explicit iterator lets items be removed during the loop without a
        // ConcurrentModificationException.
        val iterator = allActivities.iterator()
        while (iterator.hasNext()) {
            val activity = iterator.next()
            if (cls == activity::class.java) {
                iterator.remove()
                activity.finish()
            }
        }
    }

    class InnerLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        private val launchTime = System.nanoTime()
        private var activityStartCount = 0

        val eventTimestamp = HashMap<Int, Long>()

        fun checkSelfStartBy5s() {
            // 5000000000 ns is 5 s. appFirstStart clears only when the first activity is created,
            // so this exits only if no activity was created within 5 s of the callbacks being
            // built.
            if (appFirstStart && System.nanoTime() - launchTime > 5000000000L) {
                finishAllActivity()
                Process.killProcess(Process.myPid())
                exitProcess(0)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            val displayMetrics = activity.resources.displayMetrics
            // Sets sp scaling from density times appFontScale, so text follows the app's own font
            // scale and not the system setting.
            displayMetrics.scaledDensity = displayMetrics.density * appFontScale

            activityAliveCount++
            allActivities.add(activity)
            if (eventTimestamp.isNotEmpty()) {
                eventTimestamp.clear()
            }

            if (appFirstStart) {
                appFirstStart = false

                if (appFirstInstall) {
                    appFirstInstalled = false
                }

                log("default", "当前App环境:$appEnvironment")

                if (appPrivacyHasGrant()) {
                    try {
                        // Loaded by reflection, so the app still runs without this class. Any
                        // Throwable, including ClassNotFoundException, is ignored.
                        Class.forName("com.melberen.oaid.OaIdGenerator")
                            .getConstructor(Context::class.java)
                            .newInstance(contextGlobal)
                    } catch (ignore: Throwable) {
                    }
                }
            }
        }

        override fun onActivityStarted(activity: Activity) {
            ++activityStartCount
        }

        override fun onActivityResumed(activity: Activity) {
            appBackground = false
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            // The app counts as in the background only when no started activity is left. Resume
            // clears the flag again.
            if (--activityStartCount == 0) {
                appBackground = true
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            allActivities.remove(activity)
            activityAliveCount--
            if (activityAliveCount <= 0) {
                appExit()
            }
        }

        fun appExit() {
            exitAllActivityNotifies.iterator().forEach { it.run() }
            NetConnectService.release()
        }
    }

    /**
     * APP 正常退出. `收到系统 kill 事件不会触发注册事件`
     */
    fun registerAppExitListener(runnable: Runnable) {
        this.exitAllActivityNotifies += runnable
    }
}
