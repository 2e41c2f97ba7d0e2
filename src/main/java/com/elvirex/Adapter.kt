/*
 * Shows a list of image sources in a RecyclerView: each row is an ImageView inflated from
 * item_image, and binding loads the string at that position into it with Glide.
 */
package com.elvirex

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class Adapter(private val context: Context) : RecyclerView.Adapter<Adapter.ViewHolder>() {
    /**
     * Assigning a new list calls no notify method here, so the caller must refresh the adapter
     * itself.
     */
    var cardInfo: List<String> = emptyList()

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image, parent, false) as ImageView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context).load(cardInfo[position]).into(holder.imageView)
    }

    override fun getItemCount() = cardInfo.size
}
