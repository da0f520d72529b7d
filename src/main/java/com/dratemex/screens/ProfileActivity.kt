/*
 * Shows the signed-in user's profile so it can be viewed and edited, and lets the user pick,
 * preview and upload a new profile photo. onCreate sets up the binding and calls init, which loads
 * the profile through UsersViewModel, prepares the date dialog and colours the status bar. The
 * picker's result comes back in onActivityResult, which decodes the image into the shared bitmap
 * field and uploads it as a multipart form. Each server call shows the waitting indicator first
 * and dismisses it when its LiveData emits. getProfile must run first, because it is where
 * usersViewModel is created for the later update and upload calls.
 */
package com.dratemex.screens

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.widget.DatePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import com.github.dhaval2404.imagepicker.ImagePicker
import com.dratemex.R
import com.dratemex.databinding.ActivityProfileBinding
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.HashMap

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Implements OnDateSetListener so the DatePickerDialog built in calenderInit reports the chosen
 * date back to onDateSet.
 */
class ProfileActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    lateinit var binding: ActivityProfileBinding
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var datePickerDialog: DatePickerDialog
    /**
     * Holds the last decoded picked image, or null when decoding failed; onActivityResult reads it
     * to decide whether to upload.
     */
    private var bitmap: Bitmap? = null
    private lateinit var waitting: Waitting
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before init runs, since init and every later method reach the
        // views through it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_profile)
        init()
        binding.profileBg.setOnClickListener {
            // Opens the third-party image picker with a compression limit of 2048; the chosen
            // image comes back through onActivityResult.
            ImagePicker.with(this)
                .compress(2048)
                .start()
        }
    }

    private fun init() {
        waitting = Waitting(this)
        binding.tvHeader.setText("Profile ")
        binding.ivBack.setOnClickListener { finish() }
        binding.btnUpdate.setOnClickListener { updateProfile() }
        binding.tvDOB.setOnClickListener {
            // The dialog is built by calenderInit later in init, but that still happens before any
            // click can be handled.
            datePickerDialog.show()
        }
        // getProfile assigns usersViewModel, so it has to run before updateProfile or the photo
        // upload can use it.
        getProfile()
        calenderInit()
        setStatusBarColor(window, ContextCompat.getColor(this, R.color.colorPrimary))

    }

    /**
     * Decodes the picked image with MediaStore below API 28 and with ImageDecoder from API 28 on.
     * On an IOException it clears bitmap and shows a toast, so the caller skips the upload.
     */
    private fun setProfileImage(resultUri: Uri) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri)
            } else {
                val source = ImageDecoder.createSource(this.contentResolver, resultUri)
                bitmap = ImageDecoder.decodeBitmap(source)
            }
            binding.userProfileImg.setImageBitmap(bitmap)
        } catch (e: IOException) {
            e.printStackTrace()
            bitmap = null
            AppDelegate.showToast(this, "An error occurred: ${e.message}")
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK previews and uploads the image, ImagePicker.RESULT_ERROR shows the picker's
        // error text, and any other code is treated as a cancellation.
        when (resultCode) {
            RESULT_OK -> {
                // The !! throws if a successful result carries no Uri.
                val uri: Uri = data?.data!!
                binding.userProfileImg.visibility = View.VISIBLE
                setProfileImage(uri)
                // Stops when decoding failed, so no request is built or sent.
                if (bitmap == null) return
                var filePath: String
                var profilePic: File
                var reqFile: RequestBody
                // The form carries a user_id text part taken from preferences, plus a photo file
                // part.
                val builder: MultipartBody.Builder = MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)
                builder.addFormDataPart(
                    "user_id", AppPreference.getPreferenceValueByKey(
                        this,
                        "user_id"
                    ).toString()
                )
                // bitmap is null when decoding failed, and then nothing is sent (see above).
                bitmap?.let {
                    // saveImage writes the bitmap to a file and returns its path. That file is
                    // sent as the "photo" part under its own file name.
                    filePath = AppDelegate.saveImage(
                        this@ProfileActivity,
                        it
                    ) //save bitmap to directory.
                    profilePic = File(filePath)
                    reqFile = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), profilePic)
                    val body: MultipartBody.Part =
                        MultipartBody.Part.createFormData("photo", profilePic.name, reqFile)
                    builder.addPart(body)
                }
                val requestBody = builder.build()
                waitting.show()
                // Once the response arrives, the indicator is dismissed. On success the server
                // message is shown and the screen closes, while a null response only dismisses the
                // indicator.
                usersViewModel.profileImage(requestBody)
                    .observe(this) {
                        it?.let {
                            waitting.dismiss()
                            if (it.success!!){
                                AppDelegate.showToast(this@ProfileActivity, it.msg!!)
                                onBackPressed()
                            }
                        }?: kotlin.run {
                            waitting.dismiss()
                        }
                    }

            }
            ImagePicker.RESULT_ERROR -> {
                AppDelegate.showToast(this, ImagePicker.getError(data))
            }
            else -> {
                AppDelegate.showToast(this, "Task Cancelled")
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Asks the server for the profile of the user_id stored in preferences and copies each
     * non-null field into its view. The !! throws if no user_id is stored.
     */
    private fun getProfile() {
        waitting.show()
        val params: HashMap<String, Any> = HashMap()
        params["user_id"] =
            AppPreference.getPreferenceValueByKey(this, "user_id")!!
        // This is the only place usersViewModel is assigned.
        usersViewModel = UsersViewModel(application!!)
        usersViewModel.profile(params)
            .observe(this, {
                it?.let {
                    waitting.dismiss()
                    if (it.success!!) {
                        it.params.userdata.mobile?.let {
                            binding.etMobileNo.setText(it)
                        }
                        it.params.userdata.date_of_birth?.let {
                            binding.tvDOB.setText(it)
                        }
                        it.params.userdata.address?.let {
                            binding.etAddress.setText(it)
                        }
                        it.params.userdata.name?.let {
                            binding.etName.setText(it)
                        }
                        // A non-empty photo URL is cached under the "smallphoto" preference and
                        // loaded into the avatar. An empty string leaves both untouched.
                        it.params.userdata.smallphoto?.let { smallphoto ->
                            if (smallphoto != "") {
                                AppPreference.savePreference(
                                    this,
                                    "smallphoto",
                                    smallphoto
                                )
                                AppDelegate.setUniversalImage(
                                    this,
                                    binding.userProfileImg,
                                    smallphoto
                                )
                            }
                        }

                    }

                }?: kotlin.run {
                    waitting.dismiss()
                }
            })

    }

    /**
     * The name is required after trimming, so input of only spaces is rejected with a snackbar and
     * no request is sent. The address may be empty.
     */
    private fun updateProfile() {
        if (binding.etName.text.toString().trim() == "") {
            AppDelegate.showSnackBarOnError(
                binding.mainLayout, "Please enter name", this
            )
        } else {
            waitting.show()
            val params: HashMap<String, Any> = HashMap()
            params["user_id"] =
                AppPreference.getPreferenceValueByKey(this, "user_id")!!
            params["name"] = binding.etName.text.toString().trim()
            params["address"] = binding.etAddress.text.toString().trim()
            // The date of birth is sent as displayed, either in the server's format or in the
            // format written by onDateSet.
            params["date_of_birth"] = binding.tvDOB.text.toString()
            usersViewModel.updateProfile(params)
                .observe(this, {
                    it?.let {
                        waitting.dismiss()
                        if (it.success!!) {
                            AppDelegate.showToast(this, it.msg!!)
                            // Applies the same caching as getProfile, so the stored "smallphoto"
                            // follows the latest server reply.
                            if (it.params.userdata.smallphoto != null && it.params.userdata.smallphoto != "") {
                                AppPreference.savePreference(
                                    this,
                                    "smallphoto",
                                    it.params.userdata.smallphoto
                                )
                                AppDelegate.setUniversalImage(
                                    this,
                                    binding.userProfileImg,
                                    it.params.userdata.smallphoto
                                )
                            }
                        }

                    }?: kotlin.run {
                        waitting.dismiss()
                    }
                })
        }

    }

    /**
     * DatePicker months are zero-based, so one is added. For example, year 2000, monthOfYear 0 and
     * dayOfMonth 5 give "2000-1-5", with no zero padding.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val month = monthOfYear + 1
        binding.tvDOB.setText(year.toString() + "-" + month + "-" + dayOfMonth)
    }

    private fun calenderInit() {
        // The dialog opens at today's date, whatever date is already shown in tvDOB.
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        datePickerDialog = DatePickerDialog(
            this,
            AlertDialog.THEME_HOLO_LIGHT, this, year, month, day
        )

    }

    /**
     * From API 35 (VANILLA_ICE_CREAM), the colour is drawn behind a top padding on the decor view.
     * That path uses R.color.colorPrimary, while older versions set window.statusBarColor from the
     * color argument.
     */
    fun setStatusBarColor(window: Window, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Status bar color is applied by padding the decor view and painting its background
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                val statusBarInsets =
                    insets.getInsets(WindowInsets.Type.statusBars())
                v.setBackgroundColor(R.color.colorPrimary)
                v.setBackgroundResource(R.color.colorPrimary)
                // The top padding equals the status bar inset. For example, a 24px inset pushes
                // the content down 24px so the coloured background shows above it.
                v.setPadding(0, statusBarInsets.top, 0, 0)
                // The insets are returned as they are, so child views still receive them.
                insets
            }
        } else {
            window.statusBarColor = color
        }
    }

}
