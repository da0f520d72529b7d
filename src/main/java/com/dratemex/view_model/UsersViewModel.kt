/*
 * Gives UI code one entry point for user, game, payment, notification and profile requests. Each
 * public method passes its arguments to a WebServiceRepository built from the application and
 * returns the MutableLiveData the repository hands back. Before returning, the method stores that
 * object in a private lateinit field of the matching type, replacing whatever an earlier call left
 * there. No method reads a field before assigning it, so calls may come in any order. Results
 * reach the caller only through the returned object.
 */
package com.dratemex.view_model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dratemex.model.AddPaymentHistoryModel
import com.dratemex.model.BannerModel
import com.dratemex.model.GameModel
import com.dratemex.model.GameResultModel
import com.dratemex.model.LoginModel
import com.dratemex.model.NotificationModel
import com.dratemex.model.OTPModel
import com.dratemex.model.OtherGameResultModel
import com.dratemex.model.Params
import com.dratemex.model.PaymentHistoryModel
import com.dratemex.model.ProfileModel
import com.dratemex.model.SignUpModel
import com.dratemex.model.SubGameModel
import com.dratemex.model.WithdrawHistoryModel
import com.dratemex.network.ResponseModel
import com.dratemex.network.WebServiceRepository
import okhttp3.RequestBody

/**
 * As an AndroidViewModel it receives the Application, which is the only argument used to build the
 * repository below.
 */
class UsersViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built once per view model instance, so every request below goes through this same repository
     * object, while each other view model in this package builds its own.
     */
    private val webServiceRepository = WebServiceRepository(application)

    /**
     * Each lateinit field is written only by its own method and is overwritten on every call, so
     * it refers to the latest request's result only. Reading one before its method ran would throw
     * UninitializedPropertyAccessException, but no code here does that.
     */
    private lateinit var loginResponseModel: MutableLiveData<ResponseModel<LoginModel>>
    private lateinit var signUpResponseModel: MutableLiveData<ResponseModel<SignUpModel>>
    private lateinit var otpSendResponseModel: MutableLiveData<ResponseModel<OTPModel>>
    /**
     * Requests whose reply has no typed payload use ResponseModel<Any>, so callers get the data
     * untyped.
     */
    private lateinit var verifyOTPResponseModel: MutableLiveData<ResponseModel<Any>>
    private lateinit var changePasswordResponseModel: MutableLiveData<ResponseModel<Any>>
    private lateinit var bannerResponseModel: MutableLiveData<ResponseModel<ArrayList<BannerModel>>>

    private lateinit var gameListResponseModel: MutableLiveData<ResponseModel<ArrayList<GameModel>>>
    private lateinit var dishwarGameResultResponseModel: MutableLiveData<ResponseModel<GameResultModel>>
    private lateinit var otherGameResultResponseModel: MutableLiveData<ResponseModel<ArrayList<OtherGameResultModel>>>

    private lateinit var paymentHistoryResponseModel: MutableLiveData<ResponseModel<ArrayList<PaymentHistoryModel>>>
    private lateinit var notificationListResponseModel: MutableLiveData<ResponseModel<ArrayList<NotificationModel>>>
    private lateinit var notificationDeleteResponseModel: MutableLiveData<ResponseModel<Any>>

    private lateinit var profileResponseModel: MutableLiveData<ResponseModel<ProfileModel>>
    private lateinit var updateProfileResponseModel: MutableLiveData<ResponseModel<ProfileModel>>
    private lateinit var addFeedbackResponseModel: MutableLiveData<ResponseModel<Any>>
    private lateinit var subgameListResponseModel: MutableLiveData<ResponseModel<ArrayList<SubGameModel>>>

    private lateinit var marqueResponseModel: MutableLiveData<ResponseModel<Params>>
    private lateinit var bannerClickResponseModel: MutableLiveData<ResponseModel<Any>>
    private lateinit var addPaymentResponseModel: MutableLiveData<ResponseModel<Any>>
    private lateinit var paymentAddListResponseModel: MutableLiveData<ResponseModel<ArrayList<AddPaymentHistoryModel>>>
    private lateinit var uploadScreenShotResponseModel: MutableLiveData<ResponseModel<Any>>
    private lateinit var profileImage: MutableLiveData<ResponseModel<Any>>

    private lateinit var withdrawHistoryModel: MutableLiveData<ResponseModel<ArrayList<WithdrawHistoryModel>>>

    //For login
    fun login(map: HashMap<String, Any>): MutableLiveData<ResponseModel<LoginModel>> {
        // The method assigns and then returns, so the caller gets the object the field now holds.
        // An observer attached to the object from an earlier login call stays on that old object
        // and does not see this one.
        loginResponseModel = webServiceRepository.login(map)
        return loginResponseModel
    }

    //For SignUp
    fun signUp(map: HashMap<String, Any>): MutableLiveData<ResponseModel<SignUpModel>> {
        // The map is handed on by reference without checks, so its keys and value types must be
        // whatever the repository's request expects.
        signUpResponseModel = webServiceRepository.signUp(map)
        return signUpResponseModel
    }

    //For OTP send
    fun otpSend(map: HashMap<String, Any>): MutableLiveData<ResponseModel<OTPModel>> {
        otpSendResponseModel = webServiceRepository.otpSend(map)
        return otpSendResponseModel
    }

    //For verify OTP
    fun verifyOTP(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> {
        verifyOTPResponseModel = webServiceRepository.verifyOTP(map)
        return verifyOTPResponseModel
    }

    //For change password
    fun changePassword(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> {
        changePasswordResponseModel = webServiceRepository.changePassword(map)
        return changePasswordResponseModel
    }

    //For banners
    fun banners(): MutableLiveData<ResponseModel<ArrayList<BannerModel>>> {
        // This is the only request here that takes no caller parameters.
        bannerResponseModel = webServiceRepository.banners()
        return bannerResponseModel
    }

    //For game list
    fun gameList(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<GameModel>>> {
        gameListResponseModel = webServiceRepository.gameList(map)
        return gameListResponseModel
    }

    //For dishwar game result
    fun dishwarGameResult(map: HashMap<String, Any>): MutableLiveData<ResponseModel<GameResultModel>> {
        // Returns a single GameResultModel, whereas otherGameResult returns a list of
        // OtherGameResultModel.
        dishwarGameResultResponseModel = webServiceRepository.dishwarGameResult(map)
        return dishwarGameResultResponseModel
    }

    //For other game result
    fun otherGameResult(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<OtherGameResultModel>>> {
        otherGameResultResponseModel = webServiceRepository.otherGameResult(map)
        return otherGameResultResponseModel
    }

    //For payment history
    fun paymentHistory(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<PaymentHistoryModel>>> {
        paymentHistoryResponseModel = webServiceRepository.paymentHistory(map)
        return paymentHistoryResponseModel
    }

    //For notification list
    fun notificationList(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<NotificationModel>>> {
        notificationListResponseModel = webServiceRepository.notificationList(map)
        return notificationListResponseModel
    }

    //For notification delete
    fun notificationDelete(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> {
        notificationDeleteResponseModel = webServiceRepository.notificationDelete(map)
        return notificationDeleteResponseModel
    }

    //For profile
    fun profile(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ProfileModel>> {
        profileResponseModel = webServiceRepository.profile(map)
        return profileResponseModel
    }

    //For update profile
    fun updateProfile(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ProfileModel>> {
        // Shares the ProfileModel result type with profile but keeps its own field, so a fetch and
        // an update never overwrite each other's stored reference.
        updateProfileResponseModel = webServiceRepository.updateProfile(map)
        return updateProfileResponseModel
    }

    //For add feedback
    fun addFeedback(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> {
        addFeedbackResponseModel = webServiceRepository.addFeedback(map)
        return addFeedbackResponseModel
    }

    //For subgame list
    fun subGameList(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<SubGameModel>>> {
        // Uses the same repository call as GameViewModel.subGameList, so the result is the
        // game's sub-game list.
        subgameListResponseModel = webServiceRepository.subGameList(map)
        return subgameListResponseModel
    }

    //For banner click
    fun bannersClick(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> {
        bannerClickResponseModel = webServiceRepository.bannersClick(map)
        return bannerClickResponseModel
    }

    //For add payment
    fun addPayment(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> {
        addPaymentResponseModel = webServiceRepository.addPayment(map)
        return addPaymentResponseModel
    }

    //For payment add history
    fun paymentAddList(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<AddPaymentHistoryModel>>> {
        // The names differ: paymentAddList calls the repository's paymentAddHistory.
        paymentAddListResponseModel = webServiceRepository.paymentAddHistory(map)
        return paymentAddListResponseModel
    }

    //For screenshot upload
    fun paymentAddList(body: RequestBody): MutableLiveData<ResponseModel<Any>> {
        // This overload of paymentAddList takes a RequestBody instead of a map and calls
        // uploadScreenShot. Kotlin chooses between the two overloads by argument type.
        uploadScreenShotResponseModel = webServiceRepository.uploadScreenShot(body)
        return uploadScreenShotResponseModel
    }

    //For Profile image
    fun profileImage(body: RequestBody): MutableLiveData<ResponseModel<Any>> {
        // Calls the repository's RequestBody overload of profile, not the map version used by
        // profile(). The result is typed ResponseModel<Any> rather than ProfileModel.
        profileImage = webServiceRepository.profile(body)
        return profileImage
    }

    //For payment withdraw history
    fun withdrawList(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<WithdrawHistoryModel>>> {
        withdrawHistoryModel = webServiceRepository.withdrawHistory(map)
        return withdrawHistoryModel
    }

    //For Marque text
    fun marqueT(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Params>> {
        // marqueT calls the repository's marque, and the payload comes back as Params.
        marqueResponseModel = webServiceRepository.marque(map)
        return marqueResponseModel
    }
}
