/*
 * Robolectric tests run MainActivity, DownloadController and NetworkManager against one shared
 * PortalStub. @Before resets the stub's latest version to the app's own and waits for the new
 * activity's app-info request, so each test starts from a settled check; await and results poll
 * the main looper for asynchronous answers.
 */
package it.privodex

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.LiveData
import it.privodex.model.subcribe.SubscribeModel
import it.privodex.network.DownloadController
import it.privodex.network.NetworkManager
import it.privodex.network.Resource
import it.privodex.network.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private lateinit var activity: MainActivity
    /**
     * A getter, so each read takes the DownloadManager of the current activity, even after a test
     * replaces it.
     */
    private val downloads get() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Before
    fun startApp() {
        // The stub is shared and a test may leave latest at 1.2.0; matching the app's version
        // makes the startup check return a null URL.
        stub.latest = BuildConfig.VERSION_NAME
        // answered keeps requests from earlier tests, so the count before launch is the baseline
        // the wait compares against.
        val asked = appInfoAnswers()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { appInfoAnswers().takeIf { it > asked } }
    }

    @Test
    fun updateCheckEnqueuesTheNewerApkOnly() {
        // About one second of idling lets the current-version answer arrive; no download may be
        // queued after it.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertEquals(0, downloads.requestCount)

        stub.latest = "1.2.0"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { downloads.requestCount.takeIf { it > 0 } }
        val request = lastDownload()
        assertEquals("https://www.gameportal.example/portal/download/GAMEPORTAL-1.2.0.apk", request.uri.toString())
        assertEquals("GAMEPORTAL-1.2.0.apk", request.title)
    }

    @Test
    fun downloadIsInstalledThroughTheFileProviderWhenComplete() {
        DownloadController(activity, activity, "https://www.gameportal.example/portal/download/a.apk", "a.apk").enqueueDownload()

        val request = lastDownload()
        val folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertEquals("a.apk", request.title)
        assertEquals(activity.getString(R.string.downloading), request.description)
        assertEquals("$folder/a.apk", request.destination.path)
        assertEquals(activity.getString(R.string.downloading), ShadowToast.getTextOfLatestToast())

        // Marks the shadow request finished and broadcasts completion with its id; idling the main
        // looper lets the broadcast be handled before the started activity is read.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://it.quigioco.provider/download/a.apk", install.data.toString())
    }

    @Test
    fun biometricTokenIsIssuedForKnownSessionsOnly() {
        // Only sessions in this map get a biometric token; others are answered 401.
        stub.sessions["session-1"] = "mario"
        var token: String? = null
        var failed = false
        NetworkManager.getBiometricToken(activity, "session-1", { token = it.token }, {})
        NetworkManager.getBiometricToken(activity, "unknown", {}, { failed = true })
        await { token }
        // failed.takeIf { it } stays null while false, so await keeps polling until the error
        // callback runs.
        await { failed.takeIf { it } }

        // Each call emits LOADING first, then SUCCESS or ERROR as its final value.
        assertEquals(listOf(Status.LOADING, Status.SUCCESS), results(NetworkManager.callGetBiometricToken("session-1")).map { it.status })
        assertEquals(listOf(Status.LOADING, Status.ERROR), results(NetworkManager.callGetBiometricToken("unknown")).map { it.status })
    }

    @Test
    fun biometricTokenIsCheckedAgainstItsUser() {
        stub.sessions["session-2"] = "luigi"
        val token = result(NetworkManager.callGetBiometricToken("session-2")).data!!.token!!
        var session: String? = null
        var failed = false
        NetworkManager.checkToken(activity, token, "luigi", { session = it.token }, {})
        NetworkManager.checkToken(activity, token, "mario", {}, { failed = true })
        // A passed check returns a fresh session token that the stub maps back to the same user.
        assertEquals("luigi", stub.sessions[await { session }])
        await { failed.takeIf { it } }

        val checked = result(NetworkManager.callCheckToken(token, "luigi"))
        assertEquals("luigi", stub.sessions[checked.data!!.token])
        assertEquals(Status.ERROR, result(NetworkManager.callCheckToken(token, "mario")).status)
    }

    @Test
    fun pushSubscriptionKeepsOneIdPerToken() {
        val first = result(NetworkManager.callSubscribeApps2Push(SubscribeModel("push-1", "android")))
        val again = result(NetworkManager.callSubscribeApps2Push(SubscribeModel("push-1", "android")))
        val other = result(NetworkManager.callSubscribeApps2Push(SubscribeModel("push-2", "android")))
        assertEquals(Status.SUCCESS, first.status)
        // The same push token twice gets the same id; a different token gets a new one.
        assertEquals(first.data!!.id, again.data!!.id)
        assertNotEquals(first.data!!.id, other.data!!.id)

        val subscribe = stub.answered.last { it.path!!.endsWith("subscribe") }
        assertEquals("Api-key ${BuildConfig.key}", subscribe.getHeader("Authorization"))
        assertTrue(subscribe.getHeader("Content-Type")!!.startsWith("application/json"))
    }

    /**
     * With ids counting from 0, requestCount - 1 picks the newest request.
     */
    private fun lastDownload() = shadowOf(downloads.getRequest(downloads.requestCount - 1L))

    private fun appInfoAnswers() = stub.answered.count { it.path!!.contains("appinfo") }

    private fun <T> results(data: LiveData<Resource<T>>): List<Resource<T>> {
        val seen = mutableListOf<Resource<T>>()
        data.observeForever { seen.add(it) }
        return await { seen.takeIf { it.size > 1 } }
    }

    private fun <T> result(data: LiveData<Resource<T>>) = results(data).last()

    /**
     * Up to 200 rounds of idle, check and a 50 ms sleep, about 10 s in all; the first non-null
     * value ends the wait, and null means keep polling.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no answer in 10 s")
    }

    companion object {
        /**
         * Lazy, so one stub starts on first use and serves every test in this JVM.
         */
        private val stub by lazy { PortalStub(BuildConfig.VERSION_NAME).start() }
    }
}
