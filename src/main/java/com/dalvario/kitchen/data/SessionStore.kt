/*
 * Keeps the sign-in token, the signed-in user as JSON, the server URL and a help flag under
 * separate keys in one private preferences file. saveSignIn writes the token and user in one edit,
 * and clearSignIn removes only those two keys, so the server URL and help flag survive sign-out.
 */
package com.dalvario.kitchen.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.dalvario.kitchen.data.model.User

/** Persists the signed-in session (token + user) in shared preferences.
 *  The password is not stored. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("dalvario_session", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getToken(): String? = prefs.getString("token", null)
    /**
     * A stored user string that fails to parse as User yields null instead of throwing.
     */
    fun getUser(): User? = prefs.getString("user", null)?.let {
        runCatching { gson.fromJson(it, User::class.java) }.getOrNull()
    }
    fun getServerUrl(): String? = prefs.getString("server_url", null)
    fun setServerUrl(value: String?) { prefs.edit().putString("server_url", value).apply() }

    /** Whether the help was already shown. */
    fun getHelpSeen(): Boolean = prefs.getBoolean("help_seen", false)
    fun setHelpSeen(value: Boolean) { prefs.edit().putBoolean("help_seen", value).apply() }

    fun saveSignIn(token: String, user: User) {
        // Both keys go through one editor, so token and user are applied together.
        prefs.edit().putString("token", token).putString("user", gson.toJson(user)).apply()
    }

    fun clearSignIn() {
        prefs.edit().remove("token").remove("user").apply()
    }
}
