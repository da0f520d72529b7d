/*
 * Reply of helpPage: the page's whole content as one string.
 */
package com.dratemex.model

data class WebPageModel(
    val content: String = ""
)
