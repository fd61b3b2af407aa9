/*
 * Creates the app-wide Room DAO when the process starts and runs a subscription check for a splash
 * activity. initVals inflates the paywall layout and caches its views in companion fields. init
 * then connects the billing client: if it finds a purchased subscription for this package, it
 * marks the activity as subscribed and calls splash(); otherwise it calls pay(). It also fetches
 * the subscription's price to fill the two paywall texts. initVals must run before the price
 * callback, because that callback writes the lateinit text views.
 */
package deco.craftiee.mmodd55

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import androidx.room.Room

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import deco.craftiee.mmodd55.datastorage.database.ModsDatabaseClass
import deco.craftiee.mmodd55.datastorage.database.ModsSavedDao
import deco.craftiee.mmodd55.userinterface.arthropods

class OneModApplication : Application() {

    companion object{

        /**
         * Set only in onCreate; reading storedDao before that throws because the property is
         * lateinit.
         */
        private lateinit var myStoredDao: ModsSavedDao
        val storedDao get() = myStoredDao

        /**
         * Filled by initVals from the activity's layout, so these static fields hold that
         * activity's views.
         */
        lateinit var videoView: VideoView
        lateinit var gifImageView: ImageView
        lateinit var term: TextView
        lateinit var pr: TextView
        lateinit var fr: TextView
        lateinit var sc: TextView

        /**
         * Holds the product details for the subscription id whenever the query returns them,
         * including for users who already subscribe.
         */
        var skuDetails: SkuDetails? = null

        /**
         * If setup fails or the service disconnects, nothing happens and no retry is made here.
         */
        fun init(billingClient: BillingClient, splasher: arthropods) {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {

                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){

                        // Purchases are read right after setup completes; the safe call skips a
                        // null list.
                        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                        purchasesResult.purchasesList?.forEach { purchase ->
                            if (purchase.packageName==splasher.packageName
                                    && purchase.purchaseState == Purchase.PurchaseState.PURCHASED){
                                splasher.b = true
                                splasher.splash()
                            }
                        }

                        // Checked after the loop, so pay() runs only when no purchased
                        // subscription for this package was found.
                        if (!splasher.b){
                            splasher.pay()
                        }

                        val skuListResponse = SkuDetailsParams.newBuilder()
                                .setType(BillingClient.SkuType.SUBS)
                                .setSkusList(listOf(ConstantValues.prprpr))
                                .build()

                        // The callback runs asynchronously, so the paywall texts are filled after
                        // pay() has already been called.
                        billingClient.querySkuDetailsAsync(skuListResponse) { billingResult2, skuDetailsList ->
                            if (billingResult2.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (skuDetails in skuDetailsList) {
                                    if (skuDetails.sku == ConstantValues.prprpr) {

                                        skuDetails.let {
                                            OneModApplication.skuDetails = it
                                            if (splasher.b) return@let // a subscriber has no paywall to fill
                                            // Each text joins string resources and the price with
                                            // single spaces, for example f1 + " " + price + " " +
                                            // f2; sc shows the price twice.
                                            fr.text = splasher.getString(R.string.f1) +" "+ it.price+" "+splasher.getString(R.string.f2)
                                            sc.text = splasher.getString(R.string.s1)+" "+ it.price +" "+ splasher.getString(R.string.s2)+" "+ it.price+" "+splasher.getString(R.string.s3)
                                            // Make the support link inside the subscription text clickable
                                            val spannableString = SpannableString(sc.text.toString())
                                            // A tap opens the support page through an ACTION_VIEW
                                            // intent started from the activity.
                                            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                                                override fun onClick(widget: View) {
                                                    val browserIntent = Intent("android.intent.action.VIEW",
                                                            Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en_US"))
                                                    splasher.startActivity(browserIntent)
                                                }
                                            }

                                            // The span runs from the link's first position in sc's
                                            // text to that position plus the link's length. The s1
                                            // to s3 strings must contain that exact link for the
                                            // range to be valid.
                                            spannableString.setSpan(clickableSpan,
                                                    sc.text.toString().indexOf("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en_US"),
                                                    sc.text.toString().indexOf("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en_US")+"https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en_US".length,
                                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                                            // Without LinkMovementMethod, the TextView does not
                                            // pass taps on to the ClickableSpan.
                                            sc.movementMethod = LinkMovementMethod()
                                            sc.text = spannableString
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            })
        }

        /**
         * Call this on the activity before init, so the views exist when the price callback writes
         * to them.
         */
        fun initVals(splasher: arthropods) {
            splasher.setContentView(R.layout.polski)
            videoView = splasher.findViewById(R.id.vidosik)
            gifImageView = splasher.findViewById(R.id.gifka)
            term = splasher.findViewById(R.id.te)
            pr = splasher.findViewById(R.id.pr)
            fr = splasher.findViewById(R.id.fi)
            sc = splasher.findViewById(R.id.se)
        }

    }

    override fun onCreate() {
        super.onCreate()
        // allowMainThreadQueries lets DAO calls run on the UI thread, which Room otherwise rejects
        // with an exception.
        myStoredDao = Room.databaseBuilder(
                applicationContext,
                ModsDatabaseClass::class.java,
                ConstantValues.DB_FILENAME
        ).allowMainThreadQueries().build().getSavedModsDao()
    }

}
