package deco.craftiee.mmodd55.topsecret

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys are fixed by SerializedName, so properties may be renamed freely.
 */
data class JSONModel(
    @SerializedName("ultraTitle")
    val title1: String,
    @SerializedName("ultraDescription")
    val desc1: String,
    @SerializedName("imagePathName")
    val imagePathName1: String,
    @SerializedName("filePathName")
    val filePathName1: String,
)
