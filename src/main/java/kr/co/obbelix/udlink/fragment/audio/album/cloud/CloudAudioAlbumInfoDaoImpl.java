/*
 * Implements the album DAO over a Room database. The constructor builds the insert and delete
 * statement adapters once, and each method reuses them. Insert and delete each run inside their
 * own transaction. The account lookup runs a parameterized SELECT and maps each row back to an
 * entity. Because the insert uses INSERT OR REPLACE, inserting an id that already exists
 * overwrites that row instead of failing.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class CloudAudioAlbumInfoDaoImpl implements CloudAudioAlbumInfoDao {
  private final RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<CloudAudioAlbumInfoEntity> __insertionAdapterOfCloudAudioAlbumInfoEntity;

  private final androidx.room.EntityDeletionOrUpdateAdapter<CloudAudioAlbumInfoEntity> __deletionAdapterOfCloudAudioAlbumInfoEntity;

  public CloudAudioAlbumInfoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCloudAudioAlbumInfoEntity = new androidx.room.EntityInsertionAdapter<CloudAudioAlbumInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that re-inserting an album whose id is already stored, as each sync
        // pass does, updates the row in place rather than raising a constraint error.
        return "INSERT OR REPLACE INTO `CloudAudioAlbumInfoEntity` (`id`,`accountId`,`albumName`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudAudioAlbumInfoEntity value) {
        // Placeholders are 1-based and follow the column order in the query above. A null field
        // binds SQL NULL, because bindString cannot take null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getAccountId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccountId());
        }
        if (value.getAlbumName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAlbumName());
        }
      }
    };
    this.__deletionAdapterOfCloudAudioAlbumInfoEntity = new androidx.room.EntityDeletionOrUpdateAdapter<CloudAudioAlbumInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so the other fields of the entity passed to deleteAlbum play no
        // part in which row is removed.
        return "DELETE FROM `CloudAudioAlbumInfoEntity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudAudioAlbumInfoEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CloudAudioAlbumInfoEntity";
        return _query;
      }
    };
  }

  @Override
  public long insertAlbum(final CloudAudioAlbumInfoEntity albumInfo) {
    // The changes commit only if setTransactionSuccessful runs before endTransaction. If the
    // adapter throws, endTransaction in finally rolls the insert back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite rowid of the inserted or replaced row, not the string id.
      long _result = __insertionAdapterOfCloudAudioAlbumInfoEntity.insertAndReturnId(albumInfo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAlbum(final CloudAudioAlbumInfoEntity albumInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCloudAudioAlbumInfoEntity.handle(albumInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<CloudAudioAlbumInfoEntity> getAlbumsByAccountId(final String accountId) {
    final String _sql = "SELECT * FROM CloudAudioAlbumInfoEntity WHERE accountId = ?";
    // Takes a pooled query with one argument slot. It must be released, as done in finally, to go
    // back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null accountId binds NULL. Since "accountId = NULL" matches no row in SQL, the result is
    // then an empty list.
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once by name before the loop and throw if a column is
      // missing from the result.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
      final int _cursorIndexOfAlbumName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      // The list is presized from the cursor's row count. For zero rows the loop never runs and an
      // empty list is returned.
      final List<CloudAudioAlbumInfoEntity> _result = new ArrayList<CloudAudioAlbumInfoEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CloudAudioAlbumInfoEntity _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        final String _tmpAlbumName;
        _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
        _item = new CloudAudioAlbumInfoEntity(_tmpId,_tmpAccountId,_tmpAlbumName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
