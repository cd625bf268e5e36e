/*
 * Checks the titles of RootActivity's bottom navigation, that back does not leave it, and that it
 * identifies the saved user with RevenueCat. A local HttpServer receives the SDK's traffic through
 * Purchases.proxyURL, records each request's path and body, and answers 500, so the identify
 * request is captured without reaching RevenueCat.
 */
package com.bravovel.meetix

import android.Manifest

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.revenuecat.purchases.Purchases
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RootActivityTest {
    @Test
    fun showsBottomNavigationIgnoresBackAndLogsInWithTheSavedUser() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // Synchronized, because the server thread adds to it while the test thread reads it.
        val requests = Collections.synchronizedList(ArrayList<String>())
        val revenueCat = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        revenueCat.createContext("/") {
            requests.add(it.requestURI.path + " " + it.requestBody.reader().readText())
            // -1 sends no body; the error is enough, since only the outgoing request is checked.
            it.sendResponseHeaders(500, -1)
        }
        revenueCat.start()
        Purchases.proxyURL = URL("http://127.0.0.1:${revenueCat.address.port}/")
        Settings.enable(app)
        // Saved before the activity starts, so 42 is expected as new_app_user_id in the identify
        // body.
        Settings.instance.userId = 42

        val activity = Robolectric.buildActivity(RootActivity::class.java).setup().get()
        assertEquals("Video chat", activity.supportActionBar!!.title.toString())
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        assertEquals("Profile", activity.supportActionBar!!.title.toString())
        activity.onBackPressed()
        assertEquals("Profile", activity.supportActionBar!!.title.toString())
        assertFalse(activity.isFinishing)

        // The SDK sends from its own thread, so waitFor runs the main looper and polls a copy of
        // the recorded requests.
        waitFor { requests.toList().firstOrNull { it.startsWith("/v1/subscribers/identify") && it.contains("\"new_app_user_id\":\"42\"") } }
        revenueCat.stop(0)
    }
}
