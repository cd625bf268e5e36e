/*
 * Drives RegisterActivity under Robolectric against the local backend from TestSupport. It covers
 * form validation, the date picker's bounds, the gender toggle, avatar picking with resizing and
 * the skin-score check, the storage permission flow, and registration followed by upload,
 * including their failures. Network answers come from other threads and are posted to the main
 * looper, so the tests use waitFor to run it. Each test first resets the base URL, Core.localUser
 * and Settings, and a test that must look its user up sets its own access token, because the
 * backend keys users by token.
 */
package com.bravovel.meetix

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import java.io.File
import java.util.Date

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val storage = Manifest.permission.READ_EXTERNAL_STORAGE

    @Before
    fun setUp() {
        // Some tests move baseUrl elsewhere, so every test points it back at the backend first.
        useBackend()
        // localUser lives in a shared object, so a registration from an earlier test would
        // otherwise still be set.
        Core.localUser = null
        Settings.enable(app)
        Settings.instance.accessToken = "token-register"
        // Granted here so that the edit button goes straight to the picker; the permission test
        // denies it again itself.
        shadowOf(app).grantPermissions(storage)
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the form's views exist once
     * it returns.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()

    @Test
    fun registersTheUserAndOpensThePermissionScreen() {
        val activity = start(Intent(app, RegisterActivity::class.java).putExtra("authService", AuthService.GOOGLE))
        activity.fillForm()
        // fillForm leaves the date picker as the latest dialog, so its bounds can be read: from 18
        // to 80 years before today, compared by day so that milliseconds don't matter.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(day(yearsAgo(18)), day(Date(picker.datePicker.maxDate)))
        assertEquals(day(yearsAgo(80)), day(Date(picker.datePicker.minDate)))
        assertEquals("2000-01-15", activity.findViewById<EditText>(R.id.register_age_text_field).text.toString())

        activity.click(R.id.register_button)
        val hud = ShadowDialog.getLatestDialog()
        // peekNextStartedActivity leaves the intent queued, and waitFor returns once the register
        // answer has been handled on the main looper.
        val next = waitFor { shadowOf(activity).peekNextStartedActivity() }

        assertEquals(PermissionActivity::class.java.name, next.component!!.className)
        assertFalse(hud.isShowing)
        val stored = backend.users["token-register"]!!
        assertEquals(listOf("Ann", "female"), listOf(stored.name, stored.gender))
        // Gson reads JSON numbers as Double, and birth_date is compared as seconds, hence the
        // factor of 1000 before formatting.
        assertEquals("2000-01-15", day(Date((stored.birthDate as Double).toLong() * 1000)))
        assertEquals(stored.userId, Core.localUser!!.userId)
        assertEquals(stored.userId, Settings.instance.userId)
        assertEquals(AuthService.GOOGLE, Settings.instance.authService)
    }

    @Test
    fun registerAsksForNameThenBirthDateThenGender() {
        // A fresh token, so the final assertNull shows that this test registered nothing.
        Settings.instance.accessToken = "token-alerts"
        val activity = start()
        // A name of only whitespace must count as empty.
        activity.type(R.id.register_name_text_field, " \t ")
        activity.click(R.id.register_button)
        assertEquals(activity.getString(R.string.name_empty), latestDialogText(android.R.id.message))
        activity.type(R.id.register_name_text_field, "Ann")
        activity.click(R.id.register_button)
        assertEquals(activity.getString(R.string.birthdate_empty), latestDialogText(android.R.id.message))
        // Types the name again and sets the date, but taps no gender.
        activity.fillForm(genderButton = null)
        activity.click(R.id.register_button)
        assertEquals(activity.getString(R.string.please_select_gender), latestDialogText(android.R.id.message))
        assertNull(backend.users["token-alerts"])
    }

    @Test
    fun genderCheckmarksExcludeEachOther() {
        val activity = start()
        // Reads both visibilities anew on each call, after every tap.
        val checkmarks = { listOf(R.id.register_male_checkmark, R.id.register_female_checkmark).map { activity.findViewById<View>(it).visibility } }
        activity.click(R.id.register_male_button)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), checkmarks())
        activity.click(R.id.register_female_button)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), checkmarks())
    }

    @Test
    fun aRefusedOrFailedRegistrationLeavesTheForm() {
        val activity = start()
        activity.fillForm()
        // The first address gets 404 from the backend, since none of its contexts is a prefix of
        // /refused/register; the second has nothing listening, so the call fails outright.
        for (address in listOf("http://127.0.0.1:${backend.port}/refused/", closedAddress())) {
            // Setting baseUrl rebuilds the client, so the next click goes to this address.
            APINetworkService.baseUrl = address
            activity.click(R.id.register_button)
            val hud = ShadowDialog.getLatestDialog()
            assertTrue(hud.isShowing)
            // The HUD closing is taken as the sign that the failed answer has been handled.
            waitFor { if (hud.isShowing) null else true }
            assertNull(shadowOf(activity).peekNextStartedActivity())
            assertNull(Core.localUser)
            assertEquals("Ann", activity.findViewById<EditText>(R.id.register_name_text_field).text.toString())
        }
    }

    @Test
    fun thePermissionScreenAsksForCameraAndMicrophoneThenOpensRootEvenWhenDenied() {
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Every permission is denied, yet RootActivity must still start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertEquals(RootActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** A PNG file of the given size, blue but for its first skinPixels pixels, which are skin-toned. */
    private fun image(width: Int, height: Int, skinPixels: Int = 0): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        // Colour 224,172,105 passes the skin rule: r is above 95 and above both g and b, r minus
        // min(g, b) is 119, and r minus g is 52.
        for (i in 0 until skinPixels) bitmap.setPixel(i, 0, Color.rgb(224, 172, 105))
        val file = File.createTempFile("picked", ".png", app.filesDir)
        // PNG is lossless, so the skin pixels keep their exact colour when the file is decoded.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Taps the edit button and answers the image picker it starts with the image. */
    private fun RegisterActivity.pick(image: Uri) {
        click(R.id.register_avatar_edit_button)
        // nextStartedActivity takes the picker intent off the queue, and receiveResult hands the
        // image back to onActivityResult as if the user had chosen it.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK, Intent().setData(image))
    }

    private fun RegisterActivity.shownAvatar() = (findViewById<ImageView>(R.id.register_avatar_view).drawable as BitmapDrawable).bitmap

    @Test
    fun aPickedImageIsShownResizedToFit1024UnlessItScoresAtTheThreshold() {
        val activity = start()
        // 2048x1024 has 2048 as its longer side, so fitting it to 1024 gives 1024x512.
        activity.pick(image(2048, 1024))
        val shown = activity.shownAvatar()
        assertEquals(listOf(1024, 512), listOf(shown.width, shown.height))
        assertSame(shown, activity.avatarImage)

        // 7 skin pixels out of 10 give a score of 0.7, which must be refused; the earlier avatar
        // stays both in the field and on screen.
        activity.pick(image(10, 1, skinPixels = 7))
        assertEquals(activity.getString(R.string.attention), latestDialogText(androidx.appcompat.R.id.alertTitle))
        assertEquals(activity.getString(R.string.image_cannt_used), latestDialogText(android.R.id.message))
        assertSame(shown, activity.avatarImage)
        assertSame(shown, activity.shownAvatar())
    }

    @Test
    fun withoutStorageTheEditButtonAsksForItOrLeadsToAppSettings() {
        shadowOf(app).denyPermissions(storage)
        val activity = start()
        val shadow = shadowOf(activity)
        // Drains every queued intent and describes each by action and MIME type, so each check
        // sees only the intents started since the last one.
        val started = { generateSequence { shadow.nextStartedActivity }.map { "${it.action} ${it.type}" }.toList() }
        val picker = "${Intent.ACTION_PICK} image/*"
        activity.click(R.id.register_avatar_edit_button)
        val request = shadow.lastRequestedPermission
        assertArrayEquals(arrayOf(storage), request.requestedPermissions)
        assertFalse(picker in started())
        shadowOf(app).grantPermissions(storage)
        // Granting and then answering acts like a user who allows access, after which only the
        // picker starts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(picker), started())

        shadowOf(app).denyPermissions(storage)
        // With storage denied and the rationale flag set, the tap shows an AlertDialog whose
        // positive button must open this app's details screen.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage, true)
        activity.click(R.id.register_avatar_edit_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // AlertDialog delivers button clicks through a handler message, so the main looper must
        // run before the intent exists.
        idleMainLooper()
        val settings = shadow.nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.bravovel.meetix", settings.data.toString())
    }

    private fun registerWithAvatar(token: String): RegisterActivity {
        Settings.instance.accessToken = token
        val activity = start()
        // A small all-blue image scores 0 for skin, so it is accepted as the avatar before
        // registering.
        activity.pick(image(300, 200))
        activity.fillForm()
        activity.click(R.id.register_button)
        return activity
    }

    @Test
    fun registrationUploadsTheAvatarAsJpegThenOpensThePermissionScreen() {
        val activity = registerWithAvatar("token-avatar")
        val next = waitFor { shadowOf(activity).peekNextStartedActivity() }

        assertEquals(PermissionActivity::class.java.name, next.component!!.className)
        val stored = backend.users["token-avatar"]!!.images.single()
        // JPEG data begins with bytes FF D8, so the upload was encoded from the picked PNG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), stored.bytes.take(2))
        assertEquals(listOf(stored.id to stored.url), Core.localUser!!.images.map { it.id to it.url })
        // The temporary file in cacheDir must be gone once the upload has finished.
        assertFalse(File(activity.cacheDir, "image").exists())
    }

    @Test
    fun aFailedUploadStillOpensThePermissionScreen() {
        val activity = registerWithAvatar("token-failed-upload")
        // Registered; the handler, waiting on the main looper, then uploads to no server.
        repeat(1000) { if (backend.users["token-failed-upload"] == null) Thread.sleep(10) }
        // Only the upload sees this closed address, as registration has already reached the
        // backend.
        APINetworkService.baseUrl = closedAddress()
        val next = waitFor { shadowOf(activity).peekNextStartedActivity() }

        assertEquals(PermissionActivity::class.java.name, next.component!!.className)
        // The failed upload adds no image, yet the screen still advances and the HUD closes.
        assertEquals(0, Core.localUser!!.images.size)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun roundedImageViewClipsBeforeItDrawsItsImage() {
        val calls = ArrayList<String>()
        val view = RoundedImageView(app, null)
        view.setImageDrawable(object : ColorDrawable(Color.RED) {
            override fun draw(canvas: Canvas) {
                calls.add("draw")
            }
        })
        // layout gives the view its 200x200 bounds before drawing.
        view.layout(0, 0, 200, 200)
        view.draw(object : Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            override fun clipPath(path: Path): Boolean {
                calls.add("clip")
                return super.clipPath(path)
            }
        })
        // The clip must come first, or the drawable would paint over the rounded corners.
        assertEquals(listOf("clip", "draw"), calls)
    }
}
