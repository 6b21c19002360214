/*
 * Callbacks a TouchImageView uses to offer a drag and report its points.
 */
package com.obdavan.gopherMonitor

import android.graphics.PointF

interface SubDragHandler {
    fun GetWantDrag(src: TouchImageView, downPoint: PointF): Boolean
    fun HandleDrag(src: TouchImageView, downPoint: PointF, currentPoint: PointF)
}
