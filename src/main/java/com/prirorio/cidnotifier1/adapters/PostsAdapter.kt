/*
 * Binds Post items to rows inflated from item_post and reports a tapped row's post to the callback
 * given at construction. The click listener is attached once per holder, when the holder is
 * created. It looks up the item by the holder's adapter position at tap time, so a recycled holder
 * reports the post it currently shows rather than the one it was created for.
 */
package com.prirorio.cidnotifier1.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prirorio.cidnotifier1.Constants
import com.prirorio.cidnotifier1.R
import com.prirorio.cidnotifier1.abstraction.BaseAdapter
import com.prirorio.cidnotifier1.models.Post

class PostsAdapter(private val callback: (Post) -> Unit) : BaseAdapter<Post, PostsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_post, parent, false))

        holder.item.setOnClickListener {
            callback(getItem(holder.adapterPosition))
        }

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        holder.title.text = item.title
        holder.time.text = Constants.DATETIME_FORMATTER.format(item.sendingTime.local)
        holder.summary.text = item.body

        // The overlay is shown only on posts that have been read
        if (item.isRead) {
            // Both branches set visibility explicitly because holders are reused; setting only
            // VISIBLE would leave the overlay on an unread post bound into a holder that last
            // showed a read one.
            holder.overlay.visibility = View.VISIBLE
        }
        else {
            holder.overlay.visibility = View.GONE
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val item: View = itemView.findViewById(R.id.item)
        val title: TextView = itemView.findViewById(R.id.title)
        val time: TextView = itemView.findViewById(R.id.time)
        val overlay: View = itemView.findViewById(R.id.overlay)
        val summary: TextView = itemView.findViewById(R.id.summary)
    }
}
