/*
 * Collects a payment request (amount, account holder, UTR number and an optional screenshot) and
 * posts it as a multipart form through UsersViewModel.paymentAddList. On start, it fills the
 * payment-type spinner and fetches setting "6" to show a QR image in setImage. Tapping that same
 * image opens ImagePicker, and a picked image replaces the QR and is kept in bitmap. The update
 * button validates the input before sending. A successful response shows the server message and
 * closes the screen.
 */
package com.dratemex.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope

import com.github.dhaval2404.imagepicker.ImagePicker
import com.dratemex.R
import com.dratemex.databinding.ActivityAddPaymentScreenShotBinding
import com.dratemex.network.APIClient
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class AddPaymentScreenShotActivity : AppCompatActivity() {
    lateinit var binding: ActivityAddPaymentScreenShotBinding
    /**
     * Stays null until a pick decodes; while null, the request carries no screenshot part.
     */
    private var bitmap: Bitmap? = null
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting
    /**
     * The entries shown in spinnerPayment, in this order.
     */
    val paymentTypeList: ArrayList<String> = arrayListOf("Phone Pay", "Google Pay","Paytam","UPIID")

    /**
     * Set by getUpiIdApi from the fifth setting's scanner. An empty value means no QR image is
     * loaded.
     */
    var qrImage=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_add_payment_screen_shot)
        init()
    }

    private fun init() {
        addPaymentType()
        // Its coroutine touches only binding, so starting it before usersViewModel and waitting
        // exist does not reach them.
        getUpiIdApi()
        usersViewModel = UsersViewModel(application)
        waitting = Waitting(this)
        binding.tvHeader.text = "Add Payment Request"
        binding.ivBack.setOnClickListener { finish() }
        binding.setImage.setOnClickListener {
            ImagePicker.with(this)
                .compress(2048)
                .start()
        }

        binding.btnUpdate.setOnClickListener {
            // The trimmed text must be an amount of at least 100.
            if ((binding.etAMount.text.toString().trim().toDoubleOrNull() ?: 0.0) < 100) {
                AppDelegate.showSnackBarOnError(binding.mainLayout, "Please enter minimum 100 Rupees for request", this)
            }
            else if (binding.utrNo.text.toString().length <5) {
                AppDelegate.showSnackBarOnError(binding.mainLayout, "Please enter valid UTR No", this)
            }
            else{
                sendPaymentRequest()

            }
        }
    }

    /**
     * Also called after a successful request to leave the screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }



    private fun addPaymentType() {
        val paymentTypeAdapter: ArrayAdapter<String> =
            ArrayAdapter<String>(
                this,
                R.layout.row_spinner,
                R.id.tvTitle,
                paymentTypeList
            )
        binding.spinnerPayment.adapter = paymentTypeAdapter
    }

    /**
     * Builds the form: user_id from preferences, the trimmed amount, a fixed payment_through of
     * "UTR", the account holder, and the UTR number.
     */
    private fun sendPaymentRequest() {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("user_id",
            AppPreference.getPreferenceValueByKey(this, "user_id").toString())
        builder.addFormDataPart(
            "amount",
            binding.etAMount.text.toString().trim()
        )

        builder.addFormDataPart("payment_through", "UTR")
        builder.addFormDataPart(
            "account_holder_name",
            binding.etAccountHolder.text.toString().trim()
        )
        // The UTR number goes out under the upi_id field.
        builder.addFormDataPart(
            "upi_id",
            binding.utrNo.text.toString().trim()
        )

        if (bitmap != null) {
            // The decoded bitmap is handed to AppDelegate.saveImage, and the returned path is
            // attached as the "screenshot" part.
            val screenshotPath = AppDelegate.saveImage(this, bitmap!!)

            val screenshotFile = File(screenshotPath)
            val reqFile =
                RequestBody.create("multipart/form-data".toMediaTypeOrNull(), screenshotFile)
            val body =
                MultipartBody.Part.createFormData(
                    "screenshot",
                    screenshotFile.name,
                    reqFile
                )
            builder.addPart(body)
        }
        val requestBody = builder.build()
        // The loader stays up until the observer receives a value, and both of its branches
        // dismiss it.
        waitting.show()

        usersViewModel.paymentAddList(requestBody).observe(this) {
            if (it != null) {
                waitting.dismiss()
                // An unsuccessful response only dismisses the loader, with no message and the
                // screen left open.
                if (it.success) {
                    AppDelegate.showToast(this, it.msg)
                    onBackPressed()
                }

            } else {
                waitting.dismiss()
            }
        }
    }

    /**
     * Decodes the same way as UploadPaymentImageActivity.setPickedImage. The result replaces the
     * QR image in setImage.
     */
    private fun setPickedImage(resultUri: Uri) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri)

            } else {
                val source = ImageDecoder.createSource(this.contentResolver, resultUri)
                bitmap = ImageDecoder.decodeBitmap(source)
            }

            binding.setImage.setImageBitmap(bitmap)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                val fileUri = data?.data!!
                // Unlike UploadPaymentImageActivity, nothing is hidden here: setImage stays
                // tappable, and a new pick replaces bitmap.
                binding.setImage.visibility = View.VISIBLE
                setPickedImage(fileUri)
            }

            ImagePicker.RESULT_ERROR -> {
                AppDelegate.showToast(this, ImagePicker.getError(data))
            }
            else -> {
                AppDelegate.showToast(this, "Task Cancelled")
            }
        }
    }


    fun getUpiIdApi() {
        val param = HashMap<String, Any>()
        param["setting_id"]="6"
        // The Main dispatcher keeps the binding updates on the UI thread, and await suspends
        // without blocking it.
        lifecycleScope.launch(Dispatchers.Main) {
            // Any failure, including a setting list with fewer than five entries, is shown as an
            // error, and the QR image is not shown.
            try {
                val request = APIClient.makeRetrofitService().getSettingById(param)
                val response = request.await()
                if (response.success) {
                    // the payment QR code is the scanner image of the fifth setting entry
                    qrImage = response.params.setting[4].scanner
                    println(qrImage)
                    // With an empty scanner value, setImage keeps its layout visibility and no
                    // image is loaded.
                    if (qrImage!=""){
                        binding.setImage.visibility=View.VISIBLE


                            AppDelegate.setUniversalImage(this@AddPaymentScreenShotActivity,binding.setImage,qrImage)
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that stopping lifecycleScope is not reported as an
                // error.
                if (e is CancellationException) throw e
                AppDelegate.showSnackBarOnError(binding.mainLayout, "An error occurred: ${e.message}", this@AddPaymentScreenShotActivity)
            }
        }
    }







}
