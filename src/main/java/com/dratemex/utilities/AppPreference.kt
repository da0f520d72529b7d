/*
 * Keeps the app's string settings and session values in one private SharedPreferences file, using
 * the constants below as keys, and signs the user out by erasing that file and opening the login
 * screen.
 */
package com.dratemex.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.dratemex.login.LoginScreenActivity

object AppPreference {
    private var preferenceName: String = "ddboss_app"

    const val ID: String = "user_id"
    const val NAME: String = "name"
    const val MOBILE: String = "MOBILE"
    const val EMAIL: String = "email"
    const val REFER_CODE: String = "refer_code"
    const val ACCOUNT_ID:String="account_id"
    const val FCM_TOKEN:String="fcm_token"
    const val order_id:String="orderid"
    const val invoice_id:String="invoice"
    const val PIN:String="pin"
    const val shareurl:String="shareurl"
    const val updateurl:String="updateurl"
    const val charturl:String="charturl"
    const val WITHDRAWMETHOD:String="method"
    const val STATUS:String="name"
    const val PAYMENTSETTINFG:String="setting_payment"

    const val smallphoto:String="smallphoto"



    /**
     * Stores value as a string under key in the shared file, replacing any earlier value for that
     * key.
     */
    fun savePreference(mContext: Context, key: String, value: String) {
        val preferences: SharedPreferences =
            mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
        editor.commit()

    }

    /**
     * Returns "" when the key was never saved, so callers cannot tell a missing key from a saved
     * empty string.
     */
    fun getPreferenceValueByKey(mContext: Context, key: String): String? {
        val preferences: SharedPreferences =
            mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        return preferences.getString(key, "")
    }

    fun logout(mContext: Activity) {
        val preferences: SharedPreferences =
            mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.remove(ID)
        editor.remove(PIN)
        // clear() removes every key in the file, not only ID and PIN.
        editor.clear()
        editor.apply()
        editor.commit()
        mContext.finish()
        val intent = Intent(mContext, LoginScreenActivity::class.java)
        // With CLEAR_TOP, if a login screen is already in the task, the activities above it are
        // closed.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        mContext.startActivity(intent)
    }
}
