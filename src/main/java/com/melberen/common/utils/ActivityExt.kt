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

/**
 * Activity的生命周期管理器
 */
object ActivityExt {
    /**
     * Stored in "preference.system". It is true until the first Activity is created after install.
     */
    private var appFirstInstalled by Preference("app.install", true,
            "preference.system")

    private val allActivities = ArrayList<Activity>()

    /**
     * 退出App时
     */
    private val exitAllActivityNotifies = HashSet<Runnable>()

    /**
     * This is the single instance that install registers.
     */
    val lifecycleCallbacks = InnerLifecycleCallbacks()

    /**
     * app是否是第一次安装
     * Read once when the object is initialised, so it keeps the stored value even after
     * onActivityCreated clears the preference during this process run.
     */
    val appFirstInstall = appFirstInstalled

    /**
     * 存活的Activity数量
     */
    var activityAliveCount = 0
        private set

    /**
     * Activity生命周期回调
     */
    class InnerLifecycleCallbacks : Application.ActivityLifecycleCallbacks{

        private var appFirstStart = true

        private val launchTime = System.nanoTime()

        /**
         * 进程启动超过5秒仍未创建过Activity
         * 此时结束所有Activity并退出进程
         */
        fun checkSelfStartBy5s(){
            // 5000000000 ns is 5 s. appFirstStart clears only when the first activity is created,
            // so this exits only if no activity was created within 5 s of the callbacks being
            // built.
            if (appFirstStart && System.nanoTime() - launchTime > 5000000000L){
                finishAllActivity()
                Process.killProcess(Process.myPid())
                exitProcess(0)
            }
        }

        val eventTimestamp = HashMap<Int, Long>()

        private var activityStartCount = 0

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Each Activity has its own Resources, so the global font scale is applied again here.
            // Replaces the system font scale with appFontScale, e.g. density 2.75 and appFontScale
            // 1.0 give scaledDensity 2.75 whatever the system font size is.
            activity.resources.displayMetrics.apply {
                scaledDensity = density * appFontScale
            }
            activityAliveCount++
            allActivities.add(activity)
            if (eventTimestamp.isNotEmpty()){
                eventTimestamp.clear()
            }
            // appFirstStart is reset only by a new process, so this block runs once per process,
            // on the first activity created.
            if (appFirstStart){
                appFirstStart = false
                // appFirstInstall keeps the value read at startup, so it stays true for this whole
                // process.
                if (appFirstInstall){
                    appFirstInstalled = false
                }
                log("default", "当前App环境:${getAppEnvironment()}")
                // The OAID generator is loaded by reflection only after privacy consent. If the
                // class is missing or fails, nothing happens.
                if (appPrivacyHasGrant()){
                    try {
                        Class.forName("com.melberen.oaid.OaIdGenerator")
                        .getConstructor(Context::class.java).newInstance(contextGlobal)
                    }catch (e: Throwable){

                    }
                }
            }
        }

        override fun onActivityStarted(activity: Activity) {
            activityStartCount++
        }

        override fun onActivityResumed(activity: Activity) {
            setAppBackground(false)
        }

        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {
            // When the started count falls to zero, no Activity is visible and the app is marked
            // as in the background.
            // onActivityResumed sets appBackground back to false.
            activityStartCount--
            if (activityStartCount == 0){
                setAppBackground(true)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {
            // Removes only the first matching entry.
            val iterator = allActivities.iterator()
            while (iterator.hasNext()){
                if (iterator.next() == activity){
                    iterator.remove()
                    break
                }
            }
            activityAliveCount--
            // A configuration change (e.g. rotation) destroys the Activity before its new instance
            // is created, so that is not an exit.
            if (activityAliveCount <= 0 && !activity.isChangingConfigurations){
                appExit()
            }
        }

        /**
         * 所有Activity销毁后执行退出回调并释放网络监听
         */
        fun appExit() {
            // Listeners are never removed, so they run on each exit.
            exitAllActivityNotifies.forEach {
                it.run()
            }
            NetConnectService.release()
        }
    }

    fun finishAllActivity(){
        //结束
        allActivities.forEach {
            it.finish()
        }
        allActivities.clear()
        NetConnectService.release()
    }

    fun getNetChangeImpl(): List<Activity>{
        val list = mutableListOf<Activity>()
        allActivities.forEach {
            if (it is INetChangeProtocol){
                list.add(it)
            }
        }
        return list
    }

    /**
     * 获取当前最顶部的Activity，没有为null
     */
    fun getTopActivity() : Activity?{
        if (allActivities.isEmpty()){
            return null
        }

        // The most recently created Activity is at the end. Entries that are finishing or
        // destroyed are skipped.
        for (index in allActivities.size - 1 downTo 0) {
            val activity = allActivities[index]
            if (!activity.isFinishing && !activity.isDestroyed){
                return activity
            }
        }
        return null
    }

    /**
     * 销毁指定的Activity类的所有实例，示例：
     * ActivityExt.assignActivityExit(MainActivity::class.java)
     */
    fun assignActivityExit(cls: Class<*>) {
        val iterator = allActivities.iterator()
        while (iterator.hasNext()){
            val next = iterator.next()
            // Matches the exact class only, not subclasses.
            // The explicit iterator lets items be removed during the loop without a
            // ConcurrentModificationException.
            if (cls == next.javaClass){
                iterator.remove()
                next.finish()
            }
        }
    }

    /**
     * 保留当前Activity。销毁其他Activity
     */
    fun keepActivityExit(activity: Activity) {
        val iterator = allActivities.iterator()
        while (iterator.hasNext()){
            val next = iterator.next()
            if (activity == next){
                continue
            }
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop.
            iterator.remove()
            next.finish()
        }
    }

    /**
     * 注册所有Activity销毁后要执行的回调
     * APP 正常退出. `收到系统 kill 事件不会触发注册事件`
     */
    fun registerAppExitListener(runnable: Runnable){
        exitAllActivityNotifies.add(runnable)
    }
}
