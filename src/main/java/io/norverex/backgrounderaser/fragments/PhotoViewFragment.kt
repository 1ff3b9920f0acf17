/*
 * Dialog fragment that shows one picture file, whose path travels in the arguments bundle under
 * "path".
 */
package io.norverex.backgrounderaser.fragments

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import java.io.File

class PhotoViewFragment : DialogFragment() {
        /**
         * Returns a separate fragment carrying the path and leaves the fragment it is called on
         * unchanged.
         */
        fun newInstance(file: File?) = PhotoViewFragment().apply { arguments = Bundle().apply { putString("path", file?.path) } }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
                ImageView(requireContext()).apply { setImageBitmap(BitmapFactory.decodeFile(requireArguments().getString("path"))) }
}
