/*
 * Backs a Boolean property with one key in a private SharedPreferences file, which is read and
 * written through contextGlobal on each access.
 */
package com.melberen.common.delegate

import android.content.Context
import com.melberen.common.contextGlobal
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 保存在contextGlobal的SharedPreferences文件fileName中的属性
 */
class Preference(private val key: String, private val default: Boolean,
                 private val fileName: String) : ReadWriteProperty<Any?, Boolean> {

    /**
     * This is a getter, so nothing is read until first use, but contextGlobal must be set by then.
     */
    private val preferences get() = contextGlobal.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    override fun getValue(thisRef: Any?, property: KProperty<*>) = preferences.getBoolean(key, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
