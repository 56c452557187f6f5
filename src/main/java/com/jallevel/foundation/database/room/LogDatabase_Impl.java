/*
 * Room database implementation with a single LogModel table. createOpenHelper wires a
 * RoomOpenHelper delegate that creates the schema on first open. The delegate also checks the
 * schema against the expected layout when a migration runs, and records the open database for the
 * invalidation tracker. The tracker watches only LogModel. logModelDao hands out one shared DAO,
 * created on first use.
 */
package com.jallevel.foundation.database.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class LogDatabase_Impl extends LogDatabase {
  private volatile LogModelDao _logModelDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Declares schema version 1. RoomOpenHelper compares the hash strings passed at the end with
    // the value stored in room_master_table, to tell whether the schema has changed.
    SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LogModel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `date` TEXT NOT NULL, `resent` INTEGER NOT NULL, `isSend` INTEGER NOT NULL, `userKey` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema hash that later opens compare against.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0f3293cfbb0414b3e57390b8db606d81\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `LogModel`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the database and sets up the invalidation tracker before any user callback's
        // onOpen runs, so callbacks already see a working database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLogModel = new HashMap<String, TableInfo.Column>(6);
        // For each expected column, the last argument is its primary key position: 1 for id and 0
        // for every column outside the key. All six columns are expected to be NOT NULL.
        _columnsLogModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLogModel.put("key", new TableInfo.Column("key", "TEXT", true, 0));
        _columnsLogModel.put("date", new TableInfo.Column("date", "TEXT", true, 0));
        _columnsLogModel.put("resent", new TableInfo.Column("resent", "INTEGER", true, 0));
        _columnsLogModel.put("isSend", new TableInfo.Column("isSend", "INTEGER", true, 0));
        _columnsLogModel.put("userKey", new TableInfo.Column("userKey", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogModel = new TableInfo("LogModel", _columnsLogModel, _foreignKeysLogModel, _indicesLogModel);
        final TableInfo _existingLogModel = TableInfo.read(_db, "LogModel");
        // Any difference in columns, foreign keys or indices stops the open, and the message holds
        // both layouts.
        if (! _infoLogModel.equals(_existingLogModel)) {
          throw new IllegalStateException("Migration didn't properly handle LogModel(com.jallevel.foundation.log.model.LogModel).\n"
                  + " Expected:\n" + _infoLogModel + "\n"
                  + " Found:\n" + _existingLogModel);
        }
      }
    }, "0f3293cfbb0414b3e57390b8db606d81", "6ebb167cec130de2ea590b4de3b4c9d3");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "LogModel");
  }

  @Override
  public void clearAllTables() {
    // Clearing can block, so a call from the main thread is rejected with an exception.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `LogModel`");
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint and VACUUM run only after the transaction ends, since SQLite cannot VACUUM
      // inside a transaction. If the caller still holds an outer transaction, VACUUM is skipped.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LogModelDao logModelDao() {
    // Double-checked locking on the volatile field. The fast path skips the lock once the DAO
    // exists, and the recheck inside the lock stops two concurrent first calls from creating two
    // DAOs.
    if (_logModelDao != null) {
      return _logModelDao;
    } else {
      synchronized(this) {
        if(_logModelDao == null) {
          _logModelDao = new LogModelDao_Impl(this);
        }
        return _logModelDao;
      }
    }
  }
}
