package com.veltevia.staffapp.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

object ImageUtils {
    /**
     * Decodes the image at [uri], scales it down (never up) to fit maxWidth × maxHeight keeping its
     * shape, and writes it as a JPEG at [quality] into the cache folder. Null when it can't be read.
     */
    fun compressImage(context: Context, uri: Uri, maxWidth: Int, maxHeight: Int, quality: Int): File? = runCatching {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap
        val file = File(context.cacheDir, "img_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        file
    }.getOrNull()
}
