/*
 * Wraps the app's private SharedPreferences file, named after the package, with typed put and get
 * calls that pick the storage method from the value's runtime type.
 */
package com.velrevio.quickresume.utils

import android.content.Context
import android.content.SharedPreferences

class PrefsStore constructor(context: Context){

    private val preferences: SharedPreferences // preference的应用
    private val editor: SharedPreferences.Editor // preference编辑器
    private val context:Context // context

    init {
        this.context = context
        this.preferences = context.getSharedPreferences(context.packageName,Context.MODE_PRIVATE)
        this.editor = preferences.edit()
    }

    /**
     * 保存数据
     */
    fun <T> put(key:String,value:T){
        // Values that are not Long, String, Boolean or Int write nothing, though apply still runs.
        when (value) {
            is Long -> this.editor.putLong(key,value)
            is String -> this.editor.putString(key,value)
            is Boolean -> this.editor.putBoolean(key,value)
            is Int -> this.editor.putInt(key,value)
        }
        this.editor.apply()
    }

    /**
     * 获取数据
     */
    operator fun <T> get(key:String,value:T):T{
        // The default decides which getter runs, so get(key, 0) reads an Int, and a key saved as a
        // Long then throws ClassCastException.
        return when (value) {
            is Long -> this.preferences.getLong(key,value)
            is String -> this.preferences.getString(key,value)!!
            is Boolean -> this.preferences.getBoolean(key,value)
            is Int -> this.preferences.getInt(key,value)
            else -> value
        } as T
    }

}
