/*
 * Two-outcome callback, with no error details, that uploadImage reports through.
 */
package com.bravovel.meetix

interface ResultHandler {
    fun onSuccess()
    fun onFailure()
}
