/*
 * Shows a list of OneMod items in a RecyclerView, each row inflated from viewholder_layout. The
 * inner holder fills a row with the title, subtitle, an image read from the app's assets and a
 * selected or unselected icon. Taps on a row and taps on its icon go to two optional callbacks,
 * and a null callback makes that tap do nothing. The rows shown come from listItems, which is set
 * from outside.
 */
package deco.craftiee.mmodd55.userinterface

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.imageview.ShapeableImageView

import deco.craftiee.mmodd55.ConstantValues
import deco.craftiee.mmodd55.R
import deco.craftiee.mmodd55.datastorage.model.OneMod

class ModListAdapter(
    private val onItemClickCallback: ((OneMod) -> Unit)?,
    private val onFaveClickCallBack: ((OneMod) -> Unit)?
) :
    RecyclerView.Adapter<ModListAdapter.ListItemViewHolder>() {

    /**
     * Read by getItemCount and onBindViewHolder; it starts empty, so no rows show until a list is
     * assigned.
     */
    var listItems = emptyList<OneMod>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        val view =LayoutInflater.from(parent.context).inflate(R.layout.viewholder_layout, parent, false)
        return ListItemViewHolder(view)
    }

    override fun getItemCount(): Int = listItems.size

    override fun onBindViewHolder(holder: ListItemViewHolder, position: Int) {
        holder.setLIVHContent(listItems[position])
        // The listener is set again on every bind, so a recycled row reports the item at its new
        // position.
        holder.itemView.setOnClickListener{
            onItemClickCallback?.invoke(listItems[position])
        }
    }

    inner class ListItemViewHolder(private val livhView: View) : RecyclerView.ViewHolder(livhView) {
        fun setLIVHContent(oneModItem: OneMod) {
            livhView.findViewById<TextView>(R.id.viewholderTitle).text = oneModItem.oneTitle
            livhView.findViewById<TextView>(R.id.viewholderSubTitle).text = oneModItem.oneSubtitile
            // The asset path is ConstantValues.IMAGESPATH with imagePath added to its end, and use
            // closes the stream once decoding ends; open throws if the asset is missing.
            livhView.context.assets.open(ConstantValues.IMAGESPATH+oneModItem.imagePath).use { istr ->
                livhView.findViewById<ShapeableImageView>(R.id.imageBlock).setImageBitmap(
                    BitmapFactory.decodeStream(istr))  //to load the asset image for ShapeableImageView
            }
            livhView.findViewById<ImageButton>(R.id.viewHolderCheckBox).background = ContextCompat.getDrawable(livhView.context,
                    when (oneModItem.isStored) {
                        true -> {
                            R.drawable.ic_modselected
                        }
                        else -> {
                            R.drawable.ic_modunselected
                        }
                    }
                )
            // This listener is replaced on each bind, so the icon passes on the item it shows now.
            livhView.findViewById<ImageButton>(R.id.viewHolderCheckBox).setOnClickListener {
                onFaveClickCallBack?.invoke(oneModItem)
            }
        }
    }
}
