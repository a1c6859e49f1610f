/*
 * Keeps the app data, the auth token and user profile, and the audit log as JSON strings in one
 * private SharedPreferences file, each under its own key. Every accessor goes through
 * requirePrefs, so init must run before any other call or it throws IllegalStateException. Loads
 * give null, or an empty list for the audit log, when the key is missing or the stored JSON no
 * longer decodes. Writes use apply, so they return before the value reaches disk.
 */
package com.melmetor.app.data

import android.content.Context
import android.content.SharedPreferences
import com.melmetor.app.model.AppData
import com.melmetor.app.model.AuditLogItem
import com.melmetor.app.model.UserProfile
import com.melmetor.app.model.sharedJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * 앱 데이터를 JSON으로 직렬화하여 SharedPreferences에 보관하는 스토리지 매니저.
 */
object LocalStore {
    private const val PREF_NAME = "fintrack_prefs"
    private const val KEY_DATA = "fintrack_data_v1"
    private const val KEY_TOKEN = "fintrack_token_v1"
    private const val KEY_USER = "fintrack_user_v1"
    private const val KEY_AUDIT = "fintrack_audit_logs"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    private fun requirePrefs(): SharedPreferences {
        return prefs ?: throw IllegalStateException("LocalStore.init() must be called first")
    }

    /**
     * Each save replaces the whole stored AppData with the new encoding.
     */
    fun saveData(data: AppData) {
        val encoded = sharedJson.encodeToString(data)
        requirePrefs().edit().putString(KEY_DATA, encoded).apply()
    }

    fun loadData(): AppData? {
        val raw = requirePrefs().getString(KEY_DATA, null) ?: return null
        // A stored string that fails to decode as AppData reads as absent instead of throwing.
        return try {
            sharedJson.decodeFromString<AppData>(raw)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Token and user go in one edit, so they are committed together.
     */
    fun saveAuth(token: String, user: UserProfile) {
        requirePrefs().edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER, sharedJson.encodeToString(user))
            .apply()
    }

    fun loadToken(): String? = requirePrefs().getString(KEY_TOKEN, null)

    fun loadUser(): UserProfile? {
        val raw = requirePrefs().getString(KEY_USER, null) ?: return null
        return try {
            sharedJson.decodeFromString<UserProfile>(raw)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Removes both keys in one edit, matching saveAuth, and with them the user's saved data and
     * audit log, so the next account on this device starts empty.
     */
    fun clearAuth() {
        requirePrefs().edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER)
            .remove(KEY_DATA)
            .remove(KEY_AUDIT)
            .apply()
    }

    fun saveAuditLogs(logs: List<AuditLogItem>) {
        // Saving replaces the previous log rather than appending to it.
        val encoded = sharedJson.encodeToString(ListSerializer(AuditLogItem.serializer()), logs)
        requirePrefs().edit().putString(KEY_AUDIT, encoded).apply()
    }

    fun loadAuditLogs(): List<AuditLogItem> {
        // A missing key and undecodable JSON both give an empty list.
        val raw = requirePrefs().getString(KEY_AUDIT, null) ?: return emptyList()
        return try {
            sharedJson.decodeFromString(ListSerializer(AuditLogItem.serializer()), raw)
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun putString(key: String, value: String?) {
        val editor = requirePrefs().edit()
        // A null value removes the key, so getString then returns null, as for a key never
        // written.
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.apply()
    }

    fun getString(key: String): String? = requirePrefs().getString(key, null)
}
