/*
 * Passes each of the four suspend calls straight to the injected GetData with the same arguments
 * and returns its result unchanged, adding no logic or error handling.
 */
package it.privodex.network

import it.privodex.model.subcribe.SubscribeModel

class MainRepository(private val getData: GetData) {

    suspend fun getUrl(os: String, versionName: String, name: String) = getData.getUrl(os, versionName, name)

    suspend fun subscribeApps2Push(subscribeModel: SubscribeModel) = getData.subscribeApps2Push(subscribeModel)

    suspend fun checkToken(token: String, username: String) = getData.checkToken(token, username)

    suspend fun getBiometricToken(sessionToken: String) = getData.getBiometricToken(sessionToken)
}
