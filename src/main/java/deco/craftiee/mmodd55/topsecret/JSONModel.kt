/*
 * Gson shape of one entry in the bundled mods JSON; SerializedName maps JSON keys that differ from
 * the property names.
 */
package deco.craftiee.mmodd55.topsecret

import com.google.gson.annotations.SerializedName

data class JSONModel(
    @SerializedName("ultraTitle")
    val title: String,
    @SerializedName("ultraDescription")
    val description: String,
    @SerializedName("imagePathName")
    val imagePathName: String,
    @SerializedName("filePathName")
    val filePathName: String,
)
