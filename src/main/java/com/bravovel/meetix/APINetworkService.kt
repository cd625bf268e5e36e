/*
 * Builds the Retrofit client for the app's two backend calls, registration and image upload.
 * Setting baseUrl rebuilds API at once, so calls created afterwards go to the new address, while
 * calls made earlier keep the old client; the tests switch addresses this way between requests.
 */
package com.bravovel.meetix

import android.os.Handler
import android.os.Looper

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface APIService {
    @POST("register")
    fun registerUser(@Header("Authorization") token: String?, @Body json: HashMap<String, Any>): Call<ArrayList<UserItem>>

    @Multipart
    @POST("upload")
    fun uploadImage(@Header("Authorization") token: String?, @Part image: MultipartBody.Part): Call<ImageItem>
}

object APINetworkService {
    /** The backend's address: by default the backend stand-in (stubs/backend) on this machine. */
    var baseUrl = "http://127.0.0.1:8080/"
        set(value) {
            field = value
            // API is rebuilt here, so it never points at an address other than baseUrl.
            API = create(value)
        }

    var API = create(baseUrl)
        private set

    private fun create(url: String): APIService = Retrofit.Builder()
            .baseUrl(url)
            // Answers are handled on the main thread, as the callbacks update the screen.
            .callbackExecutor(Handler(Looper.getMainLooper())::post)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(APIService::class.java)
}
