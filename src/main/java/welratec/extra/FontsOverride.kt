/*
 * Loads a font from the app's assets and stores it, via reflection, in a static Typeface field
 * such as "SERIF", so code that later reads that field gets the asset font. A missing asset fails
 * in createFromAsset before any field changes. An unknown field name or a refused access is only
 * logged.
 */
package welratec.extra

import android.content.Context
import android.graphics.Typeface

class FontsOverride {
    fun setDefaultFont(context: Context,
                       staticTypefaceFieldName: String, fontAssetName: String) {
        val regular = Typeface.createFromAsset(context.assets, fontAssetName)
        replaceFont(staticTypefaceFieldName, regular)
    }

    private fun replaceFont(staticTypefaceFieldName: String, newTypeface: Typeface) {
        try {
            val staticField = Typeface::class.java
                    .getDeclaredField(staticTypefaceFieldName)
            staticField.isAccessible = true
            // The receiver is null because the field is static.
            staticField.set(null, newTypeface)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

    }
}
