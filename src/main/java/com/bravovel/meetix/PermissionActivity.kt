/*
 * Requests camera and microphone in onCreate. When Android delivers the answer under its own
 * request code, it moves on to RootActivity without reading grantResults.
 */
package com.bravovel.meetix

import android.Manifest
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * Asks for the camera and microphone that video chat needs, then opens RootActivity whatever the
 * answer.
 */
class PermissionActivity : AppCompatActivity() {

    companion object {
        private const val PERMISSION_CAMERA_AND_MICROPHONE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                PERMISSION_CAMERA_AND_MICROPHONE
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes only reach super, so no screen opens for them.
        if (requestCode == PERMISSION_CAMERA_AND_MICROPHONE) {
            startActivity(Intent(applicationContext, RootActivity::class.java))
            // Zero enter and exit animations make the switch to RootActivity instant.
            overridePendingTransition(0, 0)
        }
    }
}
