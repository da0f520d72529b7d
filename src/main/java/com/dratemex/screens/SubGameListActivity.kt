/*
 * Shows the activity_sub_game_list layout and does nothing else, with no fields, listeners or data
 * loading.
 */
package com.dratemex.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dratemex.R

class SubGameListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sub_game_list)
    }
}
