/*
 * Shows a scrolling list of mods, either every parsed mod or only the ones saved as favourites,
 * and lets the user toggle favourites and open a detail fragment. onCreate sets up the adapter and
 * menu, then loads mods from Parser1 and saved ids from the DAO off the main thread. The activity
 * holds shared state in assetsList, favoriteIdList and currentListMode. Each redraw recomputes
 * every mod's isStored flag from favoriteIdList before passing the list to the adapter. A
 * favourite click writes to the DAO, reloads the ids and redraws whichever mode is active.
 */
package deco.craftiee.mmodd55.userinterface

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import deco.craftiee.mmodd55.OneModApplication
import deco.craftiee.mmodd55.R
import deco.craftiee.mmodd55.datastorage.database.ModDatabaseEntity
import deco.craftiee.mmodd55.datastorage.database.ModsSavedDao
import deco.craftiee.mmodd55.datastorage.model.OneMod
import deco.craftiee.mmodd55.topsecret.Parser1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class graffiti : AppCompatActivity() {

    var menuVisible = true
    // 0 = all mods, 1 = favourite mods
    var currentListMode = 0
    lateinit var listAdapter: ModListAdapter
    lateinit var modsSavedDao :ModsSavedDao
    var  assetsList: List<OneMod> = emptyList()
    var favoriteIdList: List<ModDatabaseEntity> = emptyList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The DAO must be assigned and the adapter built before initialLoading runs, because
        // loadSavedItems and the show methods depend on both.
        modsSavedDao = OneModApplication.storedDao
        setupList()
        setUpMenu()
        initialLoading()
    }

    /**
     * Loads mods, then favourites, on the IO dispatcher and only then draws the list mode in use on
     * Main. Until this finishes both lists are empty.
     */
    private fun initialLoading(){
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                loadAssets()
                loadSavedItems()
                // Switches back to Main because updating the adapter and calling
                // notifyDataSetChanged touches views.
                withContext(Dispatchers.Main) {
                    if (currentListMode == 0) showAllItems() else showSavedItems()
                }
            }
        }
    }

    private fun setupList(){
        listAdapter = ModListAdapter(
            ::openOneModFragment,
            ::handleFavoriteClick
        )
        findViewById<RecyclerView>(R.id.mainListRecycler).layoutManager =
            LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.mainListRecycler).adapter = listAdapter
    }

    private fun setUpMenu(){
        findViewById<LinearLayout>(R.id.showMenuButton).setOnClickListener {
            // The menu starts visible, so the first tap hides it; the button icon and the expanded
            // panel both follow the flag.
            menuVisible=!menuVisible
            findViewById<LinearLayout>(R.id.showMenuButton).background =
                ContextCompat.getDrawable(this,
                    if (menuVisible) R.drawable.ic_menuopened else R.drawable.menuclosed1)
            findViewById<LinearLayout>(R.id.expandedMenu).visibility =
                if (menuVisible) View.VISIBLE else View.GONE
        }

        findViewById<ImageView>(R.id.menuFaveMods).setOnClickListener {
            // Pops the top back-stack entry so an open detail fragment does not cover the list
            // after the mode changes.
            closeOpenedFragment()
            currentListMode = 1
            showSavedItems()
            findViewById<ImageView>(R.id.menuFaveMods).setImageDrawable(
            ContextCompat.getDrawable(this,R.drawable.ic_favemodsselectecd))
            findViewById<ImageView>(R.id.menuAllMods).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_allmodsunselected))
        }

        findViewById<ImageView>(R.id.menuAllMods).setOnClickListener {
            closeOpenedFragment()
            currentListMode = 0
            findViewById<ImageView>(R.id.menuFaveMods).setImageDrawable(
                ContextCompat.getDrawable(this,R.drawable.ic_favelistunselected))
            findViewById<ImageView>(R.id.menuAllMods).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_allmodsselected))
            showAllItems()
        }
    }

    suspend fun loadAssets(){
        // Calls parseAssets with Parser1 as the receiver.
        assetsList = with(Parser1) { parseAssets() }
    }

    suspend fun loadSavedItems(){
        favoriteIdList = modsSavedDao.getSavedMods()
    }

    fun showAllItems(){
        for(mod in assetsList){
            // Flags are reset as well as set. A mod whose fileRef is not among the saved entity
            // ids gets false, so un-favourited mods lose the mark.
            mod.isStored = favoriteIdList.map { it.id }.contains(mod.fileRef)
        }
        listAdapter.listItems = assetsList
        listAdapter.notifyDataSetChanged()
    }

    fun showSavedItems(){
        for(mod in assetsList){
            mod.isStored = favoriteIdList.map { it.id }.contains(mod.fileRef)
        }
        // Keeps the order of assetsList. For assets [A, B, C] with saved ids for C and A the
        // result is [A, C]; saved ids that match no mod are dropped.
        listAdapter.listItems = assetsList.filter { it -> favoriteIdList.map { it.id }.contains(it.fileRef) }
        listAdapter.notifyDataSetChanged()
    }

    fun handleFavoriteClick(mod: OneMod){
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // isStored holds the state from the last redraw, and it decides whether the click
                // deletes or adds.
                if (mod.isStored) {
                    modsSavedDao.deleteOneMode(ModDatabaseEntity(mod.fileRef))
                } else {
                    modsSavedDao.addOneModToFaves(ModDatabaseEntity(mod.fileRef))
                }
                // Reloads from the database after the write, so the redraw shows what was stored
                // rather than a flag flipped in memory.
                loadSavedItems()
                withContext(Dispatchers.Main) {
                    if (currentListMode == 0) {
                        showAllItems()
                    } else {
                        showSavedItems()
                    }
                }
            }
        }
    }

    /**
     * Adds the fragment on top of the frameholder4 content with a back-stack entry, so Back or
     * closeOpenedFragment removes it again.
     */
    fun openOneModFragment(mod: OneMod){
        supportFragmentManager.beginTransaction()
            .addToBackStack(null)
            .add(R.id.frameholder4,OneModFragment.createOneModFragmet(mod))
            .commit()
    }

    fun closeOpenedFragment(){
        supportFragmentManager.popBackStack()
    }


}
