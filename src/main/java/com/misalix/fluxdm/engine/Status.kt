package com.misalix.fluxdm.engine

enum class Status { Queued, Connecting, Downloading, Paused, Merging, Failed, Done }
