/*
 * Main screen that hosts bottom navigation. onCreate configures Purchases with an app id from
 * resources. It enables Settings before reading the stored userId, so Purchases can log in as that
 * user. It then binds the action bar and bottom navigation view to one navigation controller.
 */
package com.bravovel.meetix

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration

class RootActivity : AppCompatActivity() {

    private val OVERLAY_PERMISSION_REQ_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rcAppId = getString(R.string.revenue_cat_app_id)
        Purchases.configure(PurchasesConfiguration.Builder(applicationContext, rcAppId).build())
        Settings.enable(applicationContext)
        Purchases.sharedInstance.logIn(Settings.instance.userId.toString())

        setContentView(R.layout.activity_root)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        // These two destinations are top-level, so the action bar shows no Up button on either.
        val appBarConfiguration = AppBarConfiguration.Builder(
                R.id.navigation_videochat, R.id.navigation_profile).build()
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
        NavigationUI.setupWithNavController(navView, navController)
    }

    /**
     * Not calling super swallows the back press, so back does not leave this screen.
     */
    override fun onBackPressed() {
        // NOP
    }

}
