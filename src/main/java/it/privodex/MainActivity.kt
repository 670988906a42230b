/*
 * Runs an update check on creation: stores a MainRepository over the Retrofit API service in
 * NetworkManager, asks for the download URL for this app version, and observes the answer.
 */
package it.privodex

import android.os.Bundle
import androidx.activity.ComponentActivity
import it.privodex.network.DownloadController
import it.privodex.network.MainRepository
import it.privodex.network.NetworkManager
import it.privodex.network.RetrofitClientInstance
import it.privodex.network.Status

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkManager.mainRepository = MainRepository(RetrofitClientInstance.getApiService())
        NetworkManager.callGetUrl("android", BuildConfig.VERSION_NAME, BuildConfig.name).observe(this) {
            val url = it.data?.url
            if (it.status == Status.SUCCESS && url != null)
                // Loading, errors and a null URL do nothing; a URL ending in /GAMEPORTAL-1.2.0.apk
                // is saved as GAMEPORTAL-1.2.0.apk.
                DownloadController(this, this, url, url.substringAfterLast("/")).enqueueDownload()
        }
    }
}
