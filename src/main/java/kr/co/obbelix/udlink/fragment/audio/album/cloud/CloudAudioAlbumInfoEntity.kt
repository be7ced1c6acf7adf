package kr.co.obbelix.udlink.fragment.audio.album.cloud;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * All columns are NOT NULL. id is the only key, so a second row with the same id is rejected.
 */
@Entity(tableName = "CloudAudioAlbumInfoEntity")
data class CloudAudioAlbumInfoEntity(

    @NonNull
    @ColumnInfo(name = "id")
    @PrimaryKey
    val id: String,

    @NonNull
    @ColumnInfo(name = "accountId")
    val accountId: String,

    @NonNull
    @ColumnInfo(name = "albumName")
    val albumName: String
)
