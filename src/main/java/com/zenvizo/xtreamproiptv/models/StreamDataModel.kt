package com.zenvizo.xtreamproiptv.models

/** A provider stream; streamType is "live" for live channels. */
class StreamDataModel(var streamType: String? = null)
