// Stand-in for the game portal and the push service, which can't be had here: an okhttp MockWebServer
// serving both hosts over HTTPS as a tunnel proxy (CONNECT); start() points this JVM at it.
package it.privodex

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PortalStub(var latest: String) : Dispatcher() {

    /** Session token to user name. */
    val sessions = ConcurrentHashMap<String, String>()
    private val biometricTokens = ConcurrentHashMap<String, String>()
    private val recipients = ConcurrentHashMap<String, String>()
    val answered = CopyOnWriteArrayList<RecordedRequest>()

    fun start() = apply {
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("www.gameportal.example")
            .addSubjectAlternativeName("cloud.apps2push.it")
            .build()
        val server = MockWebServer()
        server.dispatcher = this
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.start()
        val trustStore = File.createTempFile("stub", ".p12").apply { deleteOnExit() }
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(null)
        keyStore.setCertificateEntry("stub", certificate.certificate)
        trustStore.outputStream().use { keyStore.store(it, "stub".toCharArray()) }
        // Unlike a direct call to the real hosts, any HTTPS client in this JVM that honours these
        // proxy properties is tunnelled to the local server. Setting javax.net.ssl.trustStore
        // makes the JSSE default context trust only the stub certificate instead of the default CA
        // store. These properties must be set before that default context is first built.
        mapOf(
            "https.proxyHost" to server.hostName, "https.proxyPort" to "${server.port}",
            "javax.net.ssl.trustStore" to trustStore.path, "javax.net.ssl.trustStorePassword" to "stub",
            "javax.net.ssl.trustStoreType" to "PKCS12"
        ).forEach(System::setProperty)
    }

    override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        answered.add(request)
        val url = request.requestUrl!!
        fun param(name: String) = url.queryParameter(name) ?: error(name)
        return try {
            when (url.encodedPath) {
                "/portal/api/v1/appinfo/" -> {
                    val version = param("version")
                    val name = param("name")
                    param("os")
                    json("url" to if (isOlder(version)) "https://www.gameportal.example/portal/download/$name-$latest.apk" else null)
                }
                "/portal/api/v1/gettoken" -> sessions[param("sessionToken")]
                    ?.let { user -> json("token" to UUID.randomUUID().toString().also { biometricTokens[it] = user }) }
                    ?: MockResponse().setResponseCode(401)
                "/portal/api/v1/checktoken" -> param("username").takeIf { biometricTokens[param("token")] == it }
                    ?.let { user -> json("token" to UUID.randomUUID().toString().also { sessions[it] = user }) }
                    ?: MockResponse().setResponseCode(401)
                "/services/v1/recipients/subscribe" ->
                    if (request.getHeader("Authorization") != "Api-key ${BuildConfig.key}") MockResponse().setResponseCode(401)
                    else {
                        val token = Gson().fromJson(request.body.readUtf8(), JsonObject::class.java).get("token").asString
                        json("id" to recipients.getOrPut(token) { UUID.randomUUID().toString() })
                    }
                else -> MockResponse().setResponseCode(404)
            }
        } catch (e: RuntimeException) {
            MockResponse().setResponseCode(400)
        }
    }

    private fun isOlder(version: String): Boolean {
        val sent = version.split(".").map(String::toInt)
        val current = latest.split(".").map(String::toInt)
        for (i in 0 until maxOf(sent.size, current.size)) {
            val difference = sent.getOrElse(i) { 0 } - current.getOrElse(i) { 0 }
            if (difference != 0) return difference < 0
        }
        return false
    }

    private fun json(vararg fields: Pair<String, String?>) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(mapOf(*fields)))
}
