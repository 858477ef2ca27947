package com.veltevia.staffapp.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object FileUtils {
    /**
     * Copies the content behind [uri] (a picked document) into the cache folder, keeping its display
     * name where the provider gives one, so it can be sent as a multipart file. Null when it can't
     * be read.
     */
    fun getFileFromUri(context: Context, uri: Uri): File? = runCatching {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        val file = File(context.cacheDir, "upload_${System.currentTimeMillis()}_$name")
        context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
        file
    }.getOrNull()
}
