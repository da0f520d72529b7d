/*
 * Sends a withdraw request through this view model's own WebServiceRepository and returns the
 * LiveData the repository produces.
 */
package com.dratemex.view_model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dratemex.network.ResponseModel
import com.dratemex.network.WebServiceRepository

class WithDrawViewModel(application: Application) : AndroidViewModel(application) {
    private val webServiceRepository = WebServiceRepository(application)

    private lateinit var responseModel: MutableLiveData<ResponseModel<Any>>

    fun withdraw(map: HashMap<String, Any>): MutableLiveData<ResponseModel<Any>> {
        // The reply is untyped Any, and the field keeps only the latest call's result.
        responseModel = webServiceRepository.withdraw(map)
        return responseModel
    }
}
