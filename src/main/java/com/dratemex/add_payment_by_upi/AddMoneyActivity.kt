/*
 * Lets the user top up a wallet by UPI. The screen fetches a UPI id from a settings API and shows
 * it both as copyable text and as a QR code. It also shows the wallet balance and the list of past
 * top-up entries, and links to a screenshot upload screen. onCreate binds the layout and calls
 * init, which wires the click handlers, starts the UPI fetch, creates the loading dialog and
 * requests the profile; onResume then reloads the history each time the screen comes to the front.
 * The QR bitmap is kept in a field so that both the download button and the permission callback
 * can save it to Downloads and post a notification that opens the file.
 */
package com.dratemex.add_payment_by_upi

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.dratemex.R
import com.dratemex.adapters.AddPaymentHistoryAdapter
import com.dratemex.databinding.ActivityAddMoneyBinding
import com.dratemex.model.AddPaymentHistoryModel
import com.dratemex.model.ProfileModel
import com.dratemex.network.APIClient
import com.dratemex.network.ResponseModel
import com.dratemex.screens.AddPaymentScreenShotActivity
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddMoneyActivity : AppCompatActivity() {
    lateinit var binding: ActivityAddMoneyBinding
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting

    var qrImage:String=""

    /**
     * Null until getUpiIdApi succeeds, and stays null if QR encoding fails; both save paths check
     * it before saving.
     */
    var qrCodeBitmap: Bitmap? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_add_money)

        // Clearing FLAG_SECURE lets this window be captured in screenshots and screen recordings.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        init()
        copyNumber()



    }

    private fun copyNumber() {

        binding.upiidtxt.setOnClickListener {

            // The !! throws if the system returns no clipboard service. The clip has an empty
            // label, and the copied text is whatever upiidtxt shows at click time, which changes
            // only after the UPI fetch succeeds.
            val myClipboard = ContextCompat.getSystemService(this, ClipboardManager::class.java)!!
            val myClip = ClipData.newPlainText(
                "",
                binding.upiidtxt.text
            )
            myClipboard.setPrimaryClip(myClip)

            Toast.makeText(this, "UPI:-"+binding.upiidtxt.text + " copied", Toast.LENGTH_SHORT).show()

        }
    }















    /**
     * waitting must be created here, because onResume runs after onCreate and paymentList shows
     * the dialog straight away. getUpiIdApi does not use it, so launching that first is fine.
     */
    private fun init() {
        binding.uploadScreenShot.setOnClickListener {
            startActivity(Intent(this, AddPaymentScreenShotActivity::class.java))
        }

        getUpiIdApi()


        waitting = Waitting(this)
        binding.ivBack.setOnClickListener {
            finish()
        }
        binding.tvHeader.text = "Add Payment"
        getWalletAmount()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onResume() {
        super.onResume()
        paymentList()
    }


    /**
     * usersViewModel is assigned here, and paymentList relies on it from onResume. The user_id
     * preference must exist, or the !! throws before any request is sent.
     */
    private fun getWalletAmount() {
        usersViewModel = UsersViewModel(application)
        val map = HashMap<String, Any>()
        val userId = AppPreference.getPreferenceValueByKey(this@AddMoneyActivity, "user_id")
        map["user_id"] = userId!!
        usersViewModel = UsersViewModel(application)

        val data: MutableLiveData<ResponseModel<ProfileModel>> = usersViewModel.profile(map)


        // Only a non-null, successful reply updates the balance label; any other reply leaves it
        // as it was.
        data.observe(
            this
        ) { it ->
            if (it != null) {


                if (it.success) {
                    binding.walletAmount.text =
                        "Wallet: ₹" + it.params.userdata.wallet_amount
                }


            }

        }
    }


    /**
     * Runs on every onResume, so each return to the screen shows the dialog and fetches the
     * history again.
     */
    private fun paymentList() {
        waitting.show()
        val map = HashMap<String, Any>()
        val userId = AppPreference.getPreferenceValueByKey(this@AddMoneyActivity, "user_id")
        map["user_id"] = userId!!


        val data: MutableLiveData<ResponseModel<ArrayList<AddPaymentHistoryModel>>> = usersViewModel.paymentAddList(map)


        data.observe(
            this
        ) { it ->

            if (it != null) {

                // Any non-null reply closes the dialog, whether it succeeded or not; a null reply
                // closes it in the else branch below.
                waitting.dismiss()

                if (it.success) {
                    val list = it.params
                    // A non-empty list gets a fresh vertical layout manager and adapter each time,
                    // and an empty list hides the RecyclerView.
                    if (list.size > 0) {
                        binding.rvlist.visibility = View.VISIBLE
                        binding.rvlist.layoutManager =
                            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                        binding.rvlist.adapter = AddPaymentHistoryAdapter(
                            this, list
                        )

                    } else {
                        binding.rvlist.visibility = View.GONE
                    }


                }

                if (it.success) {

                } else {

                }
            } else {
                waitting.dismiss()
            }

        }
    }


    /**
     * The download button gets its listener only inside a successful reply, so clicks before that,
     * or after a failed fetch, do nothing.
     */
    fun getUpiIdApi() {
        val param = HashMap<String, Any>()

        param["setting_id"] = "6"




        // Runs on the main dispatcher so the view updates after await happen on the UI thread. A
        // failed call, including fewer than four settings coming back, is shown in a toast; an
        // unsuccessful reply is only printed. Either way the UPI text and QR stay empty.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val request = APIClient.makeRetrofitService().getSettingById(param)
                val result = request.await()
                if (result.success) {
                    // the UPI id is the fourth entry of the returned settings
                    binding.upiidtxt.text = result.params.setting[3].setting_value
                    val upiId = result.params.setting[3].setting_value

                    // If encoding fails, generateQRCode returns null, setImageBitmap(null) leaves
                    // the image view empty, and the download click skips saving.
                    qrCodeBitmap = generateQRCode("upi://pay?pa=$upiId&pn=trustgali&mc=0000&mode=02&purpose=00")
                    binding.qrImage.setImageBitmap(qrCodeBitmap)

                    binding.downloadqrcode.setOnClickListener {
                        // Above API 29 no storage permission is asked for. On API 29 and lower,
                        // checkAndRequestPermissions either confirms both grants or asks for them
                        // and returns false, and the save then happens in
                        // onRequestPermissionsResult.
                        if (qrCodeBitmap != null && (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || checkAndRequestPermissions())) {
                            saveImageToDownload(this@AddMoneyActivity, qrCodeBitmap!!)
                        }
                    }

                } else {
                    println(result.msg)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown, so when the activity is destroyed the coroutine stops
                // instead of showing an error toast.
                if (e is CancellationException) throw e
                println(e.message)
                Toast.makeText(this@AddMoneyActivity, "An error occurred: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Encodes the text into a 1024 by 1024 matrix and paints each cell black or white with
     * setPixel, about a million calls made on the calling thread. If encode throws
     * WriterException, the bitmap is never created and null is returned.
     */
    internal fun generateQRCode(text: String): Bitmap? {
        val size = 1024
        val qrCodeWriter = QRCodeWriter()
        var bitmap: Bitmap? = null
        try {
            val bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, size, size)
            val width = bitMatrix.width
            val height = bitMatrix.height
             bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return bitmap
    }


    /**
     * Writes the bitmap as a quality-100 JPEG named JPEG_ plus the current yyyyMMdd_HHmmss time.
     * Two saves within the same second get the same name, and FileOutputStream overwrites the
     * first file. It returns a content URI for the file, or null when an IOException is caught.
     */
    internal fun saveImageToDownload(context: Context, bitmap: Bitmap): Uri? {


        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_$timeStamp.jpg"
        val authority = "com.trustgali.fileprovider"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val imageFile = File(storageDir, imageFileName)

        try {
            val outputStream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()

            // The media scan broadcast asks the system to index the new file so that gallery apps
            // can list it.
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            mediaScanIntent.data = Uri.fromFile(imageFile)
            context.sendBroadcast(mediaScanIntent)

            Toast.makeText(context, "Image saved as $imageFileName in download folder", Toast.LENGTH_SHORT).show()

            // Needs a FileProvider registered under this authority whose paths cover the Downloads
            // directory; otherwise getUriForFile throws an IllegalArgumentException, which the
            // IOException catch does not handle.
            val contentUri = FileProvider.getUriForFile(context, authority, imageFile)

            val openFileIntent = Intent(Intent.ACTION_VIEW)
            openFileIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            openFileIntent.setDataAndType(contentUri, "image/jpeg")

            // With request code 0 and FLAG_CANCEL_CURRENT, each save replaces the previous pending
            // intent, so tapping the notification opens the latest file. FLAG_IMMUTABLE is
            // required when targeting API 31 and above.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, openFileIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE

            )



            val channelId = "channelId"
            // Notification channels exist only from API 26. Creating a channel again with the same
            // id does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = "Image Download Notification Channel"
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(channelId, channelName, importance)
                val channelManager = context.getSystemService(NotificationManager::class.java)
                channelManager.createNotificationChannel(channel)
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setContentTitle("Image Saved")
                .setContentText("Click to open the image file")
                .setSmallIcon(R.drawable.applogo)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            // Notification id 0 is reused, so a new save replaces the earlier notification instead
            // of adding another.
            notificationManager.notify(0, notificationBuilder.build())

            return contentUri
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(context, "An error occurred: ${e.message}", Toast.LENGTH_SHORT).show()
            return null
        }
    }


    /**
     * Returns true only when read and write storage are both already granted. Otherwise it
     * requests the missing ones with request code 1 and returns false, so the caller does not save
     * yet.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = mutableListOf<String>()

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), 1)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 matches the request made in checkAndRequestPermissions.
        if (requestCode == 1) {
            // Only grantResults[0] decides the outcome. When both permissions were requested, it
            // is the write permission, because that one is added to the list first; when only one
            // was missing, it is that one.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (qrCodeBitmap != null) {
                    saveImageToDownload(this, qrCodeBitmap!!)
                }
            } else {
                Toast.makeText(this, "Permission denied to save QR Code", Toast.LENGTH_SHORT).show()
            }
        }
    }





}
