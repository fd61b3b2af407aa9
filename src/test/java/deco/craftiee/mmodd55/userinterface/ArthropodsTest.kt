/*
 * Tests the arthropods paywall screen against the billing stub. Each test fills the stub's shared
 * store with products and purchases, launches the activity, advances the main looper's clock and
 * checks the views, texts and started intents that result. Subscribers get a splash with an
 * animated progress bar and then graffiti. Everyone else stays on the paywall, whose buttons start
 * the billing flow or open web pages.
 */
package deco.craftiee.mmodd55.userinterface

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import deco.craftiee.mmodd55.ConstantValues
import deco.craftiee.mmodd55.OneModApplication
import deco.craftiee.mmodd55.R

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArthropodsTest {
    private val url = "https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en_US"

    /**
     * The stub keeps purchases, listed products and the acknowledge code in companion fields that
     * can outlive a test. Each test first resets them, along with the application's cached
     * product, to an unpaid store.
     */
    @Before
    fun unpaidStore() {
        BillingClient.purchases.clear()
        BillingClient.listedSkus.clear()
        BillingClient.acknowledgeResponseCode = BillingClient.BillingResponseCode.OK
        OneModApplication.skuDetails = null
    }

    private fun launch() = Robolectric.buildActivity(arthropods::class.java).setup()

    /**
     * Runs the tasks that fall due within this many milliseconds of looper time, without waiting
     * in real time.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The stub's querySkuDetailsAsync answers only with listed SKUs whose id is in the request, so
     * this makes prprpr available at $1.99.
     */
    private fun listProduct() = BillingClient.listedSkus.add(SkuDetails(ConstantValues.prprpr, "$1.99"))

    /**
     * 3300 ms of looper time lets the delayed start of graffiti fire, and the paywall must also be
     * finishing.
     */
    private fun assertOpensGraffiti(activity: arthropods) {
        idle(3300)
        assertEquals(graffiti::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startBuildsTheDatabaseAndAsksForTheSubscription() {
        val activity = launch().get()
        assertTrue(runBlocking { OneModApplication.storedDao.getSavedMods() }.isEmpty())
        assertTrue(activity.getDatabasePath(ConstantValues.DB_FILENAME).exists())
        assertFalse(activity.b)
        assertNotNull(activity.findViewById(R.id.vidosik))
    }

    @Test
    fun subscriberSeesTheSplashThenTheModList() {
        // The field is static, so set takes null as its receiver.
        OneModApplication::class.java.getDeclaredField("fr").set(null, null) // no paywall yet, as in a new process
        listProduct()
        BillingClient.purchases.add(Purchase("deco.craftiee.mmodd55", Purchase.PurchaseState.PURCHASED, "t"))
        // While the choreographer is paused, frames come only as idle moves the clock, so the
        // animation's progress follows the idle calls.
        ShadowChoreographer.setPaused(true)
        val activity = launch().get()
        assertNull(activity.findViewById(R.id.vidosik))
        idle(100) // the first frame starts the animation; the clock only moves with the looper
        idle(1600)
        // A value strictly between 0 and 100 after 1700 ms shows the bar mid-animation, neither
        // unstarted nor done.
        assertTrue(activity.findViewById<ProgressBar>(R.id.superprogress).progress in 1..99)
        assertOpensGraffiti(activity)
    }

    @Test
    fun otherPackagesAndUnfinishedPurchasesLeaveThePaywall() {
        // Each purchase fails one check: the first names another package, and the second is still
        // pending.
        BillingClient.purchases.add(Purchase("another.app", Purchase.PurchaseState.PURCHASED, "a"))
        BillingClient.purchases.add(Purchase("deco.craftiee.mmodd55", Purchase.PurchaseState.PENDING, "b"))
        val activity = launch().get()
        assertFalse(activity.b)
        assertNotNull(activity.findViewById(R.id.gifka))
        idle(3300)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun paywallShowsTheVideoAndThePriceWithASupportLink() {
        listProduct()
        val activity = launch().get()
        assertEquals("android.resource://deco.craftiee.mmodd55/${R.raw.nvlp}",
            shadowOf(OneModApplication.videoView).videoURIString)
        val fi = activity.findViewById<TextView>(R.id.fi)
        val se = activity.findViewById<TextView>(R.id.se)
        assertEquals(activity.getString(R.string.f1) + " $1.99 " + activity.getString(R.string.f2), fi.text.toString())
        // joinToString puts the price between each pair, giving "s1 $1.99 s2 $1.99 s3" with the
        // strings' values.
        assertEquals(listOf(R.string.s1, R.string.s2, R.string.s3).map { activity.getString(it) }
            .joinToString(" $1.99 "), se.text.toString())
        val text = se.text as Spanned
        // single() fails unless exactly one clickable span exists, and the text that span covers
        // must be the URL itself.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals(url, text.substring(text.getSpanStart(link), text.getSpanEnd(link)))
        link.onClick(se)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(url, browser.dataString)
    }

    @Test
    fun subscribingWithoutAListedProductShowsAToast() {
        val activity = launch().get()
        activity.findViewById<View>(R.id.gifka).performClick()
        // With no product listed, the tap shows this toast and launchBillingFlow is never called,
        // so the stub's launchedFlow stays null.
        assertEquals(activity.getString(R.string.mknjkblm), ShadowToast.getTextOfLatestToast())
        assertNull(activity.billingClient.launchedFlow)
    }

    @Test
    fun aCompletedPurchaseIsAcknowledgedAndOpensTheModList() {
        listProduct()
        val controller = launch()
        val activity = controller.get()
        activity.findViewById<View>(R.id.gifka).performClick()
        assertEquals(ConstantValues.prprpr, activity.billingClient.launchedFlow!!.skuDetails.sku)
        val purchase = Purchase(activity.packageName, Purchase.PurchaseState.PURCHASED, "token")
        // The stub adds the purchase to its store and calls the app's listener at once.
        // acknowledgePurchase with code OK then marks every stored purchase that has this token.
        activity.billingClient.completeBillingFlow(purchase)
        assertTrue(purchase.isAcknowledged)
        assertNotNull(activity.findViewById(R.id.superprogress))
        controller.pause().resume()
        assertOpensGraffiti(activity)
    }

    @Test
    fun aPurchaseThatIsNotAcknowledgedStaysOnThePaywall() {
        listProduct()
        // ERROR makes the stub leave the purchase unacknowledged and report the error to the app's
        // listener.
        BillingClient.acknowledgeResponseCode = BillingClient.BillingResponseCode.ERROR
        val activity = launch().get()
        activity.billingClient.completeBillingFlow(Purchase(activity.packageName, Purchase.PurchaseState.PURCHASED, "t"))
        assertNull(activity.findViewById(R.id.superprogress))
        assertNotNull(activity.findViewById(R.id.gifka))
    }

    @Test
    fun termsAndPrivacyOpenTheBrowser() {
        val activity = launch().get()
        activity.findViewById<TextView>(R.id.te).performClick()
        assertEquals("https://terms.example/terms", shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<TextView>(R.id.pr).performClick()
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("https://privacy.example/policy", privacy.dataString)
    }
}
