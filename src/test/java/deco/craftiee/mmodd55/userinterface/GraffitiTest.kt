/*
 * Tests the graffiti mod list, its favourites filter and the single-mod page. Mods come from the
 * app's assets and favourites from the DAO on OneModApplication. List loading, saving and copying
 * finish on other threads and post back, so waitFor alternates draining the main looper with short
 * real sleeps until a condition holds. Helpers reach rows through the RecyclerView's view holders
 * and compare icons by the resource each drawable was created from.
 */
package deco.craftiee.mmodd55.userinterface

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import deco.craftiee.mmodd55.OneModApplication
import deco.craftiee.mmodd55.R
import deco.craftiee.mmodd55.datastorage.database.ModDatabaseEntity

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class GraffitiTest {
    /**
     * A getter, so every use reads whichever DAO the application holds at that moment.
     */
    private val dao get() = OneModApplication.storedDao
    private val allMods = listOf("golden_tools.mcpack", "purple_sky.mcpack", "blue_water.mcpack")

    private lateinit var controller: ActivityController<graffiti>
    private lateinit var activity: graffiti
    private val list get() = activity.findViewById<RecyclerView>(R.id.mainListRecycler)
    /**
     * Reads the adapter's data rather than the drawn rows, so it changes as soon as the list is
     * set, before any layout.
     */
    private val shown get() = (list.adapter as ModListAdapter).listItems.map { it.fileRef }

    private fun launch() {
        controller = Robolectric.buildActivity(graffiti::class.java).setup()
        activity = controller.get()
        // Three child rows mean the asset list has loaded and been laid out.
        waitFor { list.childCount == 3 }
    }

    /**
     * Runs up to 500 rounds of draining the looper and sleeping 10 ms, about 5 s of real time,
     * which leaves room for the 2.6 s copy. After that the test fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * !! fails when no holder is bound at that position.
     */
    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * createdFromResId is the resource id the drawable was loaded from.
     */
    private fun icon(drawable: Drawable?) = shadowOf(drawable).createdFromResId

    private fun faveIcon(position: Int) = icon(row(position).findViewById<View>(R.id.viewHolderCheckBox).background)

    private fun saved() = runBlocking { dao.getSavedMods() }.map { it.id }

    private fun tapFave(position: Int) = row(position).findViewById<View>(R.id.viewHolderCheckBox).performClick()

    @Test
    fun listShowsEveryModWithItsFavouriteState() {
        // Saved before launch, so the list has to read favourite states from the database.
        runBlocking { dao.addOneModToFaves(ModDatabaseEntity("purple_sky.mcpack")) }
        launch()
        assertEquals(allMods, shown)
        assertEquals("Golden Tools", row(0).findViewById<TextView>(R.id.viewholderTitle).text)
        assertEquals("Tools and armour turn to gold", row(0).findViewById<TextView>(R.id.viewholderSubTitle).text)
        assertNotNull(row(0).findViewById<ImageView>(R.id.imageBlock).drawable)
        // Only purple_sky, at position 1, is a favourite.
        assertEquals(listOf(R.drawable.ic_modunselected, R.drawable.ic_modselected, R.drawable.ic_modunselected),
            (0..2).map { faveIcon(it) })
    }

    @Test
    fun menuButtonHidesAndShowsTheMenu() {
        launch()
        val button = activity.findViewById<View>(R.id.showMenuButton)
        val menu = activity.findViewById<View>(R.id.expandedMenu)
        // The menu starts open, so the first tap closes it and shows the closed icon.
        button.performClick()
        assertEquals(View.GONE, menu.visibility)
        assertEquals(R.drawable.menuclosed1, icon(button.background))
        button.performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        assertEquals(R.drawable.ic_menuopened, icon(button.background))
    }

    @Test
    fun favouriteFromTheListIsSavedAndRemoved() {
        launch()
        tapFave(1)
        // The icon changes only after the database write comes back, hence the wait before reading
        // the saved mods.
        waitFor { faveIcon(1) == R.drawable.ic_modselected }
        assertEquals(listOf("purple_sky.mcpack"), saved())
        tapFave(1)
        waitFor { faveIcon(1) == R.drawable.ic_modunselected }
        assertEquals(emptyList<String>(), saved())
    }

    @Test
    fun favouritesMenuShowsOnlySavedModsInAssetOrder() {
        runBlocking {
            dao.addOneModToFaves(ModDatabaseEntity("blue_water.mcpack"))
            dao.addOneModToFaves(ModDatabaseEntity("golden_tools.mcpack"))
        }
        launch()
        val faves = activity.findViewById<ImageView>(R.id.menuFaveMods)
        val all = activity.findViewById<ImageView>(R.id.menuAllMods)
        faves.performClick()
        // Checked straight after the tap, because the filter applies at once. It keeps the assets'
        // order even though blue_water was saved first.
        assertEquals(listOf("golden_tools.mcpack", "blue_water.mcpack"), shown)
        assertEquals(listOf(R.drawable.ic_favemodsselectecd, R.drawable.ic_allmodsunselected),
            listOf(icon(faves.drawable), icon(all.drawable)))
        // The rows must be bound before tapFave can find one.
        waitFor { list.childCount == 2 }
        tapFave(0)
        // Unfavouring a mod in the favourites view also drops it from that view.
        waitFor { shown == listOf("blue_water.mcpack") }
        all.performClick()
        assertEquals(allMods, shown)
        assertEquals(listOf(R.drawable.ic_favelistunselected, R.drawable.ic_allmodsselected),
            listOf(icon(faves.drawable), icon(all.drawable)))
    }

    @Test
    fun favouritesTappedWhileTheListLoadsShowOnlyFavourites() {
        runBlocking { dao.addOneModToFaves(ModDatabaseEntity("blue_water.mcpack")) }
        controller = Robolectric.buildActivity(graffiti::class.java)
        activity = controller.get()
        // While the test holds this lock the activity's asset loading cannot go on, so the
        // favourites tap lands before the list exists. The filter must still apply once loading
        // resumes.
        synchronized(activity.assets) { // holds the parsing of shark.json back
            controller.setup()
            activity.findViewById<View>(R.id.menuFaveMods).performClick()
        }
        waitFor { shown == listOf("blue_water.mcpack") }
    }

    @Test
    fun savingTwiceKeepsOneRowAndDeletingAnAbsentIdChangesNothing() {
        runBlocking {
            // A second save of the same id leaves one row, and deleting golden_tools, which was
            // never saved, neither fails nor changes anything.
            repeat(2) { dao.addOneModToFaves(ModDatabaseEntity("purple_sky.mcpack")) }
            dao.deleteOneMode(ModDatabaseEntity("golden_tools.mcpack"))
        }
        assertEquals(listOf("purple_sky.mcpack"), saved())
    }

    private fun openModPage(position: Int) {
        row(position).performClick()
        // Runs the posted fragment transaction so the page is showing.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val download get() = activity.findViewById<Button>(R.id.bttnDownload)

    /**
     * The download's target: the mod's file name in the app's external files folder.
     */
    private val copy get() = File(activity.getExternalFilesDir(null), "golden_tools.mcpack")

    /**
     * Checks that only write storage was asked for, then feeds the answer back through
     * onRequestPermissionsResult as the system would. The looper is drained so the app's reaction
     * runs.
     */
    private fun answerPermission(result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun modPageShowsTheModAndItsFavouriteButtonWorks() {
        launch()
        openModPage(0)
        assertEquals("Golden Tools", activity.findViewById<TextView>(R.id.oneFragTitle).text)
        assertEquals("Tools and armour turn to gold", activity.findViewById<TextView>(R.id.oneFragSubTitile).text)
        assertNotNull(activity.findViewById<ImageView>(R.id.oneFragmentImage).drawable)
        val fave = activity.findViewById<View>(R.id.oneFragmentCheckBox)
        assertEquals(R.drawable.ic_modunselected, icon(fave.background))
        fave.performClick()
        // The page's icon changes at once, while the list row and the database follow only after
        // the write.
        assertEquals(R.drawable.ic_modselected, icon(fave.background))
        waitFor { faveIcon(0) == R.drawable.ic_modselected }
        assertEquals(listOf("golden_tools.mcpack"), saved())
        fave.performClick()
        assertEquals(R.drawable.ic_modunselected, icon(fave.background))
        waitFor { faveIcon(0) == R.drawable.ic_modunselected }
        assertEquals(emptyList<String>(), saved())
        activity.findViewById<View>(R.id.returnBackFromOnemod).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.frameholder4))
        openModPage(1)
        // recreate stands for a configuration change, and the page for position 1 must come back.
        // The field is reassigned so the getters read the new instance.
        activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Purple Night Sky", activity.findViewById<TextView>(R.id.oneFragTitle).text)
        // Choosing the favourites menu closes the open mod page.
        activity.findViewById<View>(R.id.menuFaveMods).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.frameholder4))
    }

    @Test
    fun downloadAsksForStorageAndCopiesTheModOnceGranted() {
        launch()
        openModPage(0)
        download.performClick()
        // Nothing is copied before the permission is answered.
        assertFalse(copy.exists())
        answerPermission(PackageManager.PERMISSION_GRANTED)
        waitFor { download.text == activity.getString(R.string.downloading) }
        waitFor { download.text == activity.getString(R.string.installmod) } // after 2.6 s in real time
        // The copy must match the asset saurian/golden_tools.mcpack byte for byte.
        assertTrue(copy.readBytes().contentEquals(activity.assets.open("saurian/golden_tools.mcpack").readBytes()))
    }

    @Test
    fun deniedStorageShowsAToastAndCopiesNothing() {
        launch()
        openModPage(0)
        download.performClick()
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertFalse(copy.exists())
    }

    /** One test, as FileProvider keeps its roots in a static cache that outlives each test's folders. */
    @Test
    fun installHandsTheCopiedModToMinecraftOrOpensTheStorePage() {
        // Granted up front, so the first tap copies without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        launch()
        openModPage(0)
        download.performClick()
        waitFor { download.text == activity.getString(R.string.installmod) }
        // Once the mod is copied, the same button installs it.
        download.performClick()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.mojang.minecraftpe", install.`package`)
        // A content URI under the app's provider authority and mods path, with read access
        // granted, so the receiving app can open the file.
        assertEquals("content://deco.craftiee.mmodd55.provider/mods/golden_tools.mcpack", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        val browser = ComponentName("browser.app", "browser.app.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // With checkActivities on, startActivity throws when nothing resolves. Minecraft's package
        // is not installed but an https browser now is, so the app must fall back to the store
        // page.
        shadowOf(activity.application).checkActivities(true)
        download.performClick()
        assertEquals(activity.getString(R.string.mincrft_url), shadowOf(activity).nextStartedActivity.dataString)
    }
}
