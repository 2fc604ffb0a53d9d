package com.velrevio.quickresume.utils

import android.content.Context
import android.content.SharedPreferences

class PrefsStore constructor(context: Context){

    private val preferences: SharedPreferences // preference的应用
    private val editor: SharedPreferences.Editor // preference编辑器
    private val context:Context // context

    init {
        this.context = context
        // One private file named after the app package holds every key.
        this.preferences = context.getSharedPreferences(context.packageName,Context.MODE_PRIVATE)
        this.editor = preferences.edit()
    }

    /**
     * 保存数据
     */
    fun <T> put(string:String,value:T){
        // Values of any other type are silently ignored, though apply still runs.
        when (value) {
            is Long -> this.editor.putLong(string,value)
            is String -> this.editor.putString(string,value)
            is Boolean -> this.editor.putBoolean(string,value)
            is Int -> this.editor.putInt(string,value)
        }
        this.editor.apply()
    }

    /**
     * 获取数据
     */
    operator fun <T> get(string:String,value:T):T{
        // The default's runtime type picks the getter; defaults of other types are returned
        // without reading.
        return when (value) {
            is Long -> this.preferences.getLong(string,value)
            is String -> this.preferences.getString(string,value)!!
            is Boolean -> this.preferences.getBoolean(string,value)
            is Int -> this.preferences.getInt(string,value)
            else -> value
        } as T
    }

}
