package com.misalix.fluxdm.engine

import java.io.IOException

/** A non-success HTTP status from the engine; carries the code so callers can react to it. */
class HttpStatusException(val code: Int, message: String) : IOException(message)
