/*
 * Wraps the file bytes as a multipart part named file and calls the import endpoint, sending the
 * dry flag as 1 or 0.
 */
package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.ImportResult

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun KitchenViewModel.uploadExcelFile(fileName: String, bytes: ByteArray, mode: String, dry: Boolean): ImportResult {
    val body = bytes.toRequestBody("application/octet-stream".toMediaType())
    val part = MultipartBody.Part.createFormData("file", fileName, body)
    val res = api.importExcel(mode, if (dry) 1 else 0, part)
    // Reload only after a real import; a failing reload is swallowed so the import result is still
    // returned.
    if (!dry) runCatching { reload() }
    return res
}
