/*
 * Displays banner images in a RecyclerView. Tapping a banner first reports its id to the owning
 * HomeFragment, then opens its redirectID through AppDelegate.
 */
package com.dratemex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.R
import com.dratemex.databinding.RowBannerBinding
import com.dratemex.model.BannerModel
import com.dratemex.screens.HomeFragment
import com.dratemex.utilities.AppDelegate

class HomeBannerAdapter(
    private val context: Context,
    var list: ArrayList<BannerModel>,
    var homeFrag: HomeFragment
) : RecyclerView.Adapter<HomeBannerAdapter.ViewHolder>() {
    var binding: RowBannerBinding? = null

    class ViewHolder(val binding: RowBannerBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        binding = RowBannerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding!!)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Image loading is delegated to AppDelegate, with the row's largephoto value and the round
        // launcher icon resource.
        AppDelegate.setUniversalImage(
            context,
            holder.binding.ivBanner,
            list[position].largephoto,
            R.mipmap.ic_launcher_round
        )

        // The listener reads list[position] when tapped, using the position captured at bind time.
        // clickBanner always runs before openWebPage.
        holder.binding.ivBanner.setOnClickListener {
            homeFrag.clickBanner(list[position].id)
            AppDelegate.openWebPage(context, list[position].redirectID)
        }
    }
}
