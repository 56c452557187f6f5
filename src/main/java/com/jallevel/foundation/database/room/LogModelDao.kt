/*
 * Declares the Room queries over the LogModel table, each selecting by userKey, by row id or by
 * the entity itself; Room generates the implementation behind LogDatabase.logModelDao().
 */
package com.jallevel.foundation.database.room

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.jallevel.foundation.log.model.LogModel

@Dao
interface LogModelDao {

    @Query("SELECT COUNT(*) FROM LogModel where userKey = :userKey")
    fun getLogCount(userKey: String): Int

    @Query("SELECT * FROM LogModel where userKey = :userKey")
    fun getLogList(userKey: String): List<LogModel>

    @Query("DELETE FROM LogModel where id IN (:ids)")
    fun deleteLogs(ids: List<Long>)

    @Delete
    fun deleteLog(logModel: LogModel)

    /**
     * REPLACE means inserting a row whose primary key already exists overwrites that row instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLog(logModel: LogModel)

    @Update
    fun updateLog(logModel: LogModel)

}
