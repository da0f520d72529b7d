/*
 * Fetches a web page's content through this view model's own WebServiceRepository and returns the
 * repository's LiveData, keeping only the latest result in one field.
 */
package com.dratemex.view_model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dratemex.model.WebPageModel
import com.dratemex.network.ResponseModel
import com.dratemex.network.WebServiceRepository

class WebPageViewModel(application: Application) : AndroidViewModel(application) {
    private val webServiceRepository = WebServiceRepository(application)

    private lateinit var pageResponseModel: MutableLiveData<ResponseModel<WebPageModel>>

    fun page(page: String): MutableLiveData<ResponseModel<WebPageModel>> {
        // The page string goes unchanged to helpPage, and each call replaces the stored reference.
        pageResponseModel = webServiceRepository.helpPage(page)
        return pageResponseModel
    }
}
