package com.calmevo.collaboration_suite_utils

import android.annotation.SuppressLint
import android.content.Context
import u1.a_2

@SuppressLint("StaticFieldLeak")
class ContextRetainer : a_2<Unit> {

    companion object {
        private lateinit var mContext: Context

        fun getContext(): Context = mContext
    }

    fun setContext(ctx: Context) {
        // Keeps the application context rather than the one passed in, so this static field never
        // holds an Activity.
        mContext = ctx.applicationContext
    }

    override fun a(): List<Class<out a_2<*>>> = emptyList()

    override fun b(context: Context) {
        setContext(context)
    }
}
