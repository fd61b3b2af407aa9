/*
 * Fixed path, file-name and product-id strings shared by the app's storage and billing code.
 */
package deco.craftiee.mmodd55

object ConstantValues {

    const val IMAGESPATH = "incision/"
    const val ASSETSFILEPATH = "saurian/"
    const val jsonToParse = "shark.json"
    const val DB_FILENAME = "xxxphp.kl"
    const val prprpr = "unif_reaccess_troks"

}
