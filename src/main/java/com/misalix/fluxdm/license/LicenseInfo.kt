package com.misalix.fluxdm.license

/** Public license details. */
data class LicenseInfo(
    val key: String,
    val deviceId: String,
    val deviceName: String,
    val email: String,
    val name: String,
    val issuedAt: Long,
    val expiresAt: Long,
)
