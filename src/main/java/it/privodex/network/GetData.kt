/*
 * Declares the Retrofit endpoints as suspend functions; each returns the Gson-parsed body and
 * throws if the call fails or the status is not 2xx.
 */
package it.privodex.network

import it.privodex.model.biometry.CheckTokenResponse
import it.privodex.model.responseGetUrl.ResponseGetUrl
import it.privodex.model.subcribe.NewResponseSubscribe
import it.privodex.model.subcribe.SubscribeModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface GetData {

    /**
     * Paths here are absolute URLs, which Retrofit uses in place of the base URL set in
     * RetrofitClientInstance.
     */
    @GET("https://www.gameportal.example/portal/api/v1/appinfo/")
    suspend fun getUrl(
        @Query("os") os: String,
        @Query("version") versionName: String,
        @Query("name") name: String,
    ): ResponseGetUrl

    @GET("https://www.gameportal.example/portal/api/v1/checktoken")
    suspend fun checkToken(
        @Query("token") token: String,
        @Query("username") username: String
    ): CheckTokenResponse

    @GET("https://www.gameportal.example/portal/api/v1/gettoken")
    suspend fun getBiometricToken(
        @Query("sessionToken") sessionToken: String
    ): CheckTokenResponse

    /**
     * Sends SubscribeModel as a JSON body through the Gson converter, unlike the query-parameter
     * GETs above.
     */
    @POST(" https://cloud.apps2push.it/services/v1/recipients/subscribe")
    suspend fun subscribeApps2Push(
        @Body subscribeModel: SubscribeModel
    ): NewResponseSubscribe

}
