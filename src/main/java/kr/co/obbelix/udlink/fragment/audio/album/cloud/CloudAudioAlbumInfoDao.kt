/*
 * Room DAO for album rows. Insert returns the new row id, delete matches on the primary key id,
 * and the query returns all rows with the given accountId, or an empty list.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
interface CloudAudioAlbumInfoDao {

    @Insert
    fun insertAlbum(playedHistoryEntity: CloudAudioAlbumInfoEntity): Long

    @Delete
    fun deleteAlbum(playedHistoryEntity: CloudAudioAlbumInfoEntity)

    @Query("SELECT * FROM CloudAudioAlbumInfoEntity WHERE accountId = :accountId")
    fun getAlbumsByAccountId(accountId: String): List<CloudAudioAlbumInfoEntity>

}
