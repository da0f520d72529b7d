/*
 * Lists games with a title, start and end times passed through
 * AppDelegate.convertTimeTo12HourFormat, and a Play or Closed label chosen from live_status. Only
 * the string "true" counts as live. Tapping the row or the close icon of a live game opens
 * GameTypeActivity with the game's title and id; other games show a refusal message instead. The
 * date icon opens WebPageActivity with the stored "charturl" preference.
 */
package com.dratemex.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dratemex.GameTypeActivity
import com.dratemex.R
import com.dratemex.databinding.RowSubGameNewDataBinding
import com.dratemex.model.GameModel
import com.dratemex.screens.WebPageActivity
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference

class GameAdapter(private val context: Context, var list: ArrayList<GameModel>) : RecyclerView.Adapter<GameAdapter.ViewHolder>() {

    class ViewHolder(val binding: RowSubGameNewDataBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RowSubGameNewDataBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        with(holder.binding) {

            tvGameName.text = item.title
            // The end time goes to tvEndTime, and the start time goes to tvDate.
            tvEndTime.text = "${AppDelegate.convertTimeTo12HourFormat(item.end_time)}"
            tvDate.text = "${AppDelegate.convertTimeTo12HourFormat(item.start_time)}"
            // This is an exact string match, so "True", "1" or null all take the Closed branch.
            if (item.live_status == "true")
            {

                // Neither branch uses the fetched drawable's result, so no icon changes. Only the
                // label text and background differ, and tvRemainTimeResult is shown in both.
                ContextCompat.getDrawable(context, R.drawable.play_iconspp)
                tvPlayTimeOut.text="Play"
                tvPlayTimeOut.setBackgroundResource(R.drawable.btn_play)
                tvRemainTimeResult.setVisibility(View.VISIBLE)
            }else{
                ContextCompat.getDrawable(context, R.drawable.cccolse)
                tvPlayTimeOut.text="Closed"
                tvPlayTimeOut.setBackgroundResource(R.drawable.btn_close)
                tvRemainTimeResult.setVisibility(View.VISIBLE)

            }


            // The row and the close icon act the same for live games. They differ only in the
            // refusal: a Toast here and a snackbar on mainLayoutNewR below.
            mainLayoutNewR.setOnClickListener {
                if (item.live_status == "true"){
                    context.startActivity(
                        Intent(
                            context,
                            GameTypeActivity::class.java
                        ).putExtra("title", item.title).putExtra("sub_game_id", item.id)
                    )
                }else{
                    Toast.makeText(context, "You can not bid at this time", Toast.LENGTH_SHORT).show()
                }

            }
            ivCloseIcon.setOnClickListener {
                if (item.live_status == "true") {
                    context.startActivity(
                        Intent(context, GameTypeActivity::class.java)
                            .putExtra("title", item.title)
                            .putExtra("sub_game_id", item.id)
                    )
                } else {
                    AppDelegate.showSnackBarOnError(mainLayoutNewR, "You can not bid at this time", context)
                }
            }
            ivDateIcon.setOnClickListener {
                chartopen()
            }


        }
    }



/**
 * The chart URL is sent under the "title" key, with "page" set to "url" and a "chart" extra. The
 * value from preferences is passed as it is, even when nothing is stored.
 */
private fun chartopen()
{

    val Charturl = AppPreference.getPreferenceValueByKey(context,"charturl")
    val intent = Intent(context,WebPageActivity::class.java)
    intent.putExtra("title",Charturl)
    intent.putExtra("page","url")
    intent.putExtra("chart","chart")
    context.startActivity(intent)


}



}
