// Part of the replacement for com.github.dhaval2404:imagepicker, which no registry here serves:
// a screen without a layout that asks the system for an image (ACTION_GET_CONTENT image/*),
// brings it within the size given to ImagePicker.compress, and hands back its file Uri.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.ByteArrayOutputStream
import java.io.File

class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(intent, PICK_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED)
        } else {
            try {
                val result = Intent()
                result.data = Uri.fromFile(compress(uri, intent.getLongExtra(ImagePicker.EXTRA_MAX_SIZE, 0)))
                setResult(RESULT_OK, result)
            } catch (e: Exception) {
                val result = Intent()
                result.putExtra(ImagePicker.EXTRA_ERROR, e.message ?: "Failed to pick the image")
                setResult(ImagePicker.RESULT_ERROR, result)
            }
        }
        finish()
    }

    /**
     * Re-encodes the image as JPEG, lowering the quality and then the scale until it fits in
     * maxSize bytes (0: no limit), and writes it into the cache folder.
     */
    private fun compress(uri: Uri, maxSize: Long): File {
        var bitmap = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalStateException("Failed to decode the image")
        var quality = 100
        val out = ByteArrayOutputStream()
        while (true) {
            out.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (maxSize <= 0 || out.size() <= maxSize) break
            if (quality > 10) {
                quality -= 10
            } else {
                bitmap = Bitmap.createScaledBitmap(
                    bitmap, maxOf(1, bitmap.width * 3 / 4), maxOf(1, bitmap.height * 3 / 4), true
                )
            }
        }
        val file = File(cacheDir, "IMG_" + System.currentTimeMillis() + ".jpg")
        file.writeBytes(out.toByteArray())
        return file
    }

    companion object {
        private const val PICK_REQUEST = 1
    }
}
