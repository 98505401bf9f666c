package com.evvalin.reversi

import android.app.Application
import android.content.Context

/**
 * The app's strings, read from its resources. Set up when the process starts (EvvaLinApplication),
 * before any game module is read.
 */
object AppText {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun string(id: Int, vararg args: Any?): String = context.getString(id, *args)
}

class EvvaLinApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppText.init(this)
    }
}
