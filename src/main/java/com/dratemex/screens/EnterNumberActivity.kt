package com.dratemex.screens

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.GridLayoutManager
import com.dratemex.R
import com.dratemex.adapters.EnterNumberAdapter
import com.dratemex.databinding.ActivityEnterNumberBinding
import com.dratemex.model.EnterNumberModel

/**
 * Grid of the numbers 1 to 100 (shown by EnterNumberAdapter as "01".."99" and "00"), where one
 * number at a time is selected.
 */
class EnterNumberActivity : AppCompatActivity() {
    lateinit var binding: ActivityEnterNumberBinding
    lateinit var enterNumberAdapter: EnterNumberAdapter
    var numberList: ArrayList<EnterNumberModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_enter_number)
        binding.ivBack.setOnClickListener { finish() }

        for (x in 1..100) {
            numberList.add(EnterNumberModel(x.toString(), "", false))
        }
        enterNumberAdapter = EnterNumberAdapter(this, numberList)
        binding.recyclerview.layoutManager = GridLayoutManager(this, 5)
        binding.recyclerview.adapter = enterNumberAdapter
    }

    /**
     * Called by EnterNumberAdapter on a row tap: the tapped number becomes the only selected one.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun selectedNumber(position: Int) {
        for (x in numberList.indices) {
            numberList[x].isSelected = x == position
        }
        enterNumberAdapter.notifyDataSetChanged()
    }
}
