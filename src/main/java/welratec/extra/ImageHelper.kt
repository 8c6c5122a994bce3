/*
 * Glide helpers for child photos, gallery images and dialog images, plus a map marker bitmap
 * builder. The child and gallery loaders skip both the disk and memory caches, so each call
 * fetches over the network again.
 */
package welratec.extra

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.maps.android.ui.IconGenerator

import welratec.btrackparent.R
import welratec.global.SessionHelper

object ImageHelper {
    fun loadChildImage(context: Context, imageView: ImageView, placeHolderText: String, imageId: String) {
        // imageId must parse as an Int, and a non-numeric id throws. An id of "0" yields "--",
        // which cannot load, so the error placeholder shows. Id "17" gives baseUrl +
        // "jsp/showimage.jsp?imageId=17".
        val imageUrl = if (imageId.toInt() == 0) "--" else SessionHelper.getInstance(context)!!.baseUrl + "jsp/showimage.jsp?imageId=" + imageId
        // The placeholder is built from the first character of placeHolderText, so that text must
        // not be empty.
        Glide.with(context).load(imageUrl)
                .placeholder(Utility.getPlaceHolderText(placeHolderText[0].toString() + ""))
                .error(Utility.getPlaceHolderText(placeHolderText[0].toString() + ""))
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imageView)

    }

    /**
     * The same uncached center-cropped load as loadChildImage, but from a full URL and with a
     * fixed placeholder drawable.
     */
    fun loadGalleryImage(context: Context, imageView: ImageView, imageUrl: String) {
        Glide.with(context).load(imageUrl)
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imageView)

    }

    /**
     * Loads into a custom target so the spinner can be hidden on both success and failure. With
     * the no-argument CustomTarget, Glide requests the bitmap at its original size.
     */
    fun loadGalleryDialogImage(context: Context, imageView: AppCompatImageView, progress: ProgressBar, imageUrl: String) {
        Glide.with(context).asBitmap().placeholder(R.drawable.image_placeholder).error(R.drawable.image_placeholder).fitCenter().load(imageUrl).into(
                object : CustomTarget<Bitmap>() {

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        progress.visibility = View.INVISIBLE
                        imageView.setImageBitmap(resource)
                    }

                    // Nothing is cleared, so the view keeps whatever bitmap it last showed.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        progress.visibility = View.INVISIBLE
                        // The error drawable Glide passes in is ignored; the placeholder resource
                        // is set directly instead.
                        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_placeholder))
                    }

                }
        )
    }

    /**
     * IconGenerator uses the given drawable as the marker background, and makeIcon renders it to a
     * bitmap for use as a map marker.
     */
    fun getMapMarker(context: Context, drawableId: Int): Bitmap {
        val iconGenerator = IconGenerator(context)
        iconGenerator.setBackground(ResourcesCompat.getDrawable(context.resources, drawableId, null))
        return iconGenerator.makeIcon()
    }
}
