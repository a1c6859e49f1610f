/*
 * Initializes LocalStore at process start, before any storage call.
 */
package com.melmetor.app

import android.app.Application
import com.melmetor.app.data.LocalStore

class HisabiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        LocalStore.init(this)
    }
}
