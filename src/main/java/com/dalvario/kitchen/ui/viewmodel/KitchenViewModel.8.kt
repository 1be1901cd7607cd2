package com.dalvario.kitchen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvario.kitchen.data.model.ImportResult
import com.dalvario.kitchen.data.model.Option
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.HttpException

class KitchenViewModel(application: Application) : AndroidViewModel(application) {

    // All master data options, each tagged with the list it belongs to
    private val _options = MutableStateFlow<List<Option>>(emptyList())
    // Last-action result text; cleared by clearMessage()
    private val _message = MutableStateFlow<String?>(null)

    /** Add an option to one of the master lists. */
    suspend fun addOption(list: String, value: String) = change { api.createOption(mapOf("list" to list, "value" to value)) }

    /** Rename an existing option (its list never changes). */
    suspend fun renameOption(option: Option, value: String) = change { api.updateOption(option.id, mapOf("value" to value)) }

    /** Delete an option from the master data. */
    suspend fun deleteOption(option: Option) = change { api.deleteOption(option.id) }

    /**
     * Move an option up/down within its list and save the new order.
     * Returns null without saving when the option or the target position is outside the list.
     */
    suspend fun moveOption(option: Option, by: Int): String? {
        // The order here is the order the options already have in _options.
        val siblings = _options.value.filter { it.list == option.list }.toMutableList()
        val index = siblings.indexOfFirst { it.id == option.id }
        val target = index + by
        if (index >= 0 && target in siblings.indices) {
            // Remove then insert shifts the items in between. For example, with [a, b, c], moving
            // c by -1 gives index 2 and target 1, so the list becomes [a, c, b].
            siblings.add(target, siblings.removeAt(index))
            return change {
                // Every sibling gets its position rewritten, one request each. If a request fails,
                // the ones before it stay saved and change reports the error.
                siblings.forEachIndexed { position, item ->
                    api.updateOption(item.id, mapOf("sortOrder" to position))
                }
            }
        }
        // Nothing is sent and _message keeps its old value.
        return null
    }

    // ---- Excel import / export ----

    /**
     * Download an Excel workbook for [sheet].
     * Returns the raw .xlsx bytes on [Result].
     */
    suspend fun downloadExcel(sheet: String): Result<ByteArray> = load {
        withContext(Dispatchers.IO) {
            // Any sheet other than "kitchen" is passed to exportTasks unchanged.
            val response = if (sheet == "kitchen") api.exportForms() else api.exportTasks(sheet)
            if (!response.isSuccessful) throw HttpException(response)
            // A successful response with no body gives an empty array, not a failure.
            response.body()?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Upload an .xlsx import to the server; [sheet] scopes which part it imports.
     * [dryRun] = true previews without saving.
     */
    suspend fun uploadExcel(sheet: String, fileName: String, bytes: ByteArray, dryRun: Boolean): Result<ImportResult> = load {
        val mediaType = "application/octet-stream".toMediaTypeOrNull()
        val part = MultipartBody.Part.createFormData("file", fileName, bytes.toRequestBody(mediaType))
        // Any sheet other than "kitchen" or "tasks" goes to importData.
        when (sheet) {
            "kitchen" -> api.importExcel(part, dryRun.toString())
            "tasks" -> api.importTasks(part, dryRun.toString())
            else -> api.importData(part, dryRun.toString())
        }
    }

    fun clearMessage() { _message.value = null }

    /**
     * Run a change in the view model scope, reload, and update _message with [done] or the error.
     * Returns the error text, or null on success.
     */
    private suspend fun change(done: String? = null, work: suspend () -> Unit): String? = viewModelScope.async {
        try {
            work()
            // The reload runs only after all the work succeeds. A failing reload is reported like
            // a failing change.
            refresh()
            _message.value = done
            null
        } catch (error: Exception) {
            explain(error).also { _message.value = it }
        }
    }.await()

    /** Convert string-keyed form fields to typed JSON values. */
    private fun fields(cells: Map<String, String>, numbers: Set<String> = emptySet(), flags: Set<String> = emptySet()): Map<String, Any> =
        cells.mapValues { (key, value) ->
            when (key) {
                in numbers -> value.toDoubleOrNull() ?: 0.0
                in flags -> if (value == "Yes") 1 else 0
                else -> value
            }
        }

    /** Parses a whole number as Int, otherwise as Double; null when it is neither. */
    private fun wholeOrDecimal(value: String): Number? = value.toIntOrNull() ?: value.toDoubleOrNull()

    /**
     * True when the server answered 401, i.e. the login no longer works.
     * A 403 is not this: it means the login lacks that one permission.
     */
    fun isSignedOut(error: Exception): Boolean =
        error is HttpException && error.code() == 401

    /**
     * Turn any error into a message for the user. The server's own {"error": "…"} message
     * wins when it has one; otherwise network drops, 403s, 404s and other HTTP errors
     * each get their own wording.
     */
    fun explain(error: Exception): String {
        if (error is HttpException) {
            // A body that is empty or not JSON makes JSONObject throw, which gives null. A missing
            // "error" key gives "". Both fall through to the fixed wording.
            val fromServer = runCatching {
                JSONObject(error.response()?.errorBody()?.string().orEmpty()).optString("error")
            }.getOrNull()
            return when {
                // The server's own text wins over every status code, 401 included.
                !fromServer.isNullOrBlank() -> fromServer
                error.code() == 403 -> "This login is not allowed to do that."
                error.code() == 404 -> "This server does not support that yet."
                else -> "The server had a problem (${error.code()}). Please try again."
            }
        }
        if (error is IOException)
            return "Can't reach the server. Check the internet connection and try again."
        return error.message ?: "Something went wrong. Please try again."
    }

    /** One statement line: an expense or a payment. */
    internal class StatementEntry(
        val day: String,
        val saved: String,
        val isPayment: Boolean,
        val id: Int,
        val amount: Double,
    )

    private companion object {
        val byName: Comparator<String> = String.CASE_INSENSITIVE_ORDER
    }
}
