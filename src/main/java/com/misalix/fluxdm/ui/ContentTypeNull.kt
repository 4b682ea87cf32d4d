package com.misalix.fluxdm.ui

// Default content type for lazy list items: none.
private val contentTypeNull: Any?.() -> String? = { null }
