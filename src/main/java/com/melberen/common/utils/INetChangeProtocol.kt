/*
 * Defines the network states that common reports, and the callback through which Activities,
 * Fragments, the Application or registered listeners receive them.
 */
package com.melberen.common.utils

import androidx.annotation.IntDef

/**
 * 网络状态：3 可用, 2 WiFi, 1 蜂窝, 0 无网络, -1 其他断开, -2 WiFi 断开, -3 未初始化
 */
@IntDef(3, 2, 1, 0, -1, -2, -3)
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
annotation class Connectivity

/**
 * 网络变化通知，由Activity、其Fragment、Application或NetConnectService.netChangedListener中的监听者实现
 */
interface INetChangeProtocol {
    fun netChanged(mode: @Connectivity Int)
}
