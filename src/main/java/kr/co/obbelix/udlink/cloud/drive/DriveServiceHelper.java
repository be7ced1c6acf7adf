/*
 * Wraps a Drive client to find or create folders under a "UDLink" root folder, list, upload,
 * download, copy, trash and share files, and read the storage quota. Listings go through
 * listAllPages, so callers see every page at once. Async work goes through listFolderAsync on the
 * instance's executor. scanFolder and loadChildren recurse through it and count outstanding
 * requests in pending, calling onComplete once the count falls back to zero. Helpers come from
 * getInstance, which builds the client only when the static cache is empty.
 */
package kr.co.obbelix.udlink.cloud.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.HttpHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.backup.drive.item.DirInfo;
import kr.co.obbelix.udlink.backup.drive.item.DriveBackupItem;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.GoogleDriveAudioAlbumInfo;
import kr.co.obbelix.udlink.util.Utils;
import kr.co.obbelix.udlink.util.VoidCallback;

/**
 * pending, totalSize, folderCount and fileCount are instance state shared by scanFolderTree and
 * loadChildren. scanFolderTree resets all of them before a scan.
 */
public class DriveServiceHelper {

	/**
	 * Each helper gets its own single-thread executor, so one helper's listFolderAsync calls run
	 * one after another. Listeners added without an executor run on the main thread, so pending is
	 * changed there.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Null when buildService found no signed-in account with the full Drive scope and nothing was
	 * cached; only getAbout checks for this.
	 */
	private final Drive drive;
	/**
	 * Shared by all instances. trashFile, copyFile and createFolder use this
	 * instead of the instance's drive.
	 */
	private static Drive cachedDrive = null;
	/**
	 * Requests issued by scanFolder or loadChildren that have not yet succeeded or failed.
	 */
	int pending = 0;
	long totalSize = 0;
	int folderCount = 0;
	int fileCount = 0;

	public DriveServiceHelper(Drive drive) {
		this.drive = drive;
	}

	/**
	 * Returns the first non-trashed child of parent (or of "root") whose name equals name,
	 * whatever its mime type, so a plain file of that name is returned too. If none matches, it
	 * creates a folder, and the returned File then carries only its id.
	 */
	public File findOrCreateFolder(File parent, String name) throws IOException {
		String s = parent == null ? "root" : parent.getId();

		FileList fileList = listAllPages(drive.files().list().setFields(
				"kind,nextPageToken,files(parents,"
						+ 
						"mimeType,id,kind,name,thumbnailLink,trashed,size,modifiedTime,webContentLink)").setQ("trashed = false and '" + s + "' IN parents"));

		for (File file : fileList.getFiles()) {
			if (file.getName().equals(name)) {
				return file;
			}
		}
		File file = new File().setMimeType("application/vnd.google-apps.folder").setName(name);

		// A folder made under a parent records the parent's name in the UDLINK_PARENT_DIR_NAME app
		// property.
		if (parent != null) {
			HashMap<String, String> apps = new HashMap<>();
			apps.put("UDLINK_PARENT_DIR_NAME", parent.getName());
			file.setAppProperties(apps);
			file.setParents(Collections.singletonList(parent.getId()));
		}
		return drive.files().create(file).setFields("id").execute();
	}

	/**
	 * Runs the list request and follows nextPageToken, so every page's files end up in the one
	 * returned list.
	 */
	private static FileList listAllPages(Drive.Files.List request) throws IOException {
		// The same request object is re-executed with each page token, and each page's files are
		// appended to the first result. For example, pages of 100, 100 and 40 files give one
		// FileList of 240.
		FileList result = request.execute();
		String token = result.getNextPageToken();
		while (token != null) {
			FileList page = request.setPageToken(token).execute();
			result.getFiles().addAll(page.getFiles());
			token = page.getNextPageToken();
		}
		return result;
	}

