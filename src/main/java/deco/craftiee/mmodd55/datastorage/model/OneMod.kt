/*
 * Model of one listed mod; isStored is a var, so its saved state can change in place.
 */
package deco.craftiee.mmodd55.datastorage.model

data class OneMod(
    val imagePath: String,
    val fileRef: String,
    val oneTitle: String,
    val oneSubtitile: String,
    var isStored: Boolean
) : java.io.Serializable
