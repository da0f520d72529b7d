package com.dratemex.add_payment_by_upi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.google.android.material.snackbar.Snackbar
import com.dratemex.R
import com.dratemex.databinding.ActivityUpiBinding
import com.dratemex.network.APIClient
import com.dratemex.utilities.AppDelegate
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting
import java.io.File
import java.util.HashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UpiActivity : AppCompatActivity() {

    lateinit var binding: ActivityUpiBinding
    private var bitmap: Bitmap? = null
    /**
     * Set by onStop once the activity leaves the foreground, so onResume can tell a return from
     * the payment app apart from the first resume.
     */
    private var moveToPaymentApp = false


    /**
     * Falls back to the app name the first time payUsingUpi runs, and is used as the payee display
     * name in the UPI link.
     */
    var Account_Holder_Name = ""

    /**
     * Matched in onActivityResult so that only results from the UPI chooser launch lead to a
     * payment record.
     */
    val Other_REQUEST_CODE = 58595
    var My_Random_Refrence_number = ""
    private var startPayment = false
    private var selectedPayment = ""

    /**
     * Stays empty until getUpiIdApi succeeds, and is sent as the payee address in the UPI link.
     */
    internal var upiId=""


    private lateinit var usersViewModel: UsersViewModel

    internal lateinit var waitting: Waitting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_upi)

        usersViewModel = UsersViewModel(application)

        waitting = Waitting(this)

        binding.tvHeader.setText("Add Payment")

        getUpiIdApi()


        binding.pay.setOnClickListener {
            val enteredAmount = binding.amountField.text.toString().trim()
            // A blank field is rejected before parsing; otherwise "150" passes the check below,
            // while "99.5" gets the minimum-amount message.
            if (enteredAmount.isEmpty()) {
                AppDelegate.showSnackBarOnError(
                    binding.mainLayout,
                    "Please Enter amount",
                    this
                )
            } else if (enteredAmount.toDouble() >= 100) {
                payUsingUpi()
            } else {
                AppDelegate.showSnackBarOnError(
                    binding.mainLayout,
                    "Minimum Amount should be 100 or more",
                    this
                )
            }
        }



        binding.ivBack.setOnClickListener {
            finish()
        }



        // Each preset only overwrites the field's text; the pay button still runs the same
        // validation.
        binding.materialButton2.setOnClickListener {
            binding.amountField.setText("200")
        }

        binding.materialButton3.setOnClickListener {
            binding.amountField.setText("100")
        }

        binding.materialButton4.setOnClickListener {
            binding.amountField.setText("500")
        }

        binding.materialButton5.setOnClickListener {
            binding.amountField.setText("5000")
        }

        binding.materialButton6.setOnClickListener {
            binding.amountField.setText("1000")
        }

    }
    override fun onResume() {
        super.onResume()
        if (startPayment) {
            // startPayment is cleared only after onStop has flagged that the screen went to the
            // background.
            if (moveToPaymentApp) {
                startPayment = false
            }
        }

    }

    override fun onStop() {
        super.onStop()
        moveToPaymentApp = true
    }

    /**
     * Sends the amount as it is in the field when the payment app returns, together with the user
     * id and name read from stored preferences.
     */
    private fun sendPaymentRequest() {
        val builder: MultipartBody.Builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        builder.addFormDataPart(
            "user_id",
            com.dratemex.utilities.AppPreference.getPreferenceValueByKey(
                this@UpiActivity,
                "user_id"
            ).toString()
        )
        builder.addFormDataPart("amount", binding.amountField.text.toString().trim())
        builder.addFormDataPart("payment_through", "UPI")
        builder.addFormDataPart(
            "account_holder_name",
            com.dratemex.utilities.AppPreference.getPreferenceValueByKey(
                this@UpiActivity,
                "name"
            ).toString()
        )
        builder.addFormDataPart("upi_id", "vi")

        // The screenshot part is added only while a bitmap is held; it is saved to a file first so
        // it can be sent as a file body.
        if (bitmap != null) {
            val filePath = AppDelegate.saveImage(this@UpiActivity, bitmap!!)
            val screenshotFile = File(filePath)
            val reqFile = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), screenshotFile)
            val body =
                MultipartBody.Part.createFormData("screenshot", screenshotFile.name, reqFile)
            builder.addPart(body)
        }


        val requestBody: RequestBody = builder.build()


        // The wait dialog stays up until the LiveData emits; both null and non-null replies
        // dismiss it.
        waitting.show()
        val data = usersViewModel.paymentAddList(requestBody)
        data.observe(this) {
            if (it != null) {
                waitting.dismiss()
                // Only a successful reply shows the server message and leaves the screen; any
                // other reply just closes the dialog and keeps the form.
                if (it.success == true) {
                    Log.i("working", "working Fine Now")
                    AppDelegate.showToast(this@UpiActivity, it.msg)
                    this@UpiActivity.onBackPressed()
                }
            } else {
                waitting.dismiss()
            }
        }
    }

    private fun payUsingUpi() {
        if (Account_Holder_Name.isEmpty()) {
            Account_Holder_Name = resources.getString(R.string.app_name)
        }

        // A new 14-character value is drawn on every pay press.
        My_Random_Refrence_number = getRandomString(14)
        val withrawAmount = binding.amountField.text.toString().trim()

        val upiPayIntent = Intent(Intent.ACTION_VIEW)

        val uriparse = getUpiPaymentUri(
            Account_Holder_Name,
            upiId,
            "Paying to $Account_Holder_Name",
            withrawAmount,
            My_Random_Refrence_number
        )

        // The built Uri is turned back into text and parsed again to become the intent data.
        upiPayIntent.data = Uri.parse(uriparse.toString())

        // will always show a dialog to user to choose an app
        val chooser = Intent.createChooser(upiPayIntent, "Pay with")

        // If no installed app can handle the chooser, the user gets a toast and nothing is
        // launched.
        if (chooser.resolveActivity(packageManager) != null) {
            startActivityForResult(chooser, Other_REQUEST_CODE, null)
        } else {
            Toast.makeText(this, "No UPI app found, please install one to continue", Toast.LENGTH_SHORT).show()
        }
    }


    private fun getRandomString(length: Int): String {
        // 26 upper-case, 26 lower-case and 10 digit characters give 62 choices, each picked
        // independently, so repeated characters can occur.
        val allowedChars: List<Char> = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..length)
            .map { allowedChars.random() }
            .joinToString("")
    }

    private fun getUpiPaymentUri(
        name: String,
        upiId: String,
        transactionNote: String,
        amount: String,
        Reference_id: String
    ): Uri {
        return Uri.parse("upi://pay").buildUpon()
            .appendQueryParameter("pa", upiId)
            .appendQueryParameter("pn", name)
            .appendQueryParameter("mc", "")
            .appendQueryParameter("tr", "25584584")
            .appendQueryParameter("tn", "note")
            .appendQueryParameter("am", amount)
            .appendQueryParameter("cu", "INR")
            .build()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no returned intent, the safe call yields null and toString turns it into the text
        // "null", which matches no case below and ends in the else branch.
        var resultStatus:String = data?.getStringExtra("Status").toString()

        val respnse=data?.extras.toString()
        println("////$respnse")

        if (respnse.isNullOrBlank()) {

            val snackbar = Snackbar.make(findViewById(android.R.id.content), "Payment Failed!", Snackbar.LENGTH_LONG)
            val v = snackbar.view
            // The snackbar's layout params are cast to FrameLayout.LayoutParams so that it can be
            // moved to the top centre instead of the bottom.
            val params= v.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            v.layoutParams = params
            snackbar.setBackgroundTint(Color.RED)
            snackbar.show()
        }

        // Matching is exact on the listed spellings. The failure and else branches return early,
        // so only a success status reaches the payment record below.
        when(resultStatus){
            "SUCCESS","Success"->{


            }
            "FAILURE","Failure","Failed"->{
                val snackbar = Snackbar.make(findViewById(android.R.id.content), "Payment Failed", Snackbar.LENGTH_LONG)
                val v = snackbar.view
                val params= v.layoutParams as FrameLayout.LayoutParams
                params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                v.layoutParams = params
                snackbar.setBackgroundTint(Color.RED)
                snackbar.show()
                return

            }
            else->{

                    val snackbar = Snackbar.make(findViewById(android.R.id.content), "Something went wrong contact admin!", Snackbar.LENGTH_LONG)
                    val v = snackbar.view
                    val params= v.layoutParams as FrameLayout.LayoutParams
                    params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    v.layoutParams = params
                    snackbar.setBackgroundTint(Color.GRAY)
                    snackbar.show()
                    return


            }
        }

        // Results for other request codes skip the backend call and the "Payment Done" message.
        if (requestCode == Other_REQUEST_CODE ) {
            if (requestCode == Other_REQUEST_CODE) {

                sendPaymentRequest()
                Snackbar.make(findViewById(android.R.id.content), "Payment Done", Snackbar.LENGTH_LONG).show()

            }
        }
    }



    fun getUpiIdApi(){
        waitting.show()
        val param: HashMap<String, Any> = HashMap()

        // The settings endpoint is queried for setting id 6, and the UPI id is read from the
        // returned list.
        param["setting_id"]="6"

        // Runs on the main dispatcher, so the dialog and upiId are touched on the UI thread, while
        // await suspends instead of blocking it.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val request = APIClient.makeRetrofitService().getSettingById(param)
                val response = request.await()

                // A null response throws here and is caught below, so the dialog still closes and
                // upiId keeps its previous value.
                if(response!!.success){
                    waitting.dismiss()

                    val responseData=response.params

                    // the UPI id is the fourth entry of the returned settings
                    upiId = responseData.setting.get(3).setting_value

                    println(upiId)

                }else{
                    waitting.dismiss()
                }
            }catch (e:Exception){
                waitting.dismiss()
            }
        }
    }

}
