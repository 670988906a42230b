package it.privodex.network

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import it.privodex.model.biometry.CheckTokenResponse
import it.privodex.model.responseGetUrl.ResponseGetUrl
import it.privodex.model.subcribe.NewResponseSubscribe
import it.privodex.model.subcribe.SubscribeModel
import kotlinx.coroutines.Dispatchers

object NetworkManager {

    private var requestQueue: RequestQueue? = null

    private fun requestQueue(context: Context) = requestQueue ?: Volley.newRequestQueue(context).also { requestQueue = it }

    fun checkToken(context: Context, token: String?, username: String?, actionSuccessfull: (checkTokenResponse: CheckTokenResponse) -> Unit, actionNotSuccessfull: () -> Unit) {
        val queue = requestQueue(context)
        // Brand-specific endpoint selection
        val url: String = if ("gameportal".contains("admiral")) {
            "https://www.gameportal.example/portal/api/v1/LoginBiometric?username=${Uri.encode(username)}&token=${Uri.encode(token)}"
        } else {
            "https://www.gameportal.example/portal/api/v1/checktoken?username=${Uri.encode(username)}&token=${Uri.encode(token)}"
        }
        Log.e("URL", "---> ${url.substringBefore("?")}")
        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener<String> { response ->
                actionSuccessfull(Gson().fromJson(response, CheckTokenResponse::class.java))
            },
            Response.ErrorListener { actionNotSuccessfull() },
        )
        stringRequest.retryPolicy = DefaultRetryPolicy(
            20000, 1, 1.0f
        )
        queue.add(stringRequest)
    }
    fun getBiometricToken(context: Context, sessionToken: String?, actionSuccessfull: (checkTokenResponse: CheckTokenResponse) -> Unit, actionNotSuccessfull: () -> Unit) {
        val queue = requestQueue(context)
        // Brand-specific endpoint selection
        val url: String = if ("gameportal".contains("admiral")) {
            "https://www.gameportal.example/portal/api/v1/CreateBiometricToken?sessionToken=${Uri.encode(sessionToken)}"
        } else {
            "https://www.gameportal.example/portal/api/v1/gettoken?sessionToken=${Uri.encode(sessionToken)}"
        }
        Log.e("URL", "---> ${url.substringBefore("?")}")
        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener<String> { response ->
                actionSuccessfull(Gson().fromJson(response, CheckTokenResponse::class.java))
            },
            Response.ErrorListener { actionNotSuccessfull() },
        )
        stringRequest.retryPolicy = DefaultRetryPolicy(
            20000, 1, 1.0f
        )
        queue.add(stringRequest)
    }

    lateinit var mainRepository: MainRepository

    fun callGetUrl(
        os: String,
        versionName: String,
        name: String
    ): LiveData<Resource<ResponseGetUrl>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.getUrl(os, versionName, name)))
        } catch (exception: Exception) {
            emit(Resource.error(null, exception.message ?: ""))
        }
    }

    fun callSubscribeApps2Push(
        subscribeModel: SubscribeModel
    ): LiveData<Resource<NewResponseSubscribe>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.subscribeApps2Push(subscribeModel)))
        } catch (exception: Exception) {
            emit(Resource.error(null, exception.message ?: ""))
        }
    }

    fun callCheckToken(
        token: String,
        username: String
    ): LiveData<Resource<CheckTokenResponse>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.checkToken(token, username)))
        } catch (exception: Exception) {
            emit(Resource.error(null, exception.message ?: ""))
        }
    }

    fun callGetBiometricToken(
        sessionToken: String
    ): LiveData<Resource<CheckTokenResponse>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            emit(Resource.success(mainRepository.getBiometricToken(sessionToken)))
        } catch (exception: Exception) {
            emit(Resource.error(null, exception.message ?: ""))
        }
    }
}
