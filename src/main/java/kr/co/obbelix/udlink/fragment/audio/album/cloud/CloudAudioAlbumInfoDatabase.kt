/*
 * Room database holding album rows, reached through albumDao. getInstance hands out one
 * process-wide instance, built on first use from the application context, not the context passed
 * in.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

abstract class CloudAudioAlbumInfoDatabase : RoomDatabase() {

    companion object {

        private val LOCK = Any()

        @Volatile
        private var INSTANCE: CloudAudioAlbumInfoDatabase? = null

        fun getInstance(context: Context): CloudAudioAlbumInfoDatabase {
            // The volatile read skips the lock once built. The second check inside the lock stops
            // two racing threads from each building a database.
            return INSTANCE ?: synchronized(LOCK) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): CloudAudioAlbumInfoDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                CloudAudioAlbumInfoDatabase::class.java, "CloudAudioAlbumInfoDatabase.db"
            ).build()
        }

    }

    abstract val albumDao : CloudAudioAlbumInfoDao


}
