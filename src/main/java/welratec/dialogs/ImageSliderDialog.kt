/*
 * A full-screen dialog that pages through the images in alGallery, with a row of thumbnails below
 * and a caption for the current page. The pager adapter and each thumbnail both load baseUrl plus
 * the item's imagePath through ImageHelper.loadGalleryDialogImage. Swiping fires the page
 * listener, and tapping a thumbnail goes through setCurrentItem. Both paths end in
 * displayMetaInfo, so the caption follows the visible page. Everything after onViewCreated depends
 * on requireView, so thumbnails and the first page are set up only once the layout exists.
 */
package welratec.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.github.chrisbanes.photoview.PhotoView

import welratec.btrackparent.R
import welratec.extra.DateUtility
import welratec.extra.ImageHelper
import welratec.global.SessionHelper
import welratec.model.ImageListItem

/**
 * selectedPosition is the zero-based page shown first. alGallery backs the pager, the thumbnails
 * and the caption. isPickup picks one event label for every page.
 */
class ImageSliderDialog(private val selectedPosition: Int, private val alGallery: ArrayList<ImageListItem>, private val isPickup: Boolean) : DialogFragment() {
    /**
     * Read once when the dialog object is constructed; every image URL is this prefix joined
     * directly to an item's imagePath.
     */
    val baseUrl: String = SessionHelper.getInstance(context)!!.baseUrl!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, before the dialog window is built, for the black
        // full-screen no-title theme to apply.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lay_image_slider_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter reads alGallery directly, so the page count always equals the list size.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = ViewPagerAdapter(context!!)
        // Only onPageSelected matters here; it refreshes the caption after a swipe settles on a
        // new page.
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                displayMetaInfo(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
            dismiss()
        }
        // Thumbnails are added before jumping to the first page; neither step depends on the
        // other's result.
        inflateThumbnails()
        setCurrentItem(selectedPosition)
    }

    private fun inflateThumbnails() {
        // Each loop pass captures its own i, so each thumbnail's click jumps to its matching page.
        for (i in alGallery.indices) {
            val view = View.inflate(context, R.layout.lay_preview_thumbnail, null)
            view.findViewById<AppCompatImageView>(R.id.ivThumb).setOnClickListener {
                setCurrentItem(i)
            }
            // Every thumbnail has its own spinner, which the helper hides once that image loads or
            // fails.
            ImageHelper.loadGalleryDialogImage(context!!, view.findViewById(R.id.ivThumb), view.findViewById(R.id.progressBar), baseUrl + alGallery[i].imagePath)
            requireView().findViewById<LinearLayout>(R.id.thumbnailsContainer).addView(view)
        }
    }

    private fun setCurrentItem(position: Int) {
        // Passing false jumps straight to the page with no scroll animation.
        requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(position, false)
        // Called directly as well as through the listener, because selecting the page already
        // shown (such as position 0 at start) gives the pager no page change to report.
        displayMetaInfo(position)
    }

    private fun displayMetaInfo(position: Int) {
        // The position is zero-based, so index 2 in a list of 5 reads "3 of 5".
        requireView().findViewById<AppCompatTextView>(R.id.tvTotal).text = "${position + 1} of ${alGallery.size}"
        requireView().findViewById<AppCompatTextView>(R.id.tvTimestamp).text = DateUtility.convertDateTimeToTime(alGallery[position].imageTime)
        // The label depends only on isPickup, so it is the same on every page.
        requireView().findViewById<AppCompatTextView>(R.id.tvEventName).text = context!!.getString(if (isPickup) R.string.pickup else R.string.drop)
    }

    //	 adapter
    inner class ViewPagerAdapter(context: Context) : PagerAdapter() {

        /**
         * Created once from the adapter's context and reused to inflate every page.
         */
        val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(context)
        }

        override fun getCount(): Int {
            return alGallery.size
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            // Each page's key object is its own view, so identity comparison matches a key to its
            // view.
            return view === any
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            // Undoes the addView in instantiateItem when the pager drops a page.
            container.removeView(any as View)
        }

        /**
         * Pages are inflated fresh on demand, and the image is fetched again each time a page is
         * recreated. The returned view doubles as the page key.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = inflater.inflate(R.layout.lay_image_slide, container, false)
            val ivPreview = view.findViewById<PhotoView>(R.id.ivPreview)
            val loader = view.findViewById<ProgressBar>(R.id.progressBar)

            ImageHelper.loadGalleryDialogImage(context!!, ivPreview, loader, baseUrl + alGallery[position].imagePath)
            container.addView(view)
            return view
        }
    }
}
