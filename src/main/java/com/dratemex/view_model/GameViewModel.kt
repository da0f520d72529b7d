/*
 * Passes the game screens' requests to the server and hands back observable results. Each method
 * forwards its request map to WebServiceRepository and returns the MutableLiveData the repository
 * gives back. The caller observes that LiveData to get a ResponseModel holding the data and
 * response. The view model stores the returned LiveData in a field but never reads it back.
 */
package com.dratemex.view_model

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.dratemex.model.GameHistoryModel
import com.dratemex.model.MyAppliedGameModel
import com.dratemex.model.OtherSubGameModel
import com.dratemex.model.SubGameModel
import com.dratemex.network.ResponseModel
import com.dratemex.network.WebServiceRepository

class GameViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each lateinit field is set only by its matching method, so reading one before that method
     * runs throws.
     */
    private lateinit var addNumberResponseModel: MutableLiveData<ResponseModel<Any>>
    private lateinit var subGameListResponseModel: MutableLiveData<ResponseModel<ArrayList<SubGameModel>>>
    private lateinit var otherSubGameListResponseModel: MutableLiveData<ResponseModel<ArrayList<OtherSubGameModel>>>
    private lateinit var myAppliedGameListResponseModel: MutableLiveData<ResponseModel<ArrayList<MyAppliedGameModel>>>
    private lateinit var gameHistoryListResponseModel: MutableLiveData<ResponseModel<GameHistoryModel>>
    private lateinit var fcmToken: MutableLiveData<ResponseModel<Any>>

    /**
     * Built with the Application held by AndroidViewModel, so the repository does not keep a
     * reference to any activity.
     */
    private val webServiceRepository = WebServiceRepository(application)

    fun addNumber(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> {
        // Every call replaces the stored reference, so observers attached to an earlier LiveData
        // do not see later calls.
        addNumberResponseModel = webServiceRepository.addNumber(map)
        return addNumberResponseModel
    }

    fun subGameList(map: HashMap<String, Any>): MutableLiveData<ResponseModel<ArrayList<SubGameModel>>> {
        subGameListResponseModel = webServiceRepository.subGameList(map)
        return subGameListResponseModel
    }

    /**
     * The only request here that takes no parameter map.
     */
    fun otherSubGame(): MutableLiveData<ResponseModel<ArrayList<OtherSubGameModel>>> {
        otherSubGameListResponseModel = webServiceRepository.otherSubGames()
        return otherSubGameListResponseModel
    }

    fun myAppliedGameList(map:HashMap<String,Any>): MutableLiveData<ResponseModel<ArrayList<MyAppliedGameModel>>> {
        myAppliedGameListResponseModel = webServiceRepository.myAppliedGame(map)
        return myAppliedGameListResponseModel
    }

    fun gameHistoryList(map:HashMap<String,Any>): MutableLiveData<ResponseModel<GameHistoryModel>> {
        gameHistoryListResponseModel = webServiceRepository.gameHistoryList(map)
        return gameHistoryListResponseModel
    }

    /**
     * The method and the field share the name fcmToken; Kotlin keeps functions and properties
     * apart, so both can exist.
     */
    fun fcmToken(map:HashMap<String,Any>):MutableLiveData<ResponseModel<Any>>{
        fcmToken = webServiceRepository.fcmToken(map)
        return fcmToken
    }

}
