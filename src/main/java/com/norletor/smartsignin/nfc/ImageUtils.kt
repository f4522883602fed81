/*
 * Turns a content or file Uri into a tiled BitmapDrawable of a given size. processImage decodes
 * through decodeUri, which opens the stream via openUriStream, then scales the bitmap and sets
 * repeat tiling. A Uri that cannot be opened or decoded ends as an IllegalArgumentException.
 */
package com.norletor.smartsignin.nfc

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream

object ImageUtils {



    @Throws(IllegalArgumentException::class, FileNotFoundException::class)
    fun processImage(context: Context, imageUri: Uri,
                     destHeight: Int, destWidth: Int): BitmapDrawable {
        val bitmap =
            decodeUri(context, imageUri)
                ?: throw IllegalArgumentException("Cannot decode wallpaper from $imageUri")
        // createScaledBitmap takes width before height, the reverse of processImage's parameter
        // order; filtering is on for smoother scaling.
        val bmp = Bitmap.createScaledBitmap(
            bitmap, destWidth, destHeight, true
        ) ?: throw IllegalArgumentException("Cannot scale wallpaper decoded from $imageUri")
        val drawable = BitmapDrawable(context.resources, bmp)
        // Repeat tiling fills any bounds larger than the bitmap with copies of it.
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        return drawable
    }

    @Throws(FileNotFoundException::class, IllegalArgumentException::class)
    private fun decodeUri(context: Context, uri: Uri): Bitmap? {
        // use closes the stream even when the decode returns from inside the block.
        openUriStream(context, uri)?.use { stream ->
            val opts = BitmapFactory.Options()
            opts.inJustDecodeBounds = false
            return BitmapFactory.decodeStream(stream, null, opts)
        }
        return null
    }

    @Throws(FileNotFoundException::class)
    private fun openUriStream(context: Context, uri: Uri): InputStream? {
        // Only the content and file schemes are opened; any other scheme yields null, which
        // processImage reports as undecodable.
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE -> {
                context.contentResolver.openInputStream(uri)
            }

            else -> null
        }
    }
}
