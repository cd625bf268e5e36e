/*
 * Resolves the app's launcher activity from the manifest, as a home screen would. It then builds
 * that activity through Robolectric's full create, start and resume lifecycle and prints its class
 * and title.
 */
package com.bravovel.meetix

import android.app.Activity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app in its host, Robolectric, as a launcher does, and prints which screen is up. Not
 * part of the test run: `mvn -B test -Dtest=LaunchApp` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Throws NullPointerException if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        println("Screen up: ${activity.javaClass.simpleName} (${activity.title})")
    }
}
