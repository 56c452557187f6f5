/*
 * Room entity for one queued log line, also Serializable. The isSend and userKey fields carry
 * Expose with serialize and deserialize false.
 */
package com.jallevel.foundation.log.model

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import com.google.gson.annotations.Expose
import com.jallevel.foundation.network.retrofit.gson.Ignore

import java.io.Serializable

@Entity
data class LogModel(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var key: String = "",
    var date: String = "",
    var resent: Int = 0,
    @Expose(
        serialize = false,
        deserialize = false
    ) @Ignore var isSend: Boolean = false, // 是否在发送
    @Ignore @Expose(
        serialize = false,
        deserialize = false
    ) var userKey: String = ""
) : Serializable {
    /**
     * Passes id 0 so Room autogenerates the key, with resent 0 and isSend false.
     */
    constructor(key: String = "", date: String = "", userKey: String = "") : this(0L, key, date, 0, false, userKey)
}
