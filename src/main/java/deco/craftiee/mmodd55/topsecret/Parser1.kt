/*
 * Reads the asset file named by ConstantValues.jsonToParse, decodes it with Gson into JSONModel
 * entries and turns each into a OneMod.
 */
package deco.craftiee.mmodd55.topsecret

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import deco.craftiee.mmodd55.ConstantValues
import deco.craftiee.mmodd55.datastorage.model.OneMod

object Parser1 {
    /**
     * A Context receiver is needed to reach assets; nothing here changes dispatcher, so the file
     * is read on the caller's thread.
     */
    suspend fun Context.parseAssets(): List<OneMod> {
        val jsonAsString =
            this.assets.open(ConstantValues.jsonToParse).bufferedReader().use { it.readText() }
        val gson = Gson()
        // TypeToken keeps the List element type that erasure would lose, so Gson builds JSONModel
        // objects rather than maps.
        val modListType = object : TypeToken<List<JSONModel>>() {}.type

        val jsonAsList = gson.fromJson<List<JSONModel>>(jsonAsString, modListType)

        // The description fills oneSubtitile, and every mod starts with isStored false.
        return jsonAsList.map { one ->
            OneMod(
                one.imagePathName,
                one.filePathName,
                one.title,
                one.description,
                false
            )
        }
    }
}
