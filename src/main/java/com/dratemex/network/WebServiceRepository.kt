/*
 * Wraps the ApiService endpoints one for one behind a single generic helper, call. The helper runs
 * the request on the IO dispatcher and passes the result back through a LiveData. Callers observe
 * the returned LiveData, and the value reaches observers on the main thread because it is posted
 * from the background coroutine. A null value means the request threw, from the network, a non-2xx
 * reply or parsing. A non-null value can still carry success false, so callers must check both.
 */
package com.dratemex.network

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.dratemex.model.AddPaymentHistoryModel
import com.dratemex.model.BannerModel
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
import com.dratemex.model.ProfileModel
import com.dratemex.model.SignUpModel
import com.dratemex.model.SubGameModel
import com.dratemex.model.WebPageModel
import com.dratemex.model.WithdrawHistoryModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.RequestBody

/**
 * Each method starts its request and returns a new LiveData that later receives the parsed
 * response, or null on any failure. The application is never used as a Context (callers may pass
 * a bare Application()).
 */
class WebServiceRepository(application: Application) {

    /**
     * The request lambda picks the endpoint. makeRetrofitService is called inside the coroutine,
     * so the base URL is read when the request starts. Each call creates its own LiveData, so two
     * calls to the same method never share a result.
     */
    private fun <T> call(request: (ApiService) -> Deferred<ResponseModel<T>>): MutableLiveData<ResponseModel<T>> {
        val data = MutableLiveData<ResponseModel<T>>()
        // GlobalScope ties the request to no screen's lifecycle, so it keeps running after the
        // observer is gone.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // postValue is needed because this runs off the main thread. Only the last of
                // several quick posts would be delivered, but each LiveData here receives exactly
                // one value.
                data.postValue(request(APIClient.makeRetrofitService()).await())
            } catch (e: Exception) {
                // Every failure becomes null, so the exception's type and message never reach the
                // caller.
                data.postValue(null)
            }
        }
        return data
    }

    /**
     * Each public method below passes one endpoint to call unchanged, keeping the same argument
     * and reply type as ApiService.
     */
    fun login(map: HashMap<String, Any>): MutableLiveData<ResponseModel<LoginModel>> = call { it.login(map) }

    fun signUp(map: HashMap<String, Any>): MutableLiveData<ResponseModel<SignUpModel>> = call { it.signUp(map) }

    fun otpSend(map: HashMap<String, Any>): MutableLiveData<ResponseModel<OTPModel>> = call { it.otpSend(map) }

    fun verifyOTP(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> = call { it.verifyOTP(map) }

    fun changePassword(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> = call { it.changePassword(map) }

    fun banners(): MutableLiveData<ResponseModel<ArrayList<BannerModel>>> = call { it.banners() }

    fun gameList(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<GameModel>>> = call { it.gameList(map) }

    fun dishwarGameResult(map: HashMap<String, Any>): MutableLiveData<ResponseModel<GameResultModel>> =
        call { it.dishwarGameResult(map) }

    fun otherGameResult(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<OtherGameResultModel>>> =
        call { it.otherGameResult(map) }

    fun paymentHistory(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<PaymentHistoryModel>>> =
        call { it.paymentHistory(map) }

    fun notificationList(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<NotificationModel>>> =
        call { it.notificationList(map) }

    fun notificationDelete(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> = call { it.notificationDelete(map) }

    fun profile(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ProfileModel>> = call { it.profile(map) }

    /**
     * Same path as the map form; Kotlin picks this overload whenever a RequestBody is passed.
     */
    fun profile(body: RequestBody): MutableLiveData<ResponseModel<Any>> = call { it.profile(body) }

    fun updateProfile(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ProfileModel>> = call { it.updateProfile(map) }

    fun addFeedback(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> = call { it.addFeedback(map) }

    fun bannersClick(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> = call { it.bannersClick(map) }

    fun addPayment(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> = call { it.addPayment(map) }

    fun paymentAddHistory(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<AddPaymentHistoryModel>>> =
        call { it.paymentAddHistory(map) }

    fun uploadScreenShot(body: RequestBody): MutableLiveData<ResponseModel<Any>> = call { it.uploadScreenShot(body) }

    fun withdrawHistory(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<WithdrawHistoryModel>>> =
        call { it.withdrawHistory(map) }

    fun marque(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Params>> = call { it.marque(map) }

    fun addNumber(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> = call { it.addNumber(map) }

    /**
     * SubGameModel has no fields, so only the list's size and the envelope carry information.
     */
    fun subGameList(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<SubGameModel>>> =
        call { it.subGameList(map) }

    /**
     * Takes no map because the endpoint is called with no arguments.
     */
    fun otherSubGames(): MutableLiveData<ResponseModel<ArrayList<OtherSubGameModel>>> = call { it.otherSubGames() }

    fun myAppliedGame(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<MyAppliedGameModel>>> =
        call { it.myAppliedGame(map) }

    fun gameHistoryList(map: HashMap<String, Any>): MutableLiveData<ResponseModel<GameHistoryModel>> =
        call { it.gameHistoryList(map) }

    fun fcmToken(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> = call { it.fcmToken(map) }

    /** The page id goes to the server as {"page": page}. */
    fun helpPage(page: String): MutableLiveData<ResponseModel<WebPageModel>> =
        call { it.helpPage(hashMapOf<String, Any>("page" to page)) }

    fun withdraw(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> = call { it.withdraw(map) }
}
