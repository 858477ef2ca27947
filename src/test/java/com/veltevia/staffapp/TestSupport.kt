package com.veltevia.staffapp

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.hasText
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.veltevia.staffapp.data.api.LoginRequest
import com.veltevia.staffapp.data.api.RetrofitClient
import com.veltevia.staffapp.data.local.TokenManager
import com.veltevia.staffapp.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

val app: VelteVia get() = ApplicationProvider.getApplicationContext()
val tokenManager: TokenManager get() = app.tokenManager

/**
 * Starts the backend replacement with its seed data, empties the stores, signs [staffId] in
 * through the app's client when given, and launches MainActivity as its launcher would. Unless
 * [notificationsAllowed] is false, the phone has already allowed notifications, so start asks nothing.
 */
fun startApp(
    staffId: String? = "EMP001",
    password: String = "pass123",
    destination: String? = null,
    notificationsAllowed: Boolean = true,
): ActivityScenario<MainActivity> {
    if (notificationsAllowed) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    StubBackend.start()
    StubBackend.reset()
    RetrofitClient.init(tokenManager)
    // FileProvider caches its roots per process; each Robolectric test has new folders.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    runBlocking {
        tokenManager.clearAll()
        if (staffId != null) {
            val data = RetrofitClient.service.login(LoginRequest(staffId, password)).data!!
            tokenManager.saveToken(data.token)
            tokenManager.saveRefreshToken(data.refreshToken)
            tokenManager.saveStaffInfo(data.staff.name, data.staff.staffCode, data.staff.designation)
        }
    }
    val intent = Intent(app, MainActivity::class.java)
    if (destination != null) intent.putExtra(MainActivity.EXTRA_DESTINATION, destination)
    return ActivityScenario.launch(intent)
}

/** Waits until a node shows [text] (substring), as the network answers on other threads. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * Runs the main looper's last tasks after the Compose rule has ended (declare it with order 0): a
 * Compose dispatch left queued when Robolectric drops the queue would stall every later test.
 */
class DrainMainLooper : ExternalResource() {
    override fun after() = shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A slow network in front of the app's client: each call whose URL matches [held] waits until
 * [release]. The client's fields are private, so the app's next call is built on the slow client
 * through reflection.
 */
class SlowNetwork(private val held: (HttpUrl) -> Boolean) {
    private val gate = CountDownLatch(1)
    private val answeredSinceRelease = AtomicInteger()

    init {
        val slow = RetrofitClient.httpClient.newBuilder().addInterceptor { chain ->
            if (held(chain.request().url)) gate.await()
            chain.proceed(chain.request()).also { if (gate.count == 0L) answeredSinceRelease.incrementAndGet() }
        }.build()
        RetrofitClient::class.java.getDeclaredField("client").apply { isAccessible = true }.set(RetrofitClient, slow)
        RetrofitClient::class.java.getDeclaredField("api").apply { isAccessible = true }.set(RetrofitClient, null)
    }

    /** Lets the held calls go on and waits until [calls] answers have reached the app. */
    fun release(rule: ComposeTestRule, calls: Int) {
        gate.countDown()
        rule.waitUntil(10_000) { rule.waitForIdle(); answeredSinceRelease.get() >= calls && RetrofitClient.httpClient.dispatcher.runningCallsCount() == 0 }
        rule.waitForIdle()
    }
}
