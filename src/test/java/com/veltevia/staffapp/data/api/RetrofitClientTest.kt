/*
 * Drives the app's Retrofit client against the stub backend after startApp has signed EMP001 in.
 * The tests check that the stored access token is used, that it is renewed once the backend
 * expires it, and that the store is cleared when the refresh itself is refused. Each test closes
 * the launched activity at once and calls the service directly inside runBlocking.
 */
package com.veltevia.staffapp.data.api

import com.veltevia.staffapp.startApp
import com.veltevia.staffapp.stubs.StubBackend
import com.veltevia.staffapp.tokenManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {

    @Test
    fun callCarriesTheStoredToken() = runBlocking {
        startApp().close()
        val token = tokenManager.token.first()
        assertTrue(RetrofitClient.service.getProfile().success)
        // An unexpired token is sent unchanged, so the stored token is the same after the call.
        assertEquals(token, tokenManager.token.first())
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallSucceeds() = runBlocking {
        startApp().close()
        val old = tokenManager.token.first()
        StubBackend.expireAccessTokens()
        assertTrue(RetrofitClient.service.getDashboard().success)
        assertNotEquals(old, tokenManager.token.first())
    }

    @Test
    fun refusedRefreshClearsTheStoreAndEndsTheSession() = runBlocking {
        startApp().close()
        // The stub backend answers 401 to a refresh token it never issued, so the refresh after
        // the next 401 fails.
        tokenManager.saveRefreshToken("unknown")
        StubBackend.expireAccessTokens()
        // UNDISPATCHED starts collecting sessionExpired before the failing call is made.
        val expired = async(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            withTimeout(10_000) { RetrofitClient.sessionExpired.first() }
        }
        try {
            RetrofitClient.service.getDashboard()
            fail("a call with an expired session must fail")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
        }
        expired.await()
        assertNull(tokenManager.token.first())
        assertEquals(false, tokenManager.isLoggedIn.first())
    }
}
