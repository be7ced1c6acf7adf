/*
 * Implements the album database on Room's open-helper machinery. createOpenHelper wires a
 * RoomOpenHelper whose delegate creates, drops, opens and validates the single
 * CloudAudioAlbumInfoEntity table, then builds the helper through the configured factory.
 * clearAllTables empties that table, and createInvalidationTracker registers the same table for
 * change tracking. getAlbumDao creates one DAO per database object and caches it.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class CloudAudioAlbumInfoDatabase_Impl extends CloudAudioAlbumInfoDatabase {
    /**
     * Volatile, so a DAO published by one thread inside the lock is seen fully built by the
     * unlocked fast path in getAlbumDao.
     */
    private volatile CloudAudioAlbumInfoDao _albumDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate is created with schema version 1.
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Matches the entity: three non-null TEXT columns with id as the primary key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `CloudAudioAlbumInfoEntity` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `albumName` TEXT NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity hash in Room's master table, the same string passed
                // to RoomOpenHelper below, so Room can tell on open whether the stored schema
                // matches.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0942c3de976daca329adbb54cab7d716')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // After dropping the table, each registered callback is told of the destructive
                // migration.
                _db.execSQL("DROP TABLE IF EXISTS `CloudAudioAlbumInfoEntity`");
                if (CloudAudioAlbumInfoDatabase_Impl.this.mCallbacks != null) {
                    int _size = CloudAudioAlbumInfoDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        CloudAudioAlbumInfoDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (CloudAudioAlbumInfoDatabase_Impl.this.mCallbacks != null) {
                    int _size = CloudAudioAlbumInfoDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        CloudAudioAlbumInfoDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database reference and invalidation tracker are set up before the callbacks
                // run, so callbacks can already query through the database.
                CloudAudioAlbumInfoDatabase_Impl.this.mDatabase = _db;
                CloudAudioAlbumInfoDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (CloudAudioAlbumInfoDatabase_Impl.this.mCallbacks != null) {
                    int _size = CloudAudioAlbumInfoDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        CloudAudioAlbumInfoDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Runs before any migration step.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Describes the expected table: 3 non-null TEXT columns, id at primary-key
                // position 1 and the others at 0, with no foreign keys or indices.
                HashMap<String, TableInfo.Column> _columnsCloudAudioAlbumInfoEntity = new HashMap(3);
                _columnsCloudAudioAlbumInfoEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsCloudAudioAlbumInfoEntity.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 0, null, 1));
                _columnsCloudAudioAlbumInfoEntity.put("albumName", new TableInfo.Column("albumName", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysCloudAudioAlbumInfoEntity = new HashSet(0);
                HashSet<TableInfo.Index> _indicesCloudAudioAlbumInfoEntity = new HashSet(0);
                TableInfo _infoCloudAudioAlbumInfoEntity = new TableInfo("CloudAudioAlbumInfoEntity", _columnsCloudAudioAlbumInfoEntity, _foreignKeysCloudAudioAlbumInfoEntity, _indicesCloudAudioAlbumInfoEntity);
                TableInfo _existingCloudAudioAlbumInfoEntity = TableInfo.read(_db, "CloudAudioAlbumInfoEntity");
                // If the table read from disk differs, validation fails with both descriptions in
                // the message.
                if (_infoCloudAudioAlbumInfoEntity.equals(_existingCloudAudioAlbumInfoEntity)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "CloudAudioAlbumInfoEntity(kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity).\n Expected:\n" + _infoCloudAudioAlbumInfoEntity + "\n Found:\n" + _existingCloudAudioAlbumInfoEntity);
            }
        }, "0942c3de976daca329adbb54cab7d716", "c9b43e9b1d8d8dd8825a5e83e9a26ae9");
        // The helper opens the file named in the configuration, with the RoomOpenHelper above as
        // its callback.
        SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        _sqliteConfigBuilder.name(config.name);
        _sqliteConfigBuilder.callback(_openCallback);
        return config.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
    }

    @Override
    public void clearAllTables() {
        // Empties the table in one transaction, then checkpoints and compacts the file.
        super.assertNotMainThread();
        // Must not run on the main thread, as asserted just above.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `CloudAudioAlbumInfoEntity`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The WAL checkpoint runs even if the delete failed, because it sits in finally.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so when this call is nested in an outer
            // transaction, the compaction is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow or view tables, so the tracker watches only the album table.
        HashMap<String, String> _shadowTablesMap = new HashMap(0);
        HashMap<String, Set<String>> _viewTables = new HashMap(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CloudAudioAlbumInfoEntity");
    }

    @Override
    public CloudAudioAlbumInfoDao getAlbumDao() {
        // Fast path without locking once the DAO exists.
        if (this._albumDao != null) {
            return this._albumDao;
        }
        // The second check under the lock ensures only one CloudAudioAlbumInfoDaoImpl is ever
        // stored.
        synchronized(this) {
            if(this._albumDao == null) {
                this._albumDao = new CloudAudioAlbumInfoDaoImpl(this);
            }

            return this._albumDao;
        }
    }
}
