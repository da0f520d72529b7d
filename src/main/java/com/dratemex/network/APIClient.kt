package com.dratemex.network

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object APIClient {
    private val services = HashMap<String, ApiService>()

    /**
     * The base URL is the one setting "dratemex.api.url" (the stand-in server on this machine),
     * read on every call; one service is kept per URL.
     */
    @Synchronized
    fun makeRetrofitService(): ApiService {
        val baseUrl = System.getProperty("dratemex.api.url", "http://localhost:8765/")
        return services.getOrPut(baseUrl) {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build()
                .create(ApiService::class.java)
        }
    }
}
