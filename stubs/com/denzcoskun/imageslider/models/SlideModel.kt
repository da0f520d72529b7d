// Replaces SlideModel from com.github.denzcoskun:ImageSlideshow, which no registry here serves.
package com.denzcoskun.imageslider.models

class SlideModel(val imageUrl: String? = null)
