package com.misalix.fluxdm.engine

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException

/** Saves finished files into the public Download folder, under FluxDM/<category>, through MediaStore. */
object Publisher {

    class Saved(val name: String, val uri: Uri, val path: String)

    fun mimeOf(fileName: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileNames.extensionOf(fileName))
            ?: "application/octet-stream"

    fun publish(context: Context, file: File, name: String, category: String): Saved {
        val folder = "${Environment.DIRECTORY_DOWNLOADS}/FluxDM/$category"
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before scoped storage the file is copied in place and then registered.
            val dir = File(Environment.getExternalStorageDirectory(), folder).apply { mkdirs() }
            val base = name.substringBeforeLast('.')
            var target = File(dir, name)
            var n = 1
            while (target.exists()) target = File(dir, "$base (${n++})${name.removePrefix(base)}")
            file.copyTo(target)
            val uri = resolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, target.path)
                put(MediaStore.MediaColumns.DISPLAY_NAME, target.name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(target.name))
            }) ?: throw IOException("Couldn't add $name to Downloads.")
            return Saved(target.name, uri, target.path)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(name))
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }) ?: throw IOException("Couldn't add $name to Downloads.")
        try {
            resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        // MediaStore renames a name that is already taken ("name (1).ext").
        val saved = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: name
        return Saved(saved, uri, "${Environment.getExternalStorageDirectory()}/$folder/$saved")
    }

    /** Deletes a saved file by the URI that [publish] returned; a null or unknown URI does nothing. */
    fun delete(context: Context, uri: String?) {
        uri ?: return
        runCatching { context.contentResolver.delete(Uri.parse(uri), null, null) }
    }
}
