// Replaces the ImageSlider view from com.github.denzcoskun:ImageSlideshow, which no registry here
// serves: one ImageView that shows each slide's image URL in turn (Glide), moving on every few
// seconds.
package com.denzcoskun.imageslider

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.denzcoskun.imageslider.constants.ScaleTypes
import com.denzcoskun.imageslider.models.SlideModel

/**
 * Cycles slides in one ImageView every three seconds, ignoring attrs, without swiping or dots,
 * unlike the library, whose swipeable pager shows dots and reads cycling from XML attributes.
 */
class ImageSlider(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val imageView = ImageView(context)
    private val slideHandler = Handler(Looper.getMainLooper())
    private var imageList: List<SlideModel> = emptyList()
    private var position = 0

    private val next = object : Runnable {
        override fun run() {
            position = (position + 1) % imageList.size
            showCurrent()
            slideHandler.postDelayed(this, PERIOD)
        }
    }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImageList(imageList: List<SlideModel>, scaleType: ScaleTypes) {
        slideHandler.removeCallbacks(next)
        this.imageList = imageList
        position = 0
        imageView.scaleType = scaleType.scaleType
        if (imageList.isEmpty()) {
            imageView.setImageDrawable(null)
            return
        }
        showCurrent()
        if (imageList.size > 1) {
            slideHandler.postDelayed(next, PERIOD)
        }
    }

    private fun showCurrent() {
        Glide.with(this).load(imageList[position].imageUrl).into(imageView)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        slideHandler.removeCallbacks(next)
    }

    companion object {
        private const val PERIOD = 3000L
    }
}
