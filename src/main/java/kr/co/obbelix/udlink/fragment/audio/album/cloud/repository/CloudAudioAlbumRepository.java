/*
 * Base for the album repositories. It holds one process-wide instance, the shared Room database
 * taken from the app context, an optional Handler that receives progress messages, and a syncing
 * flag. Subclasses supply sync, loadAlbums and deleteAlbum, and load simply runs sync.
 * Factory.getInstance creates the instance only while none exists: a Google account with an id
 * gives a Drive repository, otherwise a Dropbox user id gives a Dropbox repository, otherwise the
 * instance stays null.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud.repository;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.dropbox.DbxAuth;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoDatabase;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity;

public abstract class CloudAudioAlbumRepository {
	
	/**
	 * Stays null until Factory or setInstance assigns it. Passing null to setInstance lets the
	 * next getInstance(handler) choose a backend again.
	 */
	private static CloudAudioAlbumRepository instance;
	
	public static final Factory Companion = new Factory((DefaultConstructorMarker) null);
	private Handler handler;
	private final CloudAudioAlbumInfoDatabase database;
	/**
	 * DriveAudioAlbumRepository.sync sets this to skip overlapping runs; the Dropbox sync never
	 * touches it.
	 */
	private boolean syncing;
	
	protected final CloudAudioAlbumInfoDatabase getDatabase() {
		return this.database;
	}
	
	protected final Handler getHandler() {
		return this.handler;
	}
	
	public final boolean isSyncing() {
		return this.syncing;
	}
	
	protected final void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public final void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}
	
	public abstract void deleteAlbum(CloudAudioAlbumInfoEntity cloudAudioAlbumInfoEntity) throws Exception;
	
	public abstract List<CloudAudioAlbumInfoEntity> loadAlbums();
	
	public abstract void sync() throws Exception;

	public final void load() throws Exception {
		sync();
	}
	
	public CloudAudioAlbumRepository() {
		// Needs the HLDS app context to be available already. The check throws if it is null.
		Context context = HLDS.getAppContext();
		Intrinsics.checkNotNullExpressionValue(context, "HLDS.getAppContext()");
		this.database = CloudAudioAlbumInfoDatabase.Companion.getInstance(context);
	}
	
	public static final void setInstance(CloudAudioAlbumRepository repository) {
		instance = repository;
	}
	
	public static final CloudAudioAlbumRepository getInstance(Handler handler) {
		return Companion.getInstance(handler);
	}
	
	/**
	 * Returns null if the factory found neither a Google nor a Dropbox account.
	 */
	public static final CloudAudioAlbumRepository getInstance() {
		return instance;
	}
	
	public  static final  class Factory {
		private  Factory() {
		}
		
		public  Factory(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}
		
		// Uses Google Drive when signed in to Google, otherwise Dropbox if logged in.
		public final CloudAudioAlbumRepository getInstance(Handler handler) {
			// The backend is chosen only on the first successful call. A later sign-in to the
			// other service does not switch the existing instance.
			if (CloudAudioAlbumRepository.getInstance() == null) {
				GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext());
				if (account == null || account.getId() == null) {
					CharSequence userId = DbxAuth.getUserId();
					if (userId != null) {
						String dropBoxLoginUID = DbxAuth.getUserId();
						Intrinsics.checkNotNullExpressionValue(dropBoxLoginUID, "DropBoxLogin.getDropBoxLoginUID()");
						CloudAudioAlbumRepository.setInstance(
								new DropboxAudioAlbumRepository(dropBoxLoginUID));
					}
				} else {
					String id = account.getId();
					Intrinsics.checkNotNull(id);
					Intrinsics.checkNotNullExpressionValue(id, "account.id!!");
					CloudAudioAlbumRepository.setInstance(
							new DriveAudioAlbumRepository(id));
				}
			}
			// A null handler leaves any previously set handler in place. A non-null one replaces
			// it for every later progress message.
			if (handler != null) {
				CloudAudioAlbumRepository repository = CloudAudioAlbumRepository.getInstance();
				if (repository != null) {
					repository.setHandler(handler);
				}
			}
			// May still be null when neither service is signed in, so callers must check.
			return CloudAudioAlbumRepository.getInstance();
		}
	}
}
