// Replaces ScaleTypes from com.github.denzcoskun:ImageSlideshow, which no registry here serves.
package com.denzcoskun.imageslider.constants

import android.widget.ImageView

enum class ScaleTypes(val scaleType: ImageView.ScaleType) {
    FIT(ImageView.ScaleType.FIT_XY)
}
