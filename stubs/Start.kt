// Launcher for the README's start command, not a test: Robolectric starts MainActivity against the
// stand-in (latest version -Dlatest), completes the download as DownloadManager would, prints what the app did.
package it.privodex

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val stub = PortalStub(System.getProperty("latest", BuildConfig.VERSION_NAME)).start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        var settled = 0
        for (i in 1..200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (downloads.requestCount > 0 || stub.answered.isNotEmpty() && ++settled > 20) break
            Thread.sleep(50)
        }
        stub.answered.forEach { println("stand-in answered: ${it.method} ${it.path}") }
        if (downloads.requestCount == 0) return println("no download: version ${BuildConfig.VERSION_NAME} is current")
        val request = shadowOf(downloads.getRequest(0))
        println("download enqueued: ${request.uri} -> ${request.destination} (${request.description})")
        // The real DownloadManager fetches the file and then broadcasts ACTION_DOWNLOAD_COMPLETE
        // itself; here nothing is written, and both status and broadcast are set by hand.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(activity).nextStartedActivity
        println("install intent started: ${install.action} ${install.data}")
    }
}
