/*
 * Finds PDF files on the device and keeps the list of granted folders and the last scan result in
 * private preferences. scan() picks one source. If full storage access is held it walks shared
 * storage, else it walks the saved folder trees, else it queries the MediaStore index. Each source
 * produces DevicePdf entries sorted newest first. A caller is expected to pass the result to
 * saveCachedResult so that cachedResult can show it later. The folders and cache_* keys in prefs
 * are the only state shared between calls.
 */
package com.fenmelia.reader.data

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DevicePdfScanner(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("device_pdf_scan", Context.MODE_PRIVATE)

    fun hasAllFilesAccess(): Boolean {
        // Below Android R, a granted READ_EXTERNAL_STORAGE counts as full access, so scan() walks
        // the whole shared storage on those versions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True only below TIRAMISU while the read permission is still missing; from TIRAMISU on it is
     * always false.
     */
    fun needsLegacyStoragePermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

    /**
     * Returns null below R, where no all-files settings screen exists and the legacy permission
     * applies instead.
     */
    fun allFilesAccessIntent(): Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}"))
    } else null

    /**
     * Entries that fail to parse or parse to Uri.EMPTY are dropped, so a corrupt stored string is
     * silently skipped.
     */
    fun savedFolders(): List<Uri> = prefs.getStringSet("folders", emptySet()).orEmpty()
        .mapNotNull { runCatching { Uri.parse(it) }.getOrNull() }
        .filter { it != Uri.EMPTY }

    fun addFolder(uri: Uri) {
        // Keep read access across restarts; failure is tolerated and the folder is still stored.
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The set removes duplicates, so adding a folder twice stores it once; apply() writes
        // asynchronously.
        val values = savedFolders().toMutableSet()
        values += uri
        prefs.edit().putStringSet("folders", values.map(Uri::toString).toSet()).apply()
    }

    fun removeFolder(uri: Uri) {
        val values = savedFolders().toMutableSet()
        values.remove(uri)
        prefs.edit().putStringSet("folders", values.map(Uri::toString).toSet()).apply()
    }

    fun cachedResult(): CachedDeviceScan? {
        val raw = prefs.getString("cache_files", null) ?: return null
        val time = prefs.getLong("cache_time", 0L)
        // A missing or non-positive timestamp means nothing was saved, even if a file list is
        // present.
        if (time <= 0L) return null
        // Any malformed JSON, or an entry without uri or name, makes the whole cache read return
        // null rather than a partial list.
        return runCatching {
            val array = JSONArray(raw)
            val files = List(array.length()) { index ->
                val item = array.getJSONObject(index)
                DevicePdf(
                    uri = item.getString("uri"),
                    name = item.getString("name"),
                    path = item.optString("path"),
                    size = item.optLong("size"),
                    modified = item.optLong("modified")
                )
            }
            CachedDeviceScan(
                files,
                runCatching { DeviceScanMode.valueOf(prefs.getString("cache_mode", DeviceScanMode.NONE.name)!!) }
                    .getOrDefault(DeviceScanMode.NONE),
                prefs.getString("cache_note", "").orEmpty(),
                time
            )
        }.getOrNull()
    }

    fun saveCachedResult(result: DeviceScanResult) {
        val array = JSONArray()
        result.files.forEach { file ->
            array.put(
                JSONObject()
                    .put("uri", file.uri)
                    .put("name", file.name)
                    .put("path", file.path)
                    .put("size", file.size)
                    .put("modified", file.modified)
            )
        }
        prefs.edit()
            .putString("cache_files", array.toString())
            .putString("cache_mode", result.mode.name)
            .putString("cache_note", result.note)
            .putLong("cache_time", System.currentTimeMillis())
            .apply()
    }

    // Prefers full storage access, then granted folders, then the MediaStore index.
    suspend fun scan(): DeviceScanResult = withContext(Dispatchers.IO) {
        if (hasAllFilesAccess()) {
            return@withContext DeviceScanResult(scanSharedStorage(), DeviceScanMode.ALL_FILES, "已扫描内部存储")
        }
        // Reached only without full access; distinctBy drops a file that appears in two
        // overlapping granted trees.
        val folders = savedFolders()
        if (folders.isNotEmpty()) {
            val files = folders.flatMap(::scanTree).distinctBy { it.uri }.sortedByDescending { it.modified }
            DeviceScanResult(files, DeviceScanMode.FOLDERS, "已扫描 ${folders.size} 个授权文件夹")
        } else DeviceScanResult(
            files = scanMediaStore(),
            mode = DeviceScanMode.MEDIA_STORE,
            note = "当前使用系统媒体库索引，可能不完整。授权“所有文件访问”后可扫描完整存储。"
        )
    }

    /**
     * Despite the queue name, removeLast pops the newest directory, so this is a depth-first walk.
     */
    private fun scanSharedStorage(): List<DevicePdf> {
        val root = Environment.getExternalStorageDirectory()
        val result = mutableListOf<DevicePdf>()
        val queue = ArrayDeque<File>()
        queue += root
        // Compared against the lowercased name, so Android or LOST.DIR are skipped as well; hidden
        // dot-directories are skipped separately.
        val skipped = setOf("android", "lost.dir", "system volume information", "\$recycle.bin", ".thumbnails")
        // The 6000 cap is checked only between directories, so the last directory can push the
        // result past it.
        while (queue.isNotEmpty() && result.size < 6000) {
            val directory = queue.removeLast()
            // An unreadable directory yields null or throws; either way it is skipped.
            val children = runCatching { directory.listFiles() }.getOrNull() ?: continue
            children.forEach { file ->
                if (file.isDirectory) {
                    if (!file.name.startsWith(".") && file.name.lowercase(Locale.ROOT) !in skipped) queue += file
                } else if (file.isFile && file.length() > 0L && file.name.endsWith(".pdf", true)) {
                    result += DevicePdf(
                        uri = Uri.fromFile(file).toString(),
                        name = file.name,
                        path = file.absolutePath.removePrefix(root.absolutePath).trimStart('/'),
                        size = file.length(),
                        modified = file.lastModified()
                    )
                }
            }
        }
        return result.sortedByDescending { it.modified }
    }

    private fun scanTree(treeUri: Uri): List<DevicePdf> {
        // A tree whose permission was lost or whose URI is invalid contributes an empty list.
        val root = runCatching { DocumentFile.fromTreeUri(context, treeUri) }.getOrNull() ?: return emptyList()
        val result = mutableListOf<DevicePdf>()
        fun walk(folder: DocumentFile, depth: Int, relative: String) {
            // Depth runs from 0 at the tree root, so folders up to ten levels below it are listed.
            // The 3000 cap is per tree and is checked per folder, so it can be exceeded.
            if (depth > 10 || result.size >= 3000) return
            runCatching { folder.listFiles() }.getOrDefault(emptyArray()).forEach { child ->
                val name = child.name.orEmpty()
                if (child.isDirectory) {
                    if (!name.startsWith(".") && !name.equals("Android", true)) {
                        val childRelative = if (relative.isEmpty()) name else "$relative/$name"
                        walk(child, depth + 1, childRelative)
                    }
                } else if (child.isFile && (child.type == "application/pdf" || name.endsWith(".pdf", true))) {
                    result += DevicePdf(
                        uri = child.uri.toString(),
                        name = name.ifBlank { "document.pdf" },
                        path = if (relative.isEmpty()) name else "$relative/$name",
                        size = child.length(),
                        modified = child.lastModified()
                    )
                }
            }
        }
        // Paths start with the tree's own name. Root Books, subfolder Novels and file x.pdf give
        // Books/Novels/x.pdf.
        walk(root, 0, root.name.orEmpty())
        return result
    }

    private fun scanMediaStore(): List<DevicePdf> {
        // Below Q the volume is named by its literal string.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.MIME_TYPE)
        // The SQL OR returns rows matching either condition. The loop below then keeps only names
        // ending in .pdf, so a MIME-matched file without that suffix is dropped.
        val selection = "${MediaStore.Files.FileColumns.MIME_TYPE} = ? OR ${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?"
        val args = arrayOf("application/pdf", "%.pdf")
        val order = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
        return runCatching {
            // A null cursor gives an empty list, and any query error is caught by runCatching, so
            // this never throws.
            context.contentResolver.query(collection, projection, selection, args, order)?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
                val modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
                buildList {
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idIndex)
                        val name = cursor.getString(nameIndex) ?: continue
                        if (!name.endsWith(".pdf", true)) continue
                        // DATE_MODIFIED is in seconds.
                        add(DevicePdf(ContentUris.withAppendedId(collection, id).toString(), name, "系统文件索引", cursor.getLong(sizeIndex), cursor.getLong(modifiedIndex) * 1000))
                    }
                }
            }.orEmpty()
        }.getOrDefault(emptyList())
    }
}
