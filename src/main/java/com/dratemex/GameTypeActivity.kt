/*
 * Acts as the menu for one sub-game. It reads sub_game_id and title from the launching intent,
 * shows the title, and makes each tile start a game-entry screen. Every launch passes the same
 * title and sub_game_id, plus, for some screens, an extra that picks the mode. The status bar is
 * colored in a different way depending on the API level.
 */
package com.dratemex

import android.content.Intent
import android.graphics.Insets
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.dratemex.croosing.CrossingActivity
import com.dratemex.databinding.ActivityGameTypeBinding
import com.dratemex.jantri.JantariActivity
import com.dratemex.mannual.ManualActivity
import com.dratemex.no_to_no.NumberToNumberActivity

class GameTypeActivity : AppCompatActivity() {
    var gameID: String = ""
    var tittle:String=""
    lateinit var binding: ActivityGameTypeBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_game_type)

        // getStringExtra gives null when the extra is missing, and toString turns that into the
        // text "null". So gameID and tittle are never null.
        gameID= intent.getStringExtra("sub_game_id").toString()
        tittle= intent.getStringExtra("title").toString()
        binding.tvHeader.text = tittle
        binding.ivBack.setOnClickListener{
            finish()
        }
        setStatusBarColor(window, ContextCompat.getColor(this, R.color.colorPrimary))
        // The three JantariActivity launches differ only in which extra key is present: jodi,
        // haraf_andar or haraf_bahar. In each case the key and the value are the same string.
        binding.jantri.setOnClickListener{
            startActivity(Intent(this,JantariActivity::class.java).putExtra("title",tittle).putExtra("sub_game_id",gameID).putExtra("jodi","jodi"))
        }
        binding.harafAndar.setOnClickListener{
            startActivity(Intent(this,JantariActivity::class.java).putExtra("title",tittle).putExtra("sub_game_id",gameID).putExtra("haraf_andar","haraf_andar"))
        }
        binding.harafBahar.setOnClickListener{
            startActivity(Intent(this,JantariActivity::class.java).putExtra("title",tittle).putExtra("sub_game_id",gameID).putExtra("haraf_bahar","haraf_bahar"))
        }
        binding.crossing.setOnClickListener{
            startActivity(Intent(this,CrossingActivity::class.java).putExtra("title",tittle).putExtra("sub_game_id",gameID))
        }
        binding.numberToNumber.setOnClickListener{
            startActivity(Intent(this,NumberToNumberActivity::class.java).putExtra("title",tittle).putExtra("sub_game_id",gameID))
        }
        binding.andar.setOnClickListener{
            // ManualActivity gets its mode through the "pana" extra. The andar, bahar and jodi
            // tiles send single_pana, single_digit and double_pana respectively.
            startActivity(Intent(this,ManualActivity::class.java).putExtra("title",tittle).putExtra("sub_game_id",gameID).putExtra("pana","single_pana"))
        }

        binding.bahar.setOnClickListener{
            startActivity(Intent(this,ManualActivity::class.java).putExtra("title",tittle).putExtra("sub_game_id",gameID).putExtra("pana","single_digit"))
        }
        binding.jodi.setOnClickListener{
            startActivity(Intent(this,ManualActivity::class.java).putExtra("title",tittle).putExtra("sub_game_id",gameID).putExtra("pana","double_pana"))
        }



    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * On API 35 and up, the listener pads the decor view's top by the status-bar inset and sets
     * that view's background, so the color shows behind the status bar. The color argument is used
     * only on older versions.
     */
    fun setStatusBarColor(window: Window, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {  // Android 15+
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                v.setBackgroundColor(R.color.colorPrimary)
                v.setBackgroundResource(R.color.colorPrimary)
                v.setPadding(0, statusBarInsets.top, 0, 0)
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        } else {
            @Suppress("DEPRECATION")
            window.statusBarColor = color
        }
    }



}
