/*
 * Sets up Google Play billing and, once a purchase is acknowledged, shows a splash screen whose
 * progress bar runs from 0 to 100 before opening graffiti. onCreate builds the billing client and
 * hands it with this activity to OneModApplication, whose views and product details pay() then
 * wires into a paywall. Purchases made through the paywall button return to the listener built in
 * onCreate. splash() must register the animator listeners for the animation started in onResume to
 * drive the bar and navigation.
 */
package deco.craftiee.mmodd55.userinterface

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import deco.craftiee.mmodd55.OneModApplication
import deco.craftiee.mmodd55.R

class arthropods : AppCompatActivity() , Animator.AnimatorListener{
    /**
     * Assigned in onCreate before any billing callback, and read by the purchase listener and the
     * paywall button.
     */
    lateinit var billingClient : BillingClient
    var b = false
   /**
    * Integer values 0 to 100 map directly onto the progress bar percentage.
    */
   val valAnima = ValueAnimator.ofInt(0, 100)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener { billingResult: BillingResult, list: MutableList<Purchase?>? ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                for (purchase in list) {
                    // Only purchased items for this app are acknowledged, and pending purchases
                    // are skipped.
                    if (purchase!!.packageName == packageName && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                        ) { acknowledgePurchaseResponseCode: BillingResult ->
                            if (acknowledgePurchaseResponseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                                // Runs once for each purchase acknowledged with an OK result.
                                splash()
                            }
                        }
                    }
                }
            }
        }.build()
        OneModApplication.init(billingClient, this)
    }

    fun splash(){
        setContentView(R.layout.splasher)
        valAnima.addUpdateListener {
            findViewById<ProgressBar>(R.id.superprogress).progress = it.animatedValue as Int }
        // At 3200 ms, the 100 steps advance about one unit every 32 ms.
        valAnima.duration = 3200
        // This activity is the listener, so onAnimationEnd performs the navigation.
        valAnima.addListener(this)
    }
    fun pay(){
        // Must run first, because every following line uses views held by OneModApplication.
        OneModApplication.initVals(this)
        OneModApplication.videoView.setVideoURI(Uri.parse("android.resource://${packageName}/${R.raw.nvlp}"))
        // Looping is set once the media is prepared, so the background video replays endlessly.
        OneModApplication.videoView.setOnPreparedListener { mp: MediaPlayer ->
            mp.isLooping = true
            OneModApplication.videoView.start()
        }
        // Purchase results arrive in the listener from onCreate, and a toast appears instead while
        // skuDetails is still null.
        OneModApplication.gifImageView!!.setOnClickListener { if (OneModApplication.skuDetails != null) billingClient.launchBillingFlow(this@arthropods, BillingFlowParams.newBuilder().setSkuDetails(
            OneModApplication.skuDetails!!
        ).build())else Toast.makeText(this@arthropods, getString(R.string.mknjkblm), Toast.LENGTH_SHORT).show() }
        OneModApplication.pr.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy")))
        }
        OneModApplication.term.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/terms")))
        }

        // The text of sc must contain the help URL, because the span range comes from indexOf of
        // it.
        val span: Spannable = SpannableString(OneModApplication.sc.text.toString())
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en_US"))
                startActivity(browserIntent)
            }
        }
        // 89 is the length of the help URL, so the whole link becomes clickable
        span.setSpan(clickableSpan,
            OneModApplication.sc.text.toString().indexOf("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en_US"),
            OneModApplication.sc.text.toString().indexOf("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en_US") +89, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // ClickableSpan only receives taps when the TextView has a LinkMovementMethod.
        OneModApplication.sc.movementMethod = LinkMovementMethod()

        OneModApplication.sc.text = span
    }

    override fun onResume() {
        super.onResume()
// The animation starts on every resume, but the bar and navigation react only after splash() has
// added its listeners.
valAnima.start()
    }

    override fun onAnimationStart(animation: Animator?) {
    }

    /**
     * Android also calls this after a cancel. finish() removes this screen so Back does not return
     * to it.
     */
    override fun onAnimationEnd(animation: Animator?) {
        val gf = Intent(this, graffiti::class.java)
        startActivity(gf)
        finish()
    }

    override fun onAnimationCancel(animation: Animator?) {

    }

    override fun onAnimationRepeat(animation: Animator?) {
    }


}
