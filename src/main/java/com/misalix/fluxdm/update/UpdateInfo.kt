package com.misalix.fluxdm.update

/** A release newer than this build, as the website describes it. */
data class UpdateInfo(
    val version: String,
    val versionCode: Int,
    val notes: String,
    val required: Boolean,
    val apkUrl: String,
)
