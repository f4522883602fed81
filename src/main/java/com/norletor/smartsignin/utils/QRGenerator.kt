/*
 * Renders a string as a QR code bitmap. ZXing encodes it into a bit matrix using UTF-8, margin and
 * error-correction hints, then each set module becomes a black pixel and each clear one white. The
 * shorter overloads default to 200 pixels, margin 1 and level L.
 */
package com.norletor.smartsignin.utils

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Hashtable
import timber.log.Timber

object QRGenerator {

    fun generateQRBitmap(url: String): Bitmap =
        generateQRBitmap(url, 200)

    fun generateQRBitmap(url: String, size: Int): Bitmap =
        generateQRBitmap(url, size, 1, ErrorCorrectionLevel.L)

    /**
     * These are ARGB opaque black, 0xFF000000, and white, 0xFFFFFFFF.
     */
    private const val BLACK = -0x1000000
    private const val WHITE = -0x1

    fun generateQRBitmap(
        url: String,
        size: Int,
        margin: Int,
        errorCorrectionLevel: ErrorCorrectionLevel
    ): Bitmap {
        Timber.d("Generating QR code for $url")
        val writer = QRCodeWriter()
        val hints = Hashtable<EncodeHintType, Any>()
        hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        hints[EncodeHintType.MARGIN] = margin
        hints[EncodeHintType.ERROR_CORRECTION] = errorCorrectionLevel
        val bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints)
        // The bitmap size comes from the matrix, not from the size argument.
        val width = bitMatrix.width
        val height = bitMatrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            // Pixels are stored row by row: with width 200, point (3, 2) lands at index 403.
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (bitMatrix[x, y]) BLACK else WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }
}
