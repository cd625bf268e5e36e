/*
 * Collects a name, birth date, gender and optional avatar photo, registers the user with the
 * server, then opens PermissionActivity. onCreate reads accountId and authService from the
 * launching intent and attaches every click listener. Picking a photo passes a storage-permission
 * gate, then onActivityResult decodes, resizes and screens the image with NSFWDetector before
 * keeping it in avatarImage. The register button validates the fields, posts them with the stored
 * access token, saves the first returned user into Core.localUser and Settings, and uploads
 * avatarImage only if one was kept. PermissionActivity opens whether or not that upload succeeds;
 * a failed or empty registration only dismisses the progress HUD.
 */
package com.bravovel.meetix

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.github.rupinderjeet.kprogresshud.KProgressHUD

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the gallery pick.
         */
        private const val PHOTO_PICKER_CODE = 1
        /**
         * Request code that onRequestPermissionsResult matches to resume the photo pick.
         */
        private const val PERMISSION_READ_EXTERNAL_STORAGE = 2
    }

    private var avatarImageView : ImageView? = null
    private var avatarEditButton : ImageView? = null

    private var registerButton : Button? = null
    private var ageText : EditText? = null
    private var nameText : EditText? = null

    private var maleButton : ImageButton? = null
    private var femaleButton : ImageButton? = null
    private var maleCheckmark : ImageView? = null
    private var femaleCheckmark : ImageView? = null

    /**
     * Stays null until a picked image passes the NSFW check; registration uploads it only when it
     * is non-null.
     */
    var avatarImage : Bitmap? = null
    /**
     * Null until a gender button is tapped, and registration refuses to continue while it is null.
     */
    private var gender : Gender? = null
    /**
     * Shared by the date listener and the dialog setup. After the first dialog opens it is left at
     * today minus 80 years, so later dialogs start there unless a date was picked in between.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Set only by the date picker listener and sent to the server as Unix seconds.
     */
    private var birthDate: Date? = null
    private var accountId : String? = ""
    /**
     * Stays UNKNOWN unless the intent carries an "authService" extra. It is written to Settings
     * only after registration succeeds.
     */
    var authService : AuthService = AuthService.UNKNOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any handler here reads Settings.instance.
        Settings.enable(applicationContext)
        setContentView(R.layout.activity_register)
        avatarImageView = findViewById(R.id.register_avatar_view)
        avatarEditButton = findViewById(R.id.register_avatar_edit_button)
        ageText = findViewById(R.id.register_age_text_field)
        registerButton = findViewById(R.id.register_button)
        maleButton = findViewById(R.id.register_male_button)
        femaleButton = findViewById(R.id.register_female_button)
        maleCheckmark = findViewById(R.id.register_male_checkmark)
        femaleCheckmark = findViewById(R.id.register_female_checkmark)
        nameText = findViewById(R.id.register_name_text_field)
        avatarImageView?.clipToOutline = true
        avatarEditButton?.clipToOutline = true

        if (intent.getStringExtra("accountId") != null) {
            accountId = intent.getStringExtra("accountId")
        }

        if (intent.getSerializableExtra("authService") != null) {
            // The extra must be an AuthService; any other Serializable makes this cast throw
            // ClassCastException.
            authService = intent.getSerializableExtra("authService") as AuthService
        }

        configureAvatarEditButton()
        configureAgePicker()
        configureRegisterButton()
        configureMaleButton()
        configureFemaleButton()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a gallery result with RESULT_OK is handled, so a cancelled pick leaves any earlier
        // avatar in place.
        if (requestCode == PHOTO_PICKER_CODE && resultCode == Activity.RESULT_OK) {
            // On RESULT_OK the result intent and its Uri are assumed present.
            val imageUri = data!!.data
            try {
                val imageStream = contentResolver.openInputStream(imageUri!!)
                val image = BitmapFactory.decodeStream(imageStream)
                imageStream?.close()
                // The resized bitmap, not the decoded original, is what gets screened, shown and
                // uploaded.
                val finalImage = Helpers.resizeBitmap(image, 1024)
                // A flagged image only shows an alert and is discarded, keeping any earlier
                // avatar; otherwise it becomes both the preview and avatarImage.
                NSFWDetector.isNSFW(finalImage, 0.7f, object : NSFWDetectorDelegate{
                    override fun onProcessed(isNSFW: Boolean, confidence: Float) {
                        if (isNSFW) {
                            val builder = AlertDialog.Builder(this@RegisterActivity)
                            builder.setTitle(R.string.attention).setMessage(R.string.image_cannt_used).setCancelable(false).setPositiveButton("OK", null)
                            val alert = builder.create()
                            alert.show()
                        } else {
                            avatarImageView!!.setImageBitmap(finalImage)
                            avatarImage = finalImage
                        }
                    }
                })
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    private fun configureAvatarEditButton() {
        avatarEditButton?.clipToOutline = true
        avatarEditButton?.setOnClickListener {
            val photoPicker = Intent(Intent.ACTION_PICK)
            photoPicker.type = "image/*"
            // When permission is missing, askForPermissions returns false after starting a request
            // or showing the rationale dialog. The picker then opens from
            // onRequestPermissionsResult instead.
            if (askForPermissions()) {
                startActivityForResult(photoPicker, PHOTO_PICKER_CODE)
            }
        }
    }

    private fun configureAgePicker() {
        // Writes the picked day into the shared calendar, which keeps its time of day, and shows
        // it as yyyy-MM-dd.
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // With no locale given, SimpleDateFormat uses the device's default locale.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            birthDate = calendar.time
            ageText?.setText(sdf.format(birthDate))
        }
        ageText?.setOnClickListener{
            // The dialog's initial date is read from calendar before the next lines overwrite it.
            val datePickerDialog = DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
            // For today D, the selectable range is D minus 80 years up to D minus 18 years, and
            // calendar ends up holding D minus 80 years.
            calendar.time = Date()
            calendar.add(Calendar.YEAR, -18)
            val maxDate = calendar.timeInMillis
            calendar.time = Date()
            calendar.add(Calendar.YEAR, -80)
            val minDate = calendar.timeInMillis
            datePickerDialog.datePicker.minDate = minDate
            datePickerDialog.datePicker.maxDate = maxDate
            datePickerDialog.show()
        }
    }

    /**
     * The male and female handlers each show one checkmark and hide the other, so only the last
     * tap counts.
     */
    private fun configureMaleButton() {
        maleButton?.setOnClickListener{
            maleCheckmark?.visibility = View.VISIBLE
            femaleCheckmark?.visibility = View.INVISIBLE
            gender = Gender.MALE
        }
    }

    private fun configureFemaleButton() {
        femaleButton?.setOnClickListener{
            maleCheckmark?.visibility = View.INVISIBLE
            femaleCheckmark?.visibility = View.VISIBLE
            gender = Gender.FEMALE
        }
    }

    private fun configureRegisterButton() {
        registerButton?.setOnClickListener {
            // The predicate strips leading and trailing characters up to the space code point,
            // including tabs and newlines, so "\t Ann \n" becomes "Ann".
            var name = nameText!!.text.toString().trim{it <= ' '}
            if (name.isEmpty()) {
                showAlertDialog(R.string.name_empty)
                return@setOnClickListener
            }
            if (birthDate == null) {
                showAlertDialog(R.string.birthdate_empty)
                return@setOnClickListener
            }
            if (gender == null) {
                showAlertDialog(R.string.please_select_gender)
                return@setOnClickListener
            }
            // Cannot be cancelled by the user; every callback path below dismisses it.
            val hud = KProgressHUD.create(this@RegisterActivity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .show()
            // birth_date is sent in seconds, so 1234567890123 ms becomes 1234567890.
            val json = HashMap<String, Any>()
            json["name"] = name
            json["gender"] = gender!!.value
            json["birth_date"] = birthDate!!.time / 1000
            APINetworkService.API.registerUser(
                    Settings.instance.accessToken,
                    json
            ).enqueue(object : Callback<ArrayList<UserItem>> {
                override fun onResponse(call: Call<ArrayList<UserItem>>, response: Response<ArrayList<UserItem>>) {
                    // A non-success status, a null body and an empty list each just dismiss the
                    // HUD with no message, leaving the user on this screen.
                    if (!response.isSuccessful) {
                        hud.dismiss()
                        return
                    }
                    if (response.body() === null) {
                        hud.dismiss()
                        return
                    }
                    val users = response.body()
                    if (users?.size == 0) {
                        hud.dismiss()
                        return
                    }
                    // Only the first returned user is used.
                    val user = users!![0]
                    Core.localUser = user
                    Settings.instance.userId = user.userId
                    Settings.instance.authService = authService
                    // The upload runs only after Core.localUser is set, since uploadImage fails
                    // when it is null. Both upload outcomes continue to PermissionActivity.
                    if (avatarImage != null) {
                        uploadImage(avatarImage!!, object : ResultHandler {
                            override fun onSuccess() {
                                hud.dismiss()
                                val intent = Intent(applicationContext, PermissionActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(0, 0)
                            }

                            override fun onFailure() {
                                hud.dismiss()
                                val intent = Intent(applicationContext, PermissionActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(0, 0)
                            }
                        })
                    } else {
                        hud.dismiss()
                        val intent = Intent(applicationContext, PermissionActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }
                }

                // Network failure only dismisses the HUD and logs; the user can tap register
                // again.
                override fun onFailure(call: Call<ArrayList<UserItem>>, t: Throwable) {
                    hud.dismiss()
                    t.printStackTrace()
                }
            })
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 80 to a cache file and sends it as multipart part
     * "image". On success, the returned ImageItem replaces Core.localUser's images. Any write
     * error, failed or empty response, or missing local user calls handler.onFailure.
     */
    fun uploadImage(bitmap: Bitmap, handler: ResultHandler) {
        // The fixed name means each upload reuses one cache file; the FileOutputStream below
        // truncates any leftover content.
        val f = File(cacheDir, "image")
        try {
            f.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
            handler.onFailure()
            return
        }
        try {
            val bos = BufferedOutputStream(FileOutputStream(f))
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)
            bos.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            handler.onFailure()
            return
        } catch (e: IOException) {
            e.printStackTrace()
            handler.onFailure()
            return
        }
        val requestFile = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), f)
        val body = MultipartBody.Part.createFormData("image", "image", requestFile)
        APINetworkService.API.uploadImage(Settings.instance.accessToken, body).enqueue(object : Callback<ImageItem> {
            override fun onResponse(call: Call<ImageItem>, response: Response<ImageItem>) {
                // Deleting first means every response path removes the temporary file.
                f.delete()
                if (!response.isSuccessful) {
                    handler.onFailure()
                    return
                }
                if (response.body() == null) {
                    handler.onFailure()
                    return
                }
                val image = response.body()
                if (Core.localUser == null) {
                    handler.onFailure()
                    return
                }
                // Cleared first so the uploaded image becomes the user's only image.
                Core.localUser!!.images.clear()
                Core.localUser!!.images.add(image!!)
                handler.onSuccess()
            }
            override fun onFailure(call: Call<ImageItem>, t: Throwable) {
                f.delete()
                t.printStackTrace()
                handler.onFailure()
            }
        })
    }

    private fun showAlertDialog(message : Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.attention).setMessage(message).setCancelable(false).setPositiveButton("OK", null)
        val alert = builder.create()
        alert.show()
    }

    private fun isPermissionsAllowed(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true only when permission is already granted. Otherwise it shows the settings dialog
     * if a rationale is due, or requests permission, and returns false so the caller holds off
     * opening the picker.
     */
    private fun askForPermissions(): Boolean {
        if (!isPermissionsAllowed()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    )) {
                showPermissionDeniedDialog()
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        PERMISSION_READ_EXTERNAL_STORAGE
                )
            }
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE) {
            // When permission is granted, askForPermissions now returns true, so the pick
            // continues without a second tap.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val photoPicker = Intent(Intent.ACTION_PICK)
                photoPicker.type = "image/*"
                if (askForPermissions()) {
                    startActivityForResult(photoPicker, PHOTO_PICKER_CODE)
                }
            }
        }
    }

    /**
     * The "App Settings" button opens this app's system details screen through a package: URI.
     */
    private fun showPermissionDeniedDialog() {
        AlertDialog.Builder(this)
                .setTitle("Permission Denied")
                .setMessage("Permission is denied, Please allow permissions from App Settings.")
                .setPositiveButton("App Settings"
                ) { _, _ ->
                    val intent = Intent()
                    intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivity(intent)
                }
                .setNegativeButton("Cancel", null)
                .show()
    }

}
