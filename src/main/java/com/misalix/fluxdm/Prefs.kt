package com.misalix.fluxdm

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The app's SharedPreferences file "fluxdm": the settings as a flow, plus plain keys. */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("fluxdm", Context.MODE_PRIVATE)

    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<Settings> = _settings.asStateFlow()
    val current: Settings get() = _settings.value

    @Synchronized
    fun update(change: (Settings) -> Settings) {
        val s = change(current)
        sp.edit()
            .putString("theme", s.theme)
            .putBoolean("askBeforeStart", s.askBeforeStart)
            .putBoolean("watchClipboard", s.watchClipboard)
            .putBoolean("wifiOnly", s.wifiOnly)
            .putInt("maxActive", s.maxActive)
            .putInt("connections", s.connections)
            .putInt("speedLimitKBps", s.speedLimitKBps)
            .putInt("preferredHeight", s.preferredHeight)
            .apply()
        _settings.value = s
    }

    private fun read(): Settings {
        val d = Settings()
        return Settings(
            theme = sp.getString("theme", d.theme) ?: d.theme,
            askBeforeStart = sp.getBoolean("askBeforeStart", d.askBeforeStart),
            watchClipboard = sp.getBoolean("watchClipboard", d.watchClipboard),
            wifiOnly = sp.getBoolean("wifiOnly", d.wifiOnly),
            maxActive = sp.getInt("maxActive", d.maxActive),
            connections = sp.getInt("connections", d.connections),
            speedLimitKBps = sp.getInt("speedLimitKBps", d.speedLimitKBps),
            preferredHeight = sp.getInt("preferredHeight", d.preferredHeight),
        )
    }

    /** A null value removes the key. */
    fun getString(key: String): String? = sp.getString(key, null)
    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()

    fun getLong(key: String): Long = sp.getLong(key, 0L)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
}
