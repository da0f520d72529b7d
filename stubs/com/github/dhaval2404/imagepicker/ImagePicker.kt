// Replaces ImagePicker from com.github.dhaval2404:imagepicker, which no registry here serves.
// Only what the app calls: with(activity).compress(maxKb).start(), RESULT_ERROR and getError(data).
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent

class ImagePicker {

    class Builder(private val activity: Activity) {
        private var maxSize: Long = 0

        /**
         * Brings the picked image within maxSize KB.
         */
        fun compress(maxSize: Int): Builder {
            this.maxSize = maxSize * 1024L
            return this
        }

        /**
         * Opens the system image picker; the result reaches the activity's onActivityResult with
         * REQUEST_CODE.
         */
        fun start() {
            val intent = Intent(activity, ImagePickerActivity::class.java)
            intent.putExtra(EXTRA_MAX_SIZE, maxSize)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    companion object {
        const val REQUEST_CODE = 2404
        const val RESULT_ERROR = 64

        internal const val EXTRA_MAX_SIZE = "extra.max_size"
        internal const val EXTRA_ERROR = "extra.error"

        fun with(activity: Activity): Builder {
            return Builder(activity)
        }

        fun getError(data: Intent?): String {
            return data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error!"
        }
    }
}
