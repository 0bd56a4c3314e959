/*
 * Wraps the app's default SharedPreferences with typed put and get calls. Each call picks its
 * storage method from the runtime type of the value or of the default. Only String, Boolean, Int,
 * Long, Float and Set are accepted; any other type throws ClassCastException. Writes use apply,
 * which stores them in the background, and put returns this instance so calls can be chained.
 */
package com.dalvivio.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class PreferenceUtil(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    fun put(key: String, value: Any): PreferenceUtil {
        val editor = preferences.edit()
        // The finally block still applies the editor when an unsupported type throws, so nothing
        // is written and the exception still reaches the caller.
        try {
            when (value) {
                is String -> {
                    editor.putString(key, value)
                }
                is Boolean -> {
                    editor.putBoolean(key, value)
                }
                is Int -> {
                    editor.putInt(key, value)
                }
                is Long -> {
                    editor.putLong(key, value)
                }
                is Float -> {
                    editor.putFloat(key, value)
                }
                is Set<*> -> {
                    // The cast to a string set is unchecked, so the element types are not verified
                    // here.
                    editor.putStringSet(key, value as Set<String?>?)
                }
                else -> {
                    throw ClassCastException(value.javaClass.name + " is not allowed type of object.")
                }
            }
        } finally {
            editor.apply()
        }
        return this
    }

    /**
     * The default decides which getter is read, so the stored value must have the same type:
     * get("count", 0) calls getInt, and getInt throws ClassCastException if that key holds a
     * String.
     */
    operator fun <T> get(key: String, defaultValue: T): T {
        val result: Any? = when (defaultValue) {
            is String -> {
                preferences.getString(key, defaultValue)
            }
            is Boolean -> {
                preferences.getBoolean(key, defaultValue)
            }
            is Int -> {
                preferences.getInt(key, defaultValue)
            }
            is Long -> {
                preferences.getLong(key, defaultValue)
            }
            is Float -> {
                preferences.getFloat(key, defaultValue)
            }
            is Set<*> -> {
                preferences.getStringSet(key, defaultValue as Set<String>)
            }
            else -> {
                throw ClassCastException("$defaultValue is not allowed type of object.")
            }
        }
        // This unchecked cast matches because the branch taken above used the default's own type.
        return result as T
    }

    /**
     * Returns every stored entry in the default preferences, including keys not written through
     * this class.
     */
    val all: Map<String, *>
        get() = preferences.all

    operator fun contains(key: String): Boolean {
        return preferences.contains(key)
    }

    fun clear() {
        // Removes every key from the default preferences, not only the keys written through this
        // class.
        preferences.edit().clear().apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
