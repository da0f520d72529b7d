/*
 * Groups stateless helpers the screens call: short toasts, long snackbars tinted by outcome, Glide
 * image loading, saving a bitmap to the cache folder, parsing server time strings, hiding the
 * keyboard, and starting view, dial and share intents. The object has no fields, so each call
 * works only on the Context, View or Activity passed to it, and calls can come in any order.
 */
package com.dratemex.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.dratemex.R
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

object AppDelegate {

    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun showSnackBarOnError(view: View, msg: String, context: Context) {
        // The error and success variants differ only in the colour resource resolved here;
        // showSnackBar then keeps the snackbar on screen for the long duration.
        showSnackBar(view, msg, ContextCompat.getColor(context, R.color.color_F55C61))
    }

    fun showSnackBarOnSuccess(view: View, msg: String, context: Context) {
        showSnackBar(view, msg, ContextCompat.getColor(context, R.color.color_31AE24))
    }

    private fun showSnackBar(view: View, msg: String, color: Int) {
        val snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
        snackbar.view.setBackgroundColor(color)
        snackbar.show()
    }

    fun setUniversalImage(context: Context, imageView: ImageView, url: String?) {
        Glide.with(context).load(url).into(imageView)
    }

    fun setUniversalImage(context: Context, imageView: ImageView, url: String?, placeholder: Int) {
        Glide.with(context).load(url).placeholder(placeholder).into(imageView)
    }

    /**
     * Writes the bitmap as a JPEG into the cache folder and returns the file's path.
     */
    fun saveImage(context: Context, bitmap: Bitmap): String {
        val file = File(context.cacheDir, "IMG_" + System.currentTimeMillis() + ".jpg")
        // use closes the stream even when compress throws; 90 is the JPEG quality on the 0 to 100
        // scale.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.absolutePath
    }

    fun openWebPage(context: Context, url: String?) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * "HH:mm:ss" or "HH:mm" -> "hh:mm a"; anything else comes back unchanged.
     */
    fun convertTimeTo12HourFormat(time: String): String {
        // Patterns are tried in order, and a ParseException moves on to the next one. For example
        // "14:30" fails "HH:mm:ss", parses as "HH:mm" and returns "02:30 PM". Text matching
        // neither pattern, such as "noon", falls through to the unchanged return.
        for (pattern in arrayOf("HH:mm:ss", "HH:mm")) {
            try {
                val date = SimpleDateFormat(pattern, Locale.ENGLISH).parse(time)
                if (date != null) {
                    return SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(date)
                }
            } catch (e: ParseException) {
            }
        }
        return time
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" -> epoch millis, or null when it cannot be parsed.
     */
    fun getTimeStampFromDateServer(date: String): Long? {
        return try {
            // Both failure paths end in null: the catch covers a ParseException and the safe call
            // covers a null parse result. The text is read in the device's default time zone.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date)?.time
        } catch (e: ParseException) {
            null
        }
    }

    fun getMobileDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Keeps the maker from appearing twice: manufacturer "M" with model "M X1" gives "M X1",
        // and with model "X1" it also gives "M X1".
        return if (model.startsWith(manufacturer)) model else "$manufacturer $model"
    }

    fun hideSoftKeyboard(activity: Activity) {
        // Without a focused view there is no window token to pass, so the keyboard is left alone.
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun openWhatsapp(context: Context, number: String) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=$number"))
        )
    }

    fun callPhoneNumber(context: Context, number: String) {
        try {
            // ACTION_DIAL only fills the dialler with the number and needs no call permission.
            // When no app handles it, the exception becomes a generic toast instead of a crash.
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        } catch (e: ActivityNotFoundException) {
            showToast(context, "An error occurred")
        }
    }

    /**
     * Shares the stored "shareurl" preference through the system share sheet.
     */
    fun shareApp(activity: Activity) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, AppPreference.getPreferenceValueByKey(activity, AppPreference.shareurl))
        activity.startActivity(Intent.createChooser(intent, "Share via"))
    }
}
