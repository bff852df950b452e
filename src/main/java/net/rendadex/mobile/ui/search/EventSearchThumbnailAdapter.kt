/*
 * Shows thumbnail bitmaps for a selected search event in a RecyclerView and reports which one is
 * clicked. setThumbnails replaces the whole list and rebinds everything. When the list is empty, a
 * single placeholder row with the no_video drawable is shown instead.
 */
package net.rendadex.mobile.ui.search

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import net.rendadex.mobile.R

internal class EventSearchThumbnailAdapter(private val selectionListener: ThumbnailSelectionListener) : RecyclerView.Adapter<EventSearchThumbnailAdapter.ViewHolder>() {

    private var thumbnails: ArrayList<Bitmap> = ArrayList()

    /**
     * A null or empty list leaves the adapter empty, which switches the adapter to its placeholder
     * row.
     */
    fun setThumbnails(newThumbs: List<Bitmap>?) {

        thumbnails.clear()

        if(newThumbs != null && newThumbs.isNotEmpty()) {
            thumbnails.addAll(newThumbs)
        }

        notifyDataSetChanged()
    }

    /**
     * The placeholder means the count is never zero; for example, no thumbnails gives 1 and three
     * thumbnails give 3.
     */
    override fun getItemCount() = if (thumbnails.isEmpty()) 1 else thumbnails.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.event_search_thumbnail_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if(thumbnails.isNotEmpty()) {
            // The scale type is reset on every bind because a recycled view may still have CENTER
            // from the placeholder.
            holder.itemView.findViewById<ImageView>(R.id.event_search_thumbnail_imageview).scaleType = ImageView.ScaleType.FIT_CENTER
            holder.itemView.findViewById<ImageView>(R.id.event_search_thumbnail_imageview).setImageBitmap(thumbnails[position])
        } else {
            holder.itemView.findViewById<ImageView>(R.id.event_search_thumbnail_imageview).scaleType = ImageView.ScaleType.CENTER
            holder.itemView.findViewById<ImageView>(R.id.event_search_thumbnail_imageview).setImageResource(R.drawable.no_video)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // A click on the placeholder also reports position 0, so listeners cannot tell it
            // apart from the first thumbnail by position alone.
            itemView.setOnClickListener { selectionListener.onThumbnailSelected(adapterPosition) }
        }
    }

    interface ThumbnailSelectionListener {
        fun onThumbnailSelected(position: Int)
    }
}
