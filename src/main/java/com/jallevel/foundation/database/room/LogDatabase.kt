/*
 * Provides one lazily built Room database file, log_record.db, holding the LogModel table; callers
 * reach its rows through the DAO returned by logModelDao().
 */
package com.jallevel.foundation.database.room

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

import com.jallevel.foundation.log.model.LogModel

@Database(entities = [(LogModel::class)], version = 1)
abstract class LogDatabase : RoomDatabase() {

    abstract fun logModelDao(): LogModelDao

    companion object {

        private var INSTANCE: LogDatabase? = null

        private val sLock = Any()

        /**
         * The first call builds the database under sLock, so concurrent callers share one
         * instance; using the application context keeps the cached database from holding a
         * shorter-lived context.
         */
        fun getInstance(context: Context): LogDatabase? {
            synchronized(sLock) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.applicationContext,
                            LogDatabase::class.java, "log_record.db").build()
                }
                return INSTANCE
            }
        }
    }

}
