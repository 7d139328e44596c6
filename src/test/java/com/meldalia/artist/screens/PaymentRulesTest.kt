/*
 * Tests the subscription flow's two server-facing steps, SubscribeSubmit and pollPaymentStatus,
 * without drawing any screen. Each test instance registers and logs in a fresh user through the
 * API and saves it in TokenManager. nav builds a NavHostController holding only the payment
 * routes, starting at subscribe, so each step's navigation can be read from its back stack. Toasts
 * are read through ShadowToast, and both steps run on a runBlocking scope so their work has ended
 * before the checks.
 */
package com.meldalia.artist.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentRulesTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val tokenManager = TokenManager(context)
    // A new user without a plan, logged in
    private val userId = "payer${System.nanoTime()}@example.com".let { email ->
        api("register.php", "email" to email, "password" to "secret1", "confirm_password" to "secret1", "phone" to "0991234567")
        // The nanoTime suffix keeps the email from colliding with an earlier run's user; the
        // user_id from login is read as an Int and saved as the session.
        api("login.php", "email" to email, "password" to "secret1")["data"].asJsonObject["user_id"].asInt
            .also { tokenManager.saveUser(email, it, "payer") }
    }
    /**
     * Must equal the pattern the submit step navigates to, with five arguments that each take one
     * path segment.
     */
    private val statusRoute = "payment_status/{depositId}/{planName}/{amount}/{network}/{phone}"

    /** The app's payment routes (as AppNavigation names them) without their screens, at "subscribe". */
    private fun nav() = NavHostController(context).apply {
        // A NavHostController needs a ComposeNavigator before a graph of composable destinations
        // can be set.
        navigatorProvider.addNavigator(ComposeNavigator())
        graph = createGraph(startDestination = "subscribe") {
            // Empty screens are enough, because only routes and arguments are checked.
            for (route in listOf("subscribe", "dashboard", statusRoute, "payment_success/{depositId}")) composable(route) {}
        }
    }

    @Test
    fun subscribeOpensPaymentStatusOnlyForAServerDeposit() {
        val nav = nav()
        val processing = mutableStateOf(false)
        val network = mutableStateOf<String?>("airtel")
        val phone = mutableStateOf("0991 234")
        val dialog = mutableStateOf(true)
        val submit = SubscribeSubmit(tokenManager, nav, context, processing, mutableStateOf(2), network, phone, dialog)
        // Refused by the server: its message, the dialog stays open
        runBlocking { submit(this) }
        // With phone "0991 234" the server refuses, and its message is what gets toasted.
        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast())
        // No network chosen: nothing is sent
        network.value = null
        phone.value = "0991234567"
        runBlocking { submit(this) }
        // With no network chosen, the toast is a network error, and the dialog and route stay
        // unchanged.
        assertEquals("Network error. Please try again.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.value)
        assertEquals("subscribe", nav.currentDestination?.route)
        // A pending deposit: the status page, each value one path segment
        network.value = "airtel"
        runBlocking { submit(this) }
        // A pending deposit clears processing, closes the dialog and opens the status route.
        assertFalse(processing.value)
        assertFalse(dialog.value)
        assertEquals(statusRoute, nav.currentDestination?.route)
        val args = nav.currentBackStackEntry!!.arguments!!
        // depositId comes from the server's answer. The other arguments are the plan name, the
        // amount, the network's display name and the phone.
        assertTrue(args.getString("depositId")!!.startsWith("dep_"))
        assertEquals(listOf("Pro", "12000", "Airtel Mobile Money", "0991234567"),
            listOf("planName", "amount", "network", "phone").map { args.getString(it) })
    }

    @Test
    fun pollingStaysPendingUntilPaidAndFailsAnUnknownDeposit() {
        // Creates an unpaid deposit directly through subscribe.php, so polling has a real id to
        // ask about.
        val depositId = api("subscribe.php", "user_id" to "$userId", "plan_id" to "1", "network" to "tnm", "phone" to "0881234567")["data"]
            .asJsonObject["deposit_id"].asString
        val count = mutableStateOf(0)
        // status and toastShown start at values that a pending answer must change, so the first
        // assert shows the change.
        val status = mutableStateOf(PaymentStatus.FAILED)
        val polling = mutableStateOf(true)
        val toastShown = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        // Each poll gets a fresh controller already on the status route, so where it ends shows
        // where that poll navigated.
        fun poll(id: String) = nav().also { nav ->
            nav.navigate("payment_status/$id/Basic/5000/Tnm/0881234567")
            runBlocking { pollPaymentStatus(tokenManager, id, context, this, count, status, polling, nav, toastShown, error) }
        }

        // Unpaid: pending, polling goes on, the error toast is re-armed
        var nav = poll(depositId)
        // count keeps growing across polls: 1 after the first and 2 after the second.
        assertEquals(listOf(1, PaymentStatus.PENDING, true, false), listOf(count.value, status.value, polling.value, toastShown.value))
        assertEquals(statusRoute, nav.currentDestination?.route)

        // Paid through the test hook: completed, then the success page with the payment flow popped
        TestServer.server.markDepositPaid(depositId)
        nav = poll(depositId)
        assertEquals(listOf(2, PaymentStatus.COMPLETED, false), listOf(count.value, status.value, polling.value))
        assertEquals("Payment confirmed! ✅", ShadowToast.getTextOfLatestToast())
        assertEquals("payment_success/{depositId}", nav.currentDestination?.route)
        assertEquals(depositId, nav.currentBackStackEntry!!.arguments!!.getString("depositId"))
        // No previous entry means the status and subscribe entries were popped beneath the success
        // page.
        assertNull(nav.previousBackStackEntry)

        // A deposit the server does not know: failed, back to the plans
        polling.value = true
        nav = poll("dep_unknown")
        assertEquals(listOf(PaymentStatus.FAILED, false), listOf(status.value, polling.value))
        assertEquals("Payment failed or cancelled ❌", ShadowToast.getTextOfLatestToast())
        assertEquals("subscribe", nav.currentDestination?.route)
    }
}
