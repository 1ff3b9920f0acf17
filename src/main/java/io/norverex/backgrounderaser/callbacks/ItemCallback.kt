/*
 * Row actions a project list reports, each with the row's file.
 */
package io.norverex.backgrounderaser.callbacks

import java.io.File

interface ItemCallback {
        fun onItemEdit(file: File?)

        fun onZoomPhoto(file: File?)

        fun onItemRemove(file: File?)
}
