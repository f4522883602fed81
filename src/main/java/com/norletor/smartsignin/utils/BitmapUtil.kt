/*
 * Makes an oval image. An opaque oval mask is painted, the source is composited into it with
 * SRC_IN, and then a stroked border is drawn around it.
 */
package com.norletor.smartsignin.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

// Scales the bitmap into an oval of the given size and draws a border around it.
fun scaleBitmap(
    bitmap: Bitmap?,
    destWidth: Float,
    destHeight: Float,
    borderColor: Int,
    borderWidth: Float,
): Bitmap? {
    if (bitmap == null) {
        return null
    }
    // Sizes are truncated to Int, so 99.7f gives 99 pixels. ARGB_8888 keeps alpha, so the corners
    // outside the oval stay transparent.
    val output = Bitmap.createBitmap(
        destWidth.toInt(),
        destHeight.toInt(),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(output)
    val src = Rect(0, 0, bitmap.width, bitmap.height)
    val dst = Rect(0, 0, destWidth.toInt(), destHeight.toInt())
    val paint = Paint()

    paint.isAntiAlias = true
    canvas.drawARGB(0, 0, 0, 0)
    paint.color = Color.WHITE
    // The mask is inset by the full borderWidth, so the image ends where the border's inner edge
    // begins.
    canvas.drawOval(RectF(0f, 0f, destWidth, destHeight).apply {
        inset(borderWidth, borderWidth)
    }, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    // The whole source is stretched to dst without keeping its aspect ratio, so a 200x100 source
    // drawn at 100x100 is squashed.
    canvas.drawBitmap(bitmap, src, dst, paint)

    val canvasBorder = Canvas(output)
    val paintBorder = Paint().apply {
        color = borderColor
        isAntiAlias = true
        strokeWidth = borderWidth
        style = Paint.Style.STROKE
    }
    // A stroke is centred on its path, so insetting by half keeps the border inside the bitmap: a
    // width of 4 covers pixels 0 to 4.
    val borderRect = RectF(0f, 0f, destWidth, destHeight).apply {
        inset(borderWidth/2, borderWidth/2)
    }
    canvasBorder.drawOval(borderRect, paintBorder)
    return output
}
