/*
 * Holds one log record as a LitePal-persistable data class and flattens it into string key-value
 * pairs for upload.
 */
package com.evsatro.log

import org.litepal.crud.LitePalSupport

data class LogEvent(
    var event: String = "",
    var eventData: String = "",
    var time: String = "",
    var timestamp: Long = 0,
    var platform: String = "Android",
    var version: String = "",
    var build: String = "",
    var os: String = "",
    var phone: String = "",
    var bundleId: String = "",
    var user: String = "",
) : LitePalSupport() {
    /**
     * Keys match the property names, and empty strings are kept as entries rather than left out.
     * The only conversion is timestamp, so the default 0 becomes "0".
     */
    fun toMap(): Map<String, String> {
        val map: MutableMap<String, String> = mutableMapOf()
        map["event"] = event
        map["eventData"] = eventData
        map["time"] = time
        map["timestamp"] = timestamp.toString()
        map["platform"] = platform
        map["version"] = version
        map["build"] = build
        map["os"] = os
        map["phone"] = phone
        map["bundleId"] = bundleId
        map["user"] = user
        return map
    }
}
