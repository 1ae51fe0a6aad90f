/*
 * Stores and reads the name and address of the last connected remote device in the default shared
 * preferences. Both keys come from string resources, so every read and write here uses the same
 * keys. save writes both values in one edit and commits it synchronously, and clear is save with
 * two nulls. savedInfoMatches checks a given address against the stored one.
 */
package com.drasatia.libs.bluetooth

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import com.drasatia.libs.R

object ConnectedDevicePrefs {
    private val TAG = "ConnectedDevicePrefs"

    fun getAddress(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(getAddressKey(context), null)

    private fun getAddressKey(context: Context): String =
        context.getString(R.string.pref_key_last_connected_remote_address)

    fun getName(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(getNameKey(context), null)

    private fun getNameKey(context: Context): String =
        context.getString(R.string.pref_key_last_connected_remote_name)

    fun save(context: Context, name: String?, address: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().run {
            putString(getAddressKey(context), address)
            putString(getNameKey(context), name)
            commit()
        }
    }

    fun clear(context: Context) {
        save(context, null, null)
    }

    fun savedInfoMatches(context: Context, address: String): Boolean {
        with(PreferenceManager.getDefaultSharedPreferences(context)) {
            val value: String? = this.getString(getAddressKey(context), null)
            // A missing or empty stored address never matches, so after clear every address gives
            // false; otherwise the match is exact and case-sensitive.
            return !TextUtils.isEmpty(value) && value?.contentEquals(address) ?: false
        }
    }

}
