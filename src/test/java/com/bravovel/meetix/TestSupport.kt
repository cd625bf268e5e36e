/*
 * Shared helpers for the Robolectric tests. They provide a backend server created once when this
 * file's class loads, switching between it and a closed port, a main-looper polling loop for
 * answers from other threads, day-level date helpers, and view and dialog shortcuts that act as a
 * user would.
 */
package com.bravovel.meetix

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import meetix.backend.MeetixBackend

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The backend stand-in from stubs/backend, on a free port of this machine. */
val backend = MeetixBackend(0)

fun useBackend() {
    // Port 0 let the server pick a free port, which is read back here.
    APINetworkService.baseUrl = "http://127.0.0.1:${backend.port}/"
}

/** An address on this machine where nothing listens. */
fun closedAddress() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

/** Runs the main looper until get() gives a value, as network answers come from other threads. */
fun <T> waitFor(get: () -> T?): T {
    // 2000 rounds of 10 ms sleep allow about 20 seconds, plus the idling time, before failing.
    repeat(2000) {
        // Idling first lets posted callbacks run, so get() sees what they did.
        idleMainLooper()
        get()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Uses the default time zone, as yearsAgo does, so the dates compare consistently.
 */
fun day(date: Date): String = SimpleDateFormat("yyyy-MM-dd").format(date)

fun yearsAgo(years: Int): Date = Calendar.getInstance().apply { add(Calendar.YEAR, -years) }.time

fun RegisterActivity.click(id: Int) = findViewById<View>(id).performClick()

fun RegisterActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun latestDialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

/** Fills in the registration form as a user does: Ann, born 2000-01-15, female unless told otherwise. */
fun RegisterActivity.fillForm(genderButton: Int? = R.id.register_female_button) {
    type(R.id.register_name_text_field, "Ann")
    click(R.id.register_age_text_field)
    val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
    // Months are zero-based, so 0 is January: 2000-01-15.
    picker.updateDate(2000, 0, 15)
    picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    // The positive button's listener arrives through a handler message, so the looper is idled
    // before the field is read.
    idleMainLooper()
    genderButton?.let { click(it) }
}
