/*
 * Shows a screen with a back icon and colors the status bar area with the primary color.
 * setStatusBarColor branches on API level: from API 35 up it paints and pads the decor view in an
 * insets listener, and below that it sets the window's status bar color directly.
 */
package com.dratemex.screens

import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.dratemex.R
import com.dratemex.databinding.ActivityGameRateBinding

class GameRateActivity : AppCompatActivity() {

    lateinit var binding: ActivityGameRateBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this,R.layout.activity_game_rate)

        binding.ivBack.setOnClickListener { finish() }

        setStatusBarColor(window, ContextCompat.getColor(this,R.color.colorPrimary))
    }

    fun setStatusBarColor(window: Window, @ColorInt color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The listener runs on every insets dispatch, so the padding follows changes in status
            // bar height.
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                // Get status bar insets
                val statusBarsInsets = insets.getInsets(WindowInsets.Type.statusBars())

                // Paint the decor view and pad it below the status bar
                view.setBackgroundColor(R.color.colorPrimary)

                view.setBackgroundResource(R.color.colorPrimary)

                // Top padding equal to the status bar height keeps content below the bar while the
                // background shows behind it.
                view.setPadding(0, statusBarsInsets.top, 0, 0)

                // Returning the insets unconsumed lets child views still receive them.
                insets
            }
        } else {
            // For older versions, use the deprecated approach
            @Suppress("DEPRECATION")
            window.statusBarColor = color
        }
    }
}
