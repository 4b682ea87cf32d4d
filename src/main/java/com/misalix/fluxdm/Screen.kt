package com.misalix.fluxdm

/** The screens MainActivity switches between. */
enum class Screen { Downloads, Browser, Settings }
