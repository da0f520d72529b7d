/*
 * Declares the server endpoints as Retrofit methods that return Deferred, so a caller must await
 * each result inside a coroutine. The coroutine call adapter added in APIClient is what lets
 * Retrofit return Deferred here. Gson parses every reply into ResponseModel, and each endpoint
 * picks its own params type. The first group is called directly by screens, and the second group
 * is wrapped one for one by WebServiceRepository.
 */
package com.dratemex.network

import com.dratemex.login.SettingModel
import com.dratemex.model.AccountDetailsModel
import com.dratemex.model.AddPaymentHistoryModel
import com.dratemex.model.BannerModel
import com.dratemex.model.ChatMessage
import com.dratemex.model.ExtraDetailsModel
import com.dratemex.model.GameHistoryModel
import com.dratemex.model.GameModel
import com.dratemex.model.GameResultModel
import com.dratemex.model.LoginModel
import com.dratemex.model.MyAppliedGameModel
import com.dratemex.model.NotificationModel
import com.dratemex.model.OTPModel
import com.dratemex.model.OtherGameResultModel
import com.dratemex.model.OtherSubGameModel
import com.dratemex.model.Params
import com.dratemex.model.PaymentHistoryModel
import com.dratemex.model.PaymentOrderModel
import com.dratemex.model.ProfileModel
import com.dratemex.model.ReferralModel
import com.dratemex.model.SettingsResponse
import com.dratemex.model.SignUpModel
import com.dratemex.model.SubGameModel
import com.dratemex.model.WebPageModel
import com.dratemex.model.WithdrawHistoryModel
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Every call is a POST to "api/<method name>": maps go as a JSON body, RequestBody arguments as
 * built, and calls without arguments with an empty body.
 */
interface ApiService {

    // Called directly by the screens

    @POST("api/getSettingById")
    fun getSettingById(@Body map: HashMap<String, Any>): Deferred<ResponseModel<SettingModel>>

    /**
     * The reply holds several SettingItem entries under setting, unlike the single-setting replies
     * typed as Params.
     */
    @POST("api/popupApi")
    fun popupApi(@Body map: HashMap<String, Any>): Deferred<ResponseModel<SettingsResponse>>

