/*
 * Shows each project picture as a list row and passes the row's file to an ItemCallback when its
 * image, edit or delete view is tapped. The owner refreshes the list by assigning a new files
 * array.
 */
package io.norverex.backgrounderaser.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import io.norverex.backgrounderaser.R
import io.norverex.backgrounderaser.callbacks.ItemCallback

import java.io.File

class ProjectsAdapter(files: Array<File>, private val callback: ItemCallback) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Assigning a new array redraws every row at once; changing elements inside the current
         * array does not notify the list.
         */
        var files = files
                set(value) {
                        field = value
                        notifyDataSetChanged()
                }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object :
                RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_project, parent, false)) {}

        override fun getItemCount() = files.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val file = files[position]
                val image = holder.itemView.findViewById<ImageView>(R.id.image)
                // The whole file is decoded on every bind, and a file that cannot be decoded
                // leaves the image blank.
                image.setImageBitmap(BitmapFactory.decodeFile(file.path))
                image.setOnClickListener { callback.onZoomPhoto(file) }
                holder.itemView.findViewById<View>(R.id.edit).setOnClickListener { callback.onItemEdit(file) }
                holder.itemView.findViewById<View>(R.id.delete).setOnClickListener { callback.onItemRemove(file) }
        }
}
