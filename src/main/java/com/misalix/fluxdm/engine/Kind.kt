/*
 * Enumerates three kinds, File, Site and Captured, with no extra data.
 */
package com.misalix.fluxdm.engine

enum class Kind { File, Site, Captured }
