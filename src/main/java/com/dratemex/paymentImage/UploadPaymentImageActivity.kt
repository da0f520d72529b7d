/*
 * Lets the user pick an image with ImagePicker (compress limit 2048) and shows it in setImage.
 * Tapping chooseImg starts the picker, and the result comes back through onActivityResult. On
 * RESULT_OK, setPickedImage decodes the returned URI into bitmap, and the chooser is swapped for
 * the preview.
 */
package com.dratemex.paymentImage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil

import com.github.dhaval2404.imagepicker.ImagePicker
import com.dratemex.R
import com.dratemex.databinding.ActivityUploadPaymentImageBinding
import com.dratemex.utilities.AppDelegate

import java.io.IOException

class UploadPaymentImageActivity : AppCompatActivity() {
    lateinit var binding: ActivityUploadPaymentImageBinding
    /**
     * Holds the last image that decoded successfully. It stays null until a pick decodes.
     */
    private var bitmap: Bitmap? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_upload_payment_image)

        binding.chooseImg.setOnClickListener {
            // The picker returns its result through onActivityResult, not through a callback here.
            ImagePicker.with(this)
                .compress(2048)
                .start()
        }
    }
    private fun updateImg(){

    }
    private fun setPickedImage(resultUri: Uri) {
        try {
            // ImageDecoder exists only from API 28 (P), so older devices decode with MediaStore's
            // getBitmap.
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

        // Only resultCode selects the branch; requestCode is not checked.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val fileUri = data?.data!!

                binding.setImage.visibility = View.VISIBLE
                // chooseImg holds the only picker listener, so hiding it means no further pick can
                // start here.
                binding.chooseImg.visibility = View.GONE

                setPickedImage(fileUri)
            }

            ImagePicker.RESULT_ERROR -> {
                AppDelegate.showToast(this, ImagePicker.getError(data))
            }
            else -> {
                // Covers RESULT_CANCELED and any other code besides OK and the picker's error
                // code.
                AppDelegate.showToast(this, "Task Cancelled")
            }
        }
    }
}
