/*
 * On process start, sets the osmdroid user agent to the package name, then builds the app-wide
 * Container.
 */
package com.belbemex.map

import android.app.Application
import org.osmdroid.config.Configuration

class BelbemexApp : Application() {
    lateinit var container: Container
        private set

    override fun onCreate() {
        super.onCreate()
        Configuration.getInstance().userAgentValue = packageName
        container = Container(this)
    }
}
