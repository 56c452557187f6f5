/*
 * Room DAO implementation that stores LogModel rows in SQLite. The constructor builds three
 * statement adapters once, and they bind a LogModel's fields for insert, delete and update. Each
 * of those writes runs in its own transaction, so a failure leaves the table unchanged. Reads and
 * the bulk delete bind a user key or an id list to parameterised SQL, and reads map cursor rows
 * back to LogModel objects.
 */
package com.jallevel.foundation.database.room;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.jallevel.foundation.log.model.LogModel;

import java.util.ArrayList;
import java.util.List;

public class LogModelDao_Impl implements LogModelDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter __insertionAdapterOfLogModel;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfLogModel;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLogModel;

  public LogModelDao_Impl(RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfLogModel = new EntityInsertionAdapter<LogModel>(db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a fresh AUTOINCREMENT id. A nonzero
        // id that already exists replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `LogModel`(`id`,`key`,`date`,`resent`,`isSend`,`userKey`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModel value) {
        // Placeholders are 1-based and follow the column order of the INSERT: id, key, date,
        // resent, isSend, userKey.
        stmt.bindLong(1, value.getId());
        if (value.getKey() == null) {
          // Binds SQL NULL, which the table's NOT NULL key column rejects.
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKey());
        }
        if (value.getDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDate());
        }
        stmt.bindLong(4, value.getResent());
        final int _tmp;
        // SQLite has no boolean type, so isSend is stored as 1 or 0 and read back with nonzero
        // meaning true.
        _tmp = value.isSend() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getUserKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUserKey());
        }
      }
    };
    this.__deletionAdapterOfLogModel = new EntityDeletionOrUpdateAdapter<LogModel>(db) {
      @Override
      public String createQuery() {
        // Only the id is matched, and the model's other fields are ignored.
        return "DELETE FROM `LogModel` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModel value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfLogModel = new EntityDeletionOrUpdateAdapter<LogModel>(db) {
      @Override
      public String createQuery() {
        // OR ABORT means a constraint failure, such as a NULL in a NOT NULL column, undoes this
        // statement and throws.
        return "UPDATE OR ABORT `LogModel` SET `id` = ?,`key` = ?,`date` = ?,`resent` = ?,`isSend` = ?,`userKey` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModel value) {
        stmt.bindLong(1, value.getId());
        if (value.getKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKey());
        }
        if (value.getDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDate());
        }
        stmt.bindLong(4, value.getResent());
        final int _tmp;
        _tmp = value.isSend() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getUserKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUserKey());
        }
        // The id is bound twice: once as the new value and once in WHERE, so the row keeps its id.
        stmt.bindLong(7, value.getId());
      }
    };
  }

  @Override
  public void insertLog(LogModel logModel) {
    db.beginTransaction();
    try {
      __insertionAdapterOfLogModel.insert(logModel);
      // If this line is not reached, endTransaction rolls the insert back.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteLog(LogModel logModel) {
    db.beginTransaction();
    try {
      __deletionAdapterOfLogModel.handle(logModel);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void updateLog(LogModel logModel) {
    db.beginTransaction();
    try {
      __updateAdapterOfLogModel.handle(logModel);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public int getLogCount(String userKey) {
    final String _sql = "SELECT COUNT(*) FROM LogModel where userKey = ?";
    // Takes a pooled query object with one argument slot. It is released in finally, so the pool
    // gets it back even if the query throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userKey == null) {
      // A null key binds NULL, and userKey = NULL is never true in SQL, so the count comes out 0.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userKey);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the 0 fallback only covers an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LogModel> getLogList(String userKey) {
    final String _sql = "SELECT * FROM LogModel where userKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userKey == null) {
      // As in getLogCount, a null key matches no rows and gives an empty list.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userKey);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      // Column indexes are looked up once by name, so each row is read by index. A missing column
      // throws.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfResent = _cursor.getColumnIndexOrThrow("resent");
      final int _cursorIndexOfIsSend = _cursor.getColumnIndexOrThrow("isSend");
      final int _cursorIndexOfUserKey = _cursor.getColumnIndexOrThrow("userKey");
      final List<LogModel> _result = new ArrayList<LogModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogModel _item;
        _item = new LogModel();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _item.setKey(_tmpKey);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final int _tmpResent;
        _tmpResent = _cursor.getInt(_cursorIndexOfResent);
        _item.setResent(_tmpResent);
        final boolean _tmpIsSend;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSend);
        _tmpIsSend = _tmp != 0;
        _item.setSend(_tmpIsSend);
        final String _tmpUserKey;
        _tmpUserKey = _cursor.getString(_cursorIndexOfUserKey);
        _item.setUserKey(_tmpUserKey);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteLogs(List<Long> ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM LogModel where id IN (");
    int _inputSize = ids.size();
    // Adds one ? per id, separated by commas: three ids give id IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    String _sql = _stringBuilder.toString();
    SupportSQLiteStatement _stmt = db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        // A null id binds NULL, which matches no row.
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only the execution is inside the transaction; the statement is compiled and bound before it
    // starts.
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
