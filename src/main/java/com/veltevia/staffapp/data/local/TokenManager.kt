/*
 * Stores the access and refresh tokens and the staff member's name, code and designation in a
 * Preferences DataStore. Each suspend save runs one edit, and each read is a Flow mapping every
 * preferences snapshot to one key, so collectors see later saves and clears.
 */
package com.veltevia.staffapp.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TokenManager(private val context: Context) {

    companion object {
        private val TOKEN_KEY = stringPreferencesKey("jwt_token")
        private val REFRESH_TOKEN_KEY = stringPreferencesKey("refresh_token")
        private val STAFF_NAME_KEY = stringPreferencesKey("staff_name")
        private val STAFF_CODE_KEY = stringPreferencesKey("staff_code")
        private val STAFF_DESIGNATION_KEY = stringPreferencesKey("staff_designation")
    }

    /**
     * The getter builds a new Flow on each access, which emits null until a token is saved.
     */
    val token: Flow<String?> get() = context.dataStore.data.map { it[TOKEN_KEY] }
    val refreshToken: Flow<String?> get() = context.dataStore.data.map { it[REFRESH_TOKEN_KEY] }

    suspend fun saveToken(token: String) {
        context.dataStore.edit { it[TOKEN_KEY] = token }
    }

    suspend fun saveRefreshToken(token: String) {
        context.dataStore.edit { it[REFRESH_TOKEN_KEY] = token }
    }

    /**
     * All three keys are written in one edit, so collectors never see a half-saved profile.
     */
    suspend fun saveStaffInfo(name: String, code: String, designation: String?) {
        context.dataStore.edit { prefs ->
            prefs[STAFF_NAME_KEY] = name
            prefs[STAFF_CODE_KEY] = code
            // A null designation is stored as "", so staffDesignation emits "" rather than null.
            prefs[STAFF_DESIGNATION_KEY] = designation ?: ""
        }
    }

    val staffName: Flow<String?> get() = context.dataStore.data.map { it[STAFF_NAME_KEY] }
    val staffCode: Flow<String?> get() = context.dataStore.data.map { it[STAFF_CODE_KEY] }
    val staffDesignation: Flow<String?> get() = context.dataStore.data.map { it[STAFF_DESIGNATION_KEY] }

    /**
     * Every key, tokens included, is removed, so isLoggedIn then emits false.
     */
    suspend fun clearAll() {
        context.dataStore.edit { it.clear() }
    }

    // Logged in means a non-empty access token is stored
    val isLoggedIn: Flow<Boolean> get() = context.dataStore.data.map { !it[TOKEN_KEY].isNullOrEmpty() }
}
