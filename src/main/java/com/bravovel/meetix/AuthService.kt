/*
 * Settings stores the chosen value by name and defaults to UNKNOWN.
 */
package com.bravovel.meetix

/** The sign-in a user came from; passed to RegisterActivity as the "authService" extra. */
enum class AuthService {
    UNKNOWN, GOOGLE, FACEBOOK
}
