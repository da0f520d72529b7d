package com.dratemex.utilities

import android.app.Application

/**
 * The manifest's application class. server_time holds the server clock (epoch millis) that
 * HomeFragment sets and SubOtherGameAdapter counts from.
 */
class MyApplication : Application() {

    var server_time: Long = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: MyApplication

        fun getInstance(): MyApplication {
            return instance
        }
    }
}