    @POST("api/marqueText")
    fun marqueText(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Params>>

    /**
     * Takes no arguments; the reply holds three separate SettingItem objects rather than a list.
     */
    @POST("api/getextradetails")
    fun getextradetails(): Deferred<ResponseModel<ExtraDetailsModel>>

    /**
     * withdrawmethod and getpaymentsetting have the same Params reply shape as marqueText: one
     * SettingItem under setting.
     */
    @POST("api/withdrawmethod")
    fun withdrawmethod(): Deferred<ResponseModel<Params>>

    @POST("api/getpaymentsetting")
    fun getpaymentsetting(): Deferred<ResponseModel<Params>>

    @POST("api/ReferralGET")
    fun ReferralGET(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ReferralModel>>

    /**
     * Replies with the payment intent plus invoice and order numbers. verifypaymentapi's params
     * are typed Any, so they are not mapped to a model.
     */
    @POST("api/addpaymentviaBackend")
    fun addpaymentviaBackend(@Body map: HashMap<String, Any>): Deferred<ResponseModel<PaymentOrderModel>>

    @POST("api/verifypaymentapi")
    fun verifypaymentapi(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>

    @POST("api/withdrawfundinaccount")
    fun withdrawfundinaccount(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>

    /**
     * Unlike most endpoints, these two take a map with nullable values, matching
     * AccountDetailsActivity's HashMap<String, Any?>. getpaymentinfo's account_no may come back
     * null.
     */
    @POST("api/getpaymentinfo")
    fun getpaymentinfo(@Body map: HashMap<String, Any?>): Deferred<ResponseModel<AccountDetailsModel>>

    @POST("api/addAccountDetails")
    fun addAccountDetails(@Body map: HashMap<String, Any?>): Deferred<ResponseModel<Any>>

    /**
     * Params is a list of ChatMessage, typed as List rather than the ArrayList the other list
     * replies use.
     */
    @POST("api/chatApi")
    fun chatApi(@Body map: HashMap<String, Any>): Deferred<ResponseModel<List<ChatMessage>>>

    /**
     * Sent as multipart form data: user_id and message are named parts. Retrofit leaves out a null
     * media part, so a text-only message passes null.
     */
    @Multipart
    @POST("api/sendChatMessage")
    fun sendChatMessage(
        @Part("user_id") userId: RequestBody,
        @Part("message") message: RequestBody,
        @Part mediaData: MultipartBody.Part?
    ): Deferred<ResponseModel<Any>>

    // Behind WebServiceRepository

    @POST("api/login")
    fun login(@Body map: HashMap<String, Any>): Deferred<ResponseModel<LoginModel>>

    @POST("api/signUp")
    fun signUp(@Body map: HashMap<String, Any>): Deferred<ResponseModel<SignUpModel>>

    @POST("api/otpSend")
    fun otpSend(@Body map: HashMap<String, Any>): Deferred<ResponseModel<OTPModel>>

    @POST("api/verifyOTP")
    fun verifyOTP(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>

    @POST("api/changePassword")
    fun changePassword(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>

    /**
     * The banner array comes back directly as params, not wrapped in an object.
     */
    @POST("api/banners")
    fun banners(): Deferred<ResponseModel<ArrayList<BannerModel>>>

    @POST("api/gameList")
    fun gameList(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ArrayList<GameModel>>>

    /**
     * GameResultModel and SubGameModel declare no fields, so Gson drops any params content in
     * these replies and only success and msg carry information.
     */
    @POST("api/dishwarGameResult")
    fun dishwarGameResult(@Body map: HashMap<String, Any>): Deferred<ResponseModel<GameResultModel>>

    @POST("api/otherGameResult")
    fun otherGameResult(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ArrayList<OtherGameResultModel>>>

    @POST("api/paymentHistory")
    fun paymentHistory(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ArrayList<PaymentHistoryModel>>>

    @POST("api/notificationList")
    fun notificationList(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ArrayList<NotificationModel>>>

    @POST("api/notificationDelete")
    fun notificationDelete(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>

    /**
     * profile is overloaded. This map form reads the user as ProfileModel, while the RequestBody
     * overload below posts to the same path and reads params as Any.
     */
    @POST("api/profile")
    fun profile(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ProfileModel>>

    /** Same path; the multipart form (user_id, photo) uploads the profile photo. */
    @POST("api/profile")
    fun profile(@Body body: RequestBody): Deferred<ResponseModel<Any>>

    /**
     * updateProfile replies with the same ProfileModel shape as profile.
     */
    @POST("api/updateProfile")
    fun updateProfile(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ProfileModel>>

    @POST("api/addFeedback")
    fun addFeedback(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>

    @POST("api/bannersClick")
    fun bannersClick(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>

    /**
     * addPayment and uploadScreenShot are read only for success and msg. uploadScreenShot takes a
     * RequestBody built by the caller, not a map.
     */
    @POST("api/addPayment")
    fun addPayment(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>

    @POST("api/paymentAddHistory")
    fun paymentAddHistory(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ArrayList<AddPaymentHistoryModel>>>

    @POST("api/uploadScreenShot")
    fun uploadScreenShot(@Body body: RequestBody): Deferred<ResponseModel<Any>>

    @POST("api/withdrawHistory")
    fun withdrawHistory(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ArrayList<WithdrawHistoryModel>>>

    /**
     * marque and marqueText are separate paths with the same Params reply shape.
     */
    @POST("api/marque")
    fun marque(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Params>>

    @POST("api/addNumber")
    fun addNumber(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>

    @POST("api/subGameList")
    fun subGameList(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ArrayList<SubGameModel>>>

    /**
     * Replies with OtherSubGameModel entries, the type SubOtherGameAdapter displays.
     */
    @POST("api/otherSubGames")
    fun otherSubGames(): Deferred<ResponseModel<ArrayList<OtherSubGameModel>>>

    @POST("api/myAppliedGame")
    fun myAppliedGame(@Body map: HashMap<String, Any>): Deferred<ResponseModel<ArrayList<MyAppliedGameModel>>>

    /**
     * Wraps its list in GameHistoryModel.result instead of sending an array as params.
     */
    @POST("api/gameHistoryList")
    fun gameHistoryList(@Body map: HashMap<String, Any>): Deferred<ResponseModel<GameHistoryModel>>

    /**
     * Like the other calls typed Any, fcmToken's params are not mapped to a model class.
     */
    @POST("api/fcmToken")
    fun fcmToken(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>

    /**
     * The page arrives as a single string in WebPageModel.content.
     */
    @POST("api/helpPage")
    fun helpPage(@Body map: HashMap<String, Any>): Deferred<ResponseModel<WebPageModel>>

    @POST("api/withdraw")
    fun withdraw(@Body map: HashMap<String, Any>): Deferred<ResponseModel<Any>>
}
