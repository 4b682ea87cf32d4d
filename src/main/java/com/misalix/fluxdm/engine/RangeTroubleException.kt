package com.misalix.fluxdm.engine

import java.io.IOException

/** The server answered a range request with the whole file: the part has to be fetched over one connection. */
class RangeTroubleException : IOException("The server doesn't send this file in pieces.")
