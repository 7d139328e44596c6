package com.meldalia.artist.screens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.MainActivity
import com.meldalia.artist.TestServer
import com.meldalia.artist.runFor
import com.meldalia.artist.launchMain
import com.meldalia.artist.runUntil
import com.meldalia.artist.screenTexts
import com.meldalia.artist.see
import com.meldalia.artist.tap
import com.meldalia.artist.type
import com.meldalia.artist.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A user without a plan pays for one: subscribe, payment dialog, pending deposit, polling, paid through the
 * stand-in's test hook, success, then uploads open. The status screen keeps polling and animating, so a plain
 * activity is driven with runUntil and semantics actions instead of the Compose test rule.
 */
@RunWith(RobolectricTestRunner::class)
class SubscribePaymentTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private lateinit var activity: MainActivity
    private val view get() = activity.window.decorView
    private fun see(text: String, ms: Long = 60_000) = see(view, ms) { shown -> shown.any { it.startsWith(text) } }

    /** Seed user [id] with no plan goes from Upload through subscribe and the payment dialog to a pending deposit; returns its id. */
    private fun payForPro(email: String, id: Int): String {
        TokenManager(ApplicationProvider.getApplicationContext<Application>()).saveUser(email, id, email.substringBefore('@'))
        activity = launchMain()

        // No plan: the upload screen asks to subscribe
        see("Upload")
        tap(view, "Menu")
        tap(view, "Upload")
        see("Upload Limit Reached")
        tap(view, "Subscribe Now")
        see("Choose a Plan")
        for (plan in listOf("Basic", "Pro", "Yearly")) see(plan)

        // Choosing a plan opens the payment dialog (its own window)
        tap(view, "Pro")
        val dialog = { ShadowDialog.getLatestDialog()?.window?.decorView }
        assertTrue(runUntil(5_000) { dialog()?.let { "Pay for Pro" in screenTexts(it) } ?: false })
        val dialogView = dialog()!!
        tap(dialogView, "Alpha Mobile Money")
        type(dialogView, "Phone Number", "0991234567")
        tap(dialogView, "Pay Now")

        // A pending deposit: the status screen polls and stays pending while unpaid
        see("Awaiting Payment Confirmation")
        val deposits = TestServer.server.javaClass.getDeclaredField("deposits").apply { isAccessible = true }
            .get(TestServer.server) as Map<*, *>
        return deposits.keys.last() as String
    }

    @Test
    fun listenerPaysForPlanThenCanUpload() {
        val depositId = payForPro("listener@example.com", 2)
        assertTrue(screenTexts(view).containsAll(listOf("Pro", "MWK 12000", "Alpha Mobile Money", "0991234567")))
        see("Auto-checking in", 1_000)
        assertTrue(runUntil(60_000) { screenTexts(view).any { it.substringAfter("Attempt ", "0").toInt() >= 2 } })
        see("Awaiting Payment Confirmation", 0)

        // Paid only through the test hook: success, then the success page for this deposit
        TestServer.server.markDepositPaid(depositId)
        see("Payment Confirmed!")
        assertEquals("Payment confirmed! ✅", ShadowToast.getTextOfLatestToast())
        see("Payment Successful!")
        see(depositId, 0)

        // The plan now gives uploads: the upload form opens
        tap(view, "Upload a Song")
        see("Upload New Song")
    }

    @Test
    fun cancelledPaymentLeavesNoStatusPageBehind() {
        payForPro("artist@example.com", 1)
        tap(view, "Cancel")
        see("Choose a Plan")
        activity.onBackPressedDispatcher.onBackPressed()
        runFor(3_000)
        assertFalse("Awaiting Payment Confirmation" in screenTexts(view))
        see("Choose a Plan", 0)
    }
}
