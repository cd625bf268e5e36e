/*
 * Shared in-memory state, lost when the process ends, unlike Settings.
 */
package com.bravovel.meetix

/** The signed-in user, set once registration succeeds. */
object Core {
    var localUser: UserItem? = null
}
