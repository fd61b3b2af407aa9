/*
 * Shows one OneMod passed through the fragment's arguments (title, subtitle, an asset image and a
 * favorite toggle) and lets the user copy the mod's asset file to app-specific external storage
 * and then open it in another app. The download button first checks the write permission. If the
 * permission is missing, the button stores the copy step in callback, and
 * onRequestPermissionsResult runs it after a grant. The copy runs in an IO coroutine and records
 * the result in tempFile. It then rewires the same button so that the next click calls the export
 * method, which reads tempFile.
 */
package deco.craftiee.mmodd55.userinterface

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.imageview.ShapeableImageView

import deco.craftiee.mmodd55.ConstantValues
import deco.craftiee.mmodd55.R
import deco.craftiee.mmodd55.datastorage.model.OneMod

import java.io.File
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OneModFragment() : Fragment() {
    /**
     * Keeps the mod in the arguments Bundle, not a field, so a fragment recreated through the
     * no-argument constructor can still read it back.
     */
    constructor(mod: OneMod) : this() { arguments = Bundle().apply { putSerializable("mod", mod) } }
    /**
     * Read lazily on first use in fillData. The cast fails if the arguments hold no mod under
     * "mod".
     */
    private val mod by lazy { requireArguments().getSerializable("mod") as OneMod }
    /**
     * Set only by the copy step. The export step dereferences it with !!, so exporting depends on
     * a finished copy.
     */
    var tempFile: File? = null
    /**
     * Holds one deferred action while the permission dialog is open. Each click without the
     * permission replaces it rather than queueing another.
     */
    var callback: (() -> Unit)? = null
    companion object {
        fun createOneModFragmet(mod:OneMod): OneModFragment {
            return OneModFragment(mod)
        }
    }
    /**
     * Starts from mod.isStored and is flipped on each toggle click. It alone decides which icon
     * the toggle shows afterwards.
     */
    var isFaved=false
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?
    {
        return layoutInflater.inflate(R.layout.onemod_layout, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fillData()
        setButtonControls()
        // The result is ignored here. The call only brings up the permission request early when
        // access is missing.
        checkRuntimePermissions()
    }
    private fun fillData() {
        requireView().findViewById<TextView>(R.id.oneFragTitle).text=mod.oneTitle
        requireView().findViewById<TextView>(R.id.oneFragSubTitile).text=mod.oneSubtitile
        context?.let { ctx ->
            ctx.assets.open("${ConstantValues.IMAGESPATH}${mod.imagePath}").use {
                requireView().findViewById<ShapeableImageView>(R.id.oneFragmentImage)
                        .setImageBitmap(BitmapFactory.decodeStream(it))
            }
        }
        isFaved=mod.isStored
        context?.apply {
            requireView().findViewById<ImageButton>(R.id.oneFragmentCheckBox).background =
                    ContextCompat.getDrawable(this, if(mod.isStored)R.drawable.ic_modselected else R.drawable.ic_modunselected)
        }

    }
    private fun setButtonControls() {
        requireView().findViewById<ImageView>(R.id.returnBackFromOnemod).setOnClickListener {
            (activity as graffiti).closeOpenedFragment()
        }
        requireView().findViewById<Button>(R.id.bttnDownload).setOnClickListener {
            if (checkRuntimePermissions()) {
                prepareFileFromAssets()
            }
            else{
                // Runs later from onRequestPermissionsResult once the permission is granted.
                callback={prepareFileFromAssets()}
            }
        }
        requireView().findViewById<ImageButton>(R.id.oneFragmentCheckBox).setOnClickListener {
            mod.apply {
                Log.d("ATATDeforeHanle",this.toString())
                (activity as graffiti).handleFavoriteClick(this)
                // Flipped whatever handleFavoriteClick does to the mod. For example, starting from
                // a stored mod, one click shows the unselected icon.
                this@OneModFragment.isFaved=!this@OneModFragment.isFaved
                Log.d("ATATAfterforeHanle",this.toString())
            }
            requireView().findViewById<ImageButton>(R.id.oneFragmentCheckBox).background =
                    ContextCompat.getDrawable(context!!, if(isFaved)R.drawable.ic_modselected else R.drawable.ic_modunselected)
        }

    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the request
     * and returns false, so callers must defer their work through callback.
     */
    private fun checkRuntimePermissions(): Boolean {
        if (ContextCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            askPermissionsNow()
            return false
        }
        return true
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Matches the request code passed in askPermissionsNow. Results for other codes are
        // ignored.
        if (requestCode == 9800) {
            // Any denied entry shows the toast. An empty result array contains no denial, so it
            // takes the else branch and runs callback.
            if (grantResults.contains(PackageManager.PERMISSION_DENIED)){
                Toast.makeText(context!!,"Allow write to external storage permissions to enable mods export",Toast.LENGTH_LONG).show()
            }
            else{
                callback?.let { it() }
            }
        }
    }

    private fun askPermissionsNow() {
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, ), 9800)
    }

    private fun prepareFileFromAssets() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Views may only be touched on the main thread, so the label changes there while the
            // copy stays on IO.
            withContext(Dispatchers.Main) {
                requireView().findViewById<Button>(R.id.bttnDownload).apply {
                    this.text =getString(R.string.downloading)
                }
            }
            // The name comes from mod.fileRef. If the file already exists, outputStream truncates
            // it before copyTo writes the asset bytes.
            val outFile: File = File(context!!.getExternalFilesDir(null), mod.fileRef)
            tempFile=outFile
            outFile.createNewFile()
            val inps:InputStream=context!!.assets.open("${ConstantValues.ASSETSFILEPATH}${mod.fileRef}")
            inps.use {  input ->
                outFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            delay(2600L)
            withContext(Dispatchers.Main) {

                requireView().findViewById<Button>(R.id.bttnDownload).apply {
                    this.text = getString(R.string.installmod)
                    // Replaces the download listener, so later clicks export the copied file
                    // instead of copying again.
                    this.setOnClickListener {
                        exportModToMinecraft()
                    }
                }
            }


        }
    }
    private fun exportModToMinecraft() {
        var intent: Intent =Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setPackage("com.mojang.minecraftpe")
        // FileProvider builds a content URI for tempFile under this authority, and the
        // read-permission flag lets the target package open it.
        intent.data= FileProvider.getUriForFile(context!!,"deco.craftiee.mmodd55.provider",tempFile!!)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            intent=Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.mincrft_url)))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

}
