/*
 * Wraps the "settings" SharedPreferences file in typed properties. Each setter writes with apply,
 * so the new value can be read back at once while the disk write finishes later.
 */
package com.bravovel.meetix

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's saved settings, kept in SharedPreferences so they outlive the process. Call enable
 * before reading instance.
 */
class Settings private constructor(private val prefs: SharedPreferences) {

    companion object {
        /**
         * Reading instance before enable throws UninitializedPropertyAccessException, and each
         * later enable replaces it.
         */
        lateinit var instance: Settings
            private set

        fun enable(context: Context) {
            instance = Settings(context.getSharedPreferences("settings", Context.MODE_PRIVATE))
        }
    }

    /** Saved by the sign-in that launches registration; sent with every API call. */
    var accessToken: String?
        get() = prefs.getString("accessToken", null)
        set(value) = prefs.edit().putString("accessToken", value).apply()

    /**
     * Reads 0 when no user id has been saved.
     */
    var userId: Int
        get() = prefs.getInt("userId", 0)
        set(value) = prefs.edit().putInt("userId", value).apply()

    var authService: AuthService
        get() = AuthService.valueOf(prefs.getString("authService", null) ?: AuthService.UNKNOWN.name)
        set(value) = prefs.edit().putString("authService", value.name).apply()
}
