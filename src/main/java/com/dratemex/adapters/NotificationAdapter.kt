/*
 * Lists notifications in a RecyclerView and forwards delete taps to NotificationActivity, passing
 * the tapped row's notification_id. The adapter itself never removes the row from its list.
 */
package com.dratemex.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.databinding.RowNotificationsBinding
import com.dratemex.model.NotificationModel
import com.dratemex.screens.NotificationActivity

class NotificationAdapter(
    private val context: NotificationActivity,
    var list: ArrayList<NotificationModel>
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
    var binding: RowNotificationsBinding? = null

    class ViewHolder(val binding: RowNotificationsBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        binding = RowNotificationsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding!!)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvTitle.text = list[position].title
        holder.binding.tvMessage.text = list[position].message
        holder.binding.tvDate.text = list[position].date
        // The position is captured when the row is bound, so the id sent is that of whatever item
        // sits at that index in list at tap time.
        holder.binding.ivDelete.setOnClickListener {
            context.deleteNotification(list[position].notification_id)
        }
    }
}