	/**
	 * Returns the request without executing it, or null if building it threw IOException.
	 */
	public Drive.Files.Get getFileRequest(File file) {
		Drive.Files.Get request = null;
		try {
			request = drive.files().get(file.getId());

		} catch (IOException e) {
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * Resolves UDLink/UDLink_Music/filename, creating any level that is missing. The last level is
	 * also created as a folder when absent.
	 */
	public File findMusicFile(String filename) throws IOException {
		return findOrCreateFolder(findOrCreateFolder(findOrCreateFolder(null, "UDLink"), "UDLink_Music"), filename);
	}

	public File getDocumentsFolder() throws IOException {

		return findOrCreateFolder(findOrCreateFolder(null, "UDLink"), "UDLink_Documents");
	}

	/**
	 * Moves the file to trash by setting its trashed flag rather than deleting it. Does nothing
	 * when there is no cached client.
	 */
	public void trashFile(File file) throws IOException {
		if (cachedDrive != null) {
			File fileMetadata = new File();
			fileMetadata.setTrashed(true);
			cachedDrive.files().update(file.getId(), fileMetadata).execute();
		}
	}

	public File getPhotoFolder() throws IOException {

		return findOrCreateFolder(findOrCreateFolder(null, "UDLink"), "UDLink_Photo");
	}

	/**
	 * A null folder lists the root. Results are ordered by the "folder" key, then by name.
	 */
	public FileList listFolder(com.google.api.services.drive.model.File folder) throws IOException {

		String s = folder == null ? "root" : folder.getId();

		return listAllPages(drive.files().list().setFields("kind,nextPageToken,files(parents, mimeType,id,kind,name,thumbnailLink,trashed,size,modifiedTime)")
				.setQ("trashed = false and '" + s + "' IN parents")
				.setOrderBy("folder, name"));
	}

	/**
	 * Runs on the executor; an IOException from the listing makes the task fail, which reaches the
	 * failure listeners.
	 */
	public Task<FileList> listFolderAsync(String parentId) {

		return Tasks.call(executor, () -> {
			//sub thread
			return listAllPages(drive.files().list().setFields("kind,nextPageToken,files(parents, mimeType,id,kind,name,thumbnailLink,trashed,size,modifiedTime)")
					.setQ("trashed = false and '" + parentId + "' IN parents")
					.setOrderBy("folder, name"));
		}
		);
	}

	public File getVideoFolder() throws IOException {

		return findOrCreateFolder(findOrCreateFolder(null, "UDLink"), "UDLink_Video");
	}

	public static boolean isFolder(File file) {
		String kind = file.getMimeType();
		return "application/vnd.google-apps.folder".equals(kind);
	}

	/**
	 * When no account is signed in or the full Drive scope is not granted, the cached client is
	 * returned unchanged, possibly null. Otherwise a new client is built for that account and
	 * replaces the cache.
	 */
	public static Drive buildService() {

		Context context = HLDS.getAppContext();
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		
		if (account == null) {
			return cachedDrive;
		}

		if (!account.getGrantedScopes().contains(new Scope("https://www.googleapis.com/auth/drive"))) {
			return cachedDrive;
		}

		com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(context,
				Collections.singleton("https://www.googleapis.com/auth/drive"));
		credential.setSelectedAccount(account.getAccount());

		// The setting GoogleDriveUrl is taken only when it points at this machine, so the token goes nowhere else.
		String rootUrl = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("GoogleDriveUrl", Drive.DEFAULT_ROOT_URL);
		// HttpUrl.parse returns null for an unparseable value, which also falls back to the
		// default root.
		okhttp3.HttpUrl root = okhttp3.HttpUrl.parse(rootUrl);
		if (root == null || !(root.host().equals("127.0.0.1") || root.host().equals("localhost"))) rootUrl = Drive.DEFAULT_ROOT_URL;
		cachedDrive = new Drive.Builder(
				new com.google.api.client.http.javanet.NetHttpTransport(),
				new com.google.api.client.json.gson.GsonFactory()
				, credential).setApplicationName("UD Link Cloud")
				.setRootUrl(rootUrl).build();
		return cachedDrive;
	}

	/**
	 * Clears the cache so the next getInstance builds a fresh client.
	 */
	public static void reset() {
		cachedDrive = null;
	}

	/**
	 * Each call returns a new helper around the shared client, so counters and the executor are
	 * never shared between helpers.
	 */
	public static DriveServiceHelper getInstance() {
		if (cachedDrive == null) {
			cachedDrive = buildService();
		}
		return new DriveServiceHelper(cachedDrive);
	}

	public static DriveServiceHelper newInstance() {
		return getInstance();
	}

	/**
	 * Null when the helper has no client. Otherwise only the storageQuota field is requested.
	 */
	public About getAbout() throws IOException {
		if (drive == null) {
			return null;
		}
		return drive.about().get().setFields("storageQuota").execute();
	}

	/**
	 * Calls getAbout twice, so two requests are made. For example, a limit of 15000 and a usage of
	 * 4000 give 11000. Any exception is passed to HLDS.onError, and 0 is returned then, when there
	 * is no client or when the quota is absent.
	 */
	public long getFreeSpace() {
		try {
			if (getAbout() != null) {
				About.StorageQuota storageQuota = getAbout().getStorageQuota();
				if (storageQuota != null) {
					long limit = storageQuota.getLimit();
					long usage = storageQuota.getUsage();
					return limit - usage;
				}
			}
		} catch (Exception e) {
			HLDS.onError(e);
		}
		return 0;
	}

	/**
	 * Files shared with the account, ordered by sharedWithMeTime, with sharingUser and
	 * appProperties included.
	 */
	public FileList listSharedWithMe() throws IOException {
		return listAllPages(drive.files().list().setFields(
				"kind,nextPageToken,files(parents, mimeType,id,kind,name,thumbnailLink,trashed,size,modifiedTime,sharingUser,sharedWithMeTime,appProperties)")
				.setQ("sharedWithMe")
				.setOrderBy("sharedWithMeTime"));
	}

	/**
	 * Each subfolder of UDLink_Music gets a ".thumbnail" subfolder, created if missing. An album
	 * is added for each thumbnail there named after the folder plus ".png", so folder "Jazz" needs
	 * "Jazz/.thumbnail/Jazz.png". Folders without it yield no album.
	 */
	public ArrayList<GoogleDriveAudioAlbumInfo> listAlbums() throws IOException {
		ArrayList<GoogleDriveAudioAlbumInfo> albums = new ArrayList<>();
		Context context = HLDS.getAppContext();

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		// Empty list when there is no account or account.getId() is null.
		if (account == null || account.getId() == null) {
			return albums;
		}

		File parent = findOrCreateFolder(findOrCreateFolder(null, "UDLink"), "UDLink_Music");

		FileList musicFileList = listFolder(parent);
		for (File item : musicFileList.getFiles()) {
			if (isFolder(item)) {
				File thumbFolder = findOrCreateFolder(item, ".thumbnail");
				FileList thumbnailList = listFolder(thumbFolder);
				for (File thumb : thumbnailList.getFiles()) {
					if (thumb.getName().equals(item.getName() + ".png")) {
						GoogleDriveAudioAlbumInfo album = new GoogleDriveAudioAlbumInfo(item.getId(), account.getId(), item.getName(), thumb);
						albums.add(album);
					}
				}
			}
		}
		return albums;
	}

	/**
	 * Copies src into dest under the same name and does nothing when there is no cached client.
	 */
	public void copyFile(File src, File dest) throws IOException {
		if (cachedDrive != null) {
			File fileMetadata = new File();
			fileMetadata.setName(src.getName());
			fileMetadata.setParents(Collections.singletonList(dest.getId()));
			cachedDrive.files().copy(src.getId(), fileMetadata)
					.setFields("id,name,modifiedTime").execute();
		}
	}

	public File getFileById(String fileId) throws IOException {
		return drive.files().get(fileId).execute();
	}

	/**
	 * Streams the file's content.
	 */
	public InputStream downloadFile(File file) throws IOException {
		return drive.files().get(file.getId()).executeMediaAsInputStream();
	}

	/**
	 * The mime type comes from the remote file name. The upload uses the given size, and the
	 * created file is logged.
	 */
	public void uploadFile(com.google.api.services.drive.model.File folder, InputStream content, String remoteFilename, long fileSize) throws IOException {
		String mimeType = Utils.getMimeType(remoteFilename);
		DriveInputStreamContent mediaContent = new DriveInputStreamContent(mimeType, content, fileSize);

		File fileMetadata = new File().setName(remoteFilename).setParents(Collections.singletonList(folder.getId()));

		File file = drive.files().create(fileMetadata, mediaContent).setFields("id, parents").execute();

		if (file != null) {
			HLDS.logDebug("DriveServiceHelper", "uploaded : " + file.getId() + " " + file.getName());
		}
	}

	/**
	 * Returns false without reading content when a non-trashed child already has that exact name.
	 * Otherwise it uploads and returns true.
	 */
	public boolean uploadIfAbsent(com.google.api.services.drive.model.File folder, InputStream content, String remoteFilename, long fileSize) throws IOException {
		FileList fileList = listAllPages(drive.files().list().setFields("kind,nextPageToken,files(parents, mimeType,id,kind,name,thumbnailLink,trashed,size,modifiedTime)").setQ(
				"trashed = false and '" + folder.getId() + "' IN parents").setOrderBy("folder, name"));

		List<com.google.api.services.drive.model.File> files = fileList.getFiles();
		for (File file : files) {
			if (file.getName().equals(remoteFilename)) {
				return false;
			}
		}
		uploadFile(folder, content, remoteFilename, fileSize);
		return true;
	}

	/**
	 * Resets the shared counters first, so it must not overlap another scan or loadChildren on the
	 * same helper.
	 */
	public void scanFolderTree(File file, DirInfo dirInfo, VoidCallback onComplete) {
		pending = 0;
		totalSize = 0;
		folderCount = 0;
		fileCount = 0;
		scanFolder(file, dirInfo, onComplete);
	}

	/**
	 * pending is raised before the request. Children found in onSuccess are counted before the
	 * parent's decrement, so the count cannot reach zero early. With two subfolders pending goes 1
	 * to 3, then to 2 after the decrement, and onComplete fires when both children finish.
	 */
	private void scanFolder(File parent, DirInfo dirInfo, VoidCallback onComplete) {
		pending++;
		listFolderAsync(parent == null ? "root" : parent.getId()).addOnSuccessListener(new OnSuccessListener<FileList>() {
			@Override
			public void onSuccess(final FileList result) {
				// Counts every listed entry, subfolders included, so itemCount includes folders.
				fileCount += result.getFiles().size();
				{
					for (File file : result.getFiles()) {
						if (isFolder(file)) {
							folderCount++;
							scanFolder(file, dirInfo, onComplete);
						} else {
							// Entries with no size add 0.
							totalSize += file.getSize() == null ? 0 : file.getSize();
						}
					}
				}
				pending--;
				if (pending == 0) {
					dirInfo.setDirSize(totalSize);
					dirInfo.setItemCount(fileCount);
					dirInfo.setDirCount(folderCount);
					onComplete.onComplete();
				}
			}
		}).addOnFailureListener(e -> {
			// A failed listing still decrements pending, so onComplete fires with partial totals.
			HLDS.onError(e);
			pending--;
			if (pending == 0) {
				dirInfo.setDirSize(totalSize);
				dirInfo.setItemCount(fileCount);
				dirInfo.setDirCount(folderCount);
				onComplete.onComplete();
			}
		});
	}

	public void shareWithUser(String parentDirName, File file, String email, VoidCallback onSuccess, VoidCallback onError) throws IOException {
		// Adds the parent name to the file's existing app properties and writes back only that
		// field. An IOException here stops the method before any permission is sent.
		Map<String, String> apps = file.getAppProperties();
		if (apps == null) {
			apps = new HashMap<>();
		}
		apps.put("UDLINK_PARENT_DIR_NAME", parentDirName);
		File file2 = new File();
		file2.setAppProperties(apps);

		File newfile = drive.files().update(file.getId(), file2).setFields("id, appProperties").execute();

		HLDS.logDebug("DriveServiceHelper", "update appProperties : " + newfile.toPrettyString());

		com.google.api.client.googleapis.batch.json.JsonBatchCallback<Permission> callback = new com.google.api.client.googleapis.batch.json.JsonBatchCallback<Permission>() {
			// Both callbacks run during batch.execute on the calling thread. A null callback is
			// skipped.
			@Override
			public void onFailure(GoogleJsonError gje, HttpHeaders headers) {
				System.err.println(gje.getMessage());
				if (onError != null) {
					onError.onComplete();
				}
			}

			@Override
			public void onSuccess(Permission permission, HttpHeaders stringObjectHashMap) {
				System.out.println("Permission ID: " + permission.getId());
				if (onSuccess != null) {
					onSuccess.onComplete();
				}
			}
		};

		com.google.api.client.googleapis.batch.BatchRequest batch = drive.batch();
		Permission userPermission = new Permission().setType("user").setRole("reader").setEmailAddress(email);
		// The reader permission for email is sent in a batch on drive. The callbacks run
		// onError or onSuccess per result.
		drive.permissions().create(file.getId(), userPermission).setFields("id").queue(batch, callback);

		batch.execute();
	}

	/**
	 * Returns null when there is no cached client. parentDirName must not be null; an empty one
	 * adds no app property. The returned File carries only its id.
	 */
	public File createFolder(String parentDirName, String folderName, File parent) throws IOException {
		HashMap<String, String> apps;
		if (cachedDrive != null) {
			File fileMetadata = new File();
			fileMetadata.setName(folderName);
			fileMetadata.setMimeType("application/vnd.google-apps.folder");

			apps = new HashMap<>();
			if (!parentDirName.isEmpty()) {
				apps.put("UDLINK_PARENT_DIR_NAME", parentDirName);
				fileMetadata.setAppProperties(apps);
			}
			if (parent != null) {
				fileMetadata.setParents(Collections.singletonList(parent.getId()));
			}
			return cachedDrive.files().create(fileMetadata).setFields("id").execute();
		} else {
			return null;
		}
	}

	public void loadChildren(DriveBackupItem parent, VoidCallback onComplete) {
		pending++;
		// Starts at 1 for this folder and grows per immediate subfolder, so three subfolders give
		// setChildren(4, children).
		final int[] dirCount = { 1 };
		listFolderAsync(parent.getFile() == null ? "root" : parent.getFile().getId()).addOnSuccessListener(new OnSuccessListener<FileList>() {
			@Override
			public void onSuccess(final FileList result) {
				ArrayList<BackupItem> children = new ArrayList<>();
				for (File file : result.getFiles()) {
					DriveBackupItem child = new DriveBackupItem(file);
					children.add(child);
					if (isFolder(file)) {
						dirCount[0]++;
						// Recursive calls share pending, which this method never resets, and
						// onComplete runs once the whole tree has answered.
						loadChildren(child, onComplete);
					}
				}
				parent.setChildren(dirCount[0], children);

				pending--;

				if (pending == 0) {
					onComplete.onComplete();
				}
			}
		}).addOnFailureListener(e -> {
			// On failure the parent's children are never set, but the count still drops so
			// onComplete can run.
			HLDS.onError(e);
			pending--;
			if (pending == 0) {
				onComplete.onComplete();
			}
		});
	}
}
