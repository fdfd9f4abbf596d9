// Stand-in for the AppUpdater library, which no registry here serves. The real one asks the app store
// for a newer version; no store can be had here, so start() finds none and shows nothing.
package com.github.javiersantos.appupdater

import android.content.Context

class AppUpdater(context: Context) {

    fun setButtonDoNotShowAgain(text: String): AppUpdater = this

    fun start() {}
}
