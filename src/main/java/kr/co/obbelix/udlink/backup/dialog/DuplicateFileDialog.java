/*
 * Walks the user through duplicate backup items one pair at a time, comparing the new and previous
 * items at the head of two parallel lists. show() renders the head pair's names, sizes and icons
 * or thumbnails. A tap on REPLACE or NOT_COPY calls resolveDuplicate, which pops the pair, drops
 * one of its items from duplicateItems, runs the callback, and then shows the next pair or
 * dismisses. The constructor keeps the caller's list objects, so the caller sees every removal.
 */
package kr.co.obbelix.udlink.backup.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.backup2.FileBackupItem;
import kr.co.obbelix.udlink.dialog.ContainerDialog;
import kr.co.obbelix.udlink.util.Utils;
import kr.co.obbelix.udlink.util.VoidCallback;

public class DuplicateFileDialog extends ContainerDialog {

    ImageView newIcon;
    ImageView prevIcon;
    ImageView newMovieOverride;
    ImageView prevMovieOverride;
    TextView prevName;
    TextView prevInfo;
    TextView newName;
    TextView newInfo;
    LinearLayout replaceLayout;
    LinearLayout notCopyLayout;
    VoidCallback callback = null;
    /**
     * newItems and prevItems are paired by position; prevItems needs at least as many entries as
     * newItems, or remove(0) and get(0) throw IndexOutOfBoundsException.
     */
    ArrayList<BackupItem> newItems;
    ArrayList<BackupItem> prevItems;
    ArrayList<BackupItem> duplicateItems;
    ContainerActivity activity5;

    public DuplicateFileDialog(ContainerActivity activity,
                               ArrayList<BackupItem> newItems,
                               ArrayList<BackupItem> prevItems,
                               ArrayList<BackupItem> duplicateItems,
                               VoidCallback callback) {
        super(activity);
        this.activity5 = activity;
        this.newItems = newItems;
        this.prevItems = prevItems;
        this.duplicateItems = duplicateItems;
        this.callback = callback;
        this.setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_backup_duplicate_file);
    }

    /**
     * Mode 0 drops the previous item from duplicateItems, and any other mode drops the new one.
     */
    private void resolveDuplicate(int mode) {
        BackupItem newItem = newItems.remove(0);
        BackupItem prevItem = prevItems.remove(0);
        if(mode == 0) {
            duplicateItems.remove(prevItem);
        } else {
            duplicateItems.remove(newItem);
        }
        // The callback runs once per resolved pair, before the next pair is shown. With two pairs
        // it runs twice: after the first tap one pair remains and show() is called, and after the
        // second none remain and the dialog dismisses.
        if(callback != null)
            callback.onComplete();
        if(newItems.size() > 0) {
            show();
        } else {
            this.dismiss();
        }
    }

    @Override
    public void show() {
        // super.show() leads to onCreate on the first call, which fills the view fields used
        // below; each later call re-renders them for the new head pair.
        super.show();
        // The overlays are reset on every show so a video overlay from the previous pair does not
        // linger; each comes back only when a thumbnail is found.
        newMovieOverride.setVisibility(View.INVISIBLE);
        prevMovieOverride.setVisibility(View.INVISIBLE);

        // Both lists must be non-empty here, because get(0) throws otherwise.
        BackupItem newItem = newItems.get(0);
        BackupItem prevItem = prevItems.get(0);

        // Items whose isRoot() is false get the directory icon and a one-item BackupItem.summarize
        // text followed by the formatted size.
        if(!newItem.isRoot()) {
            newIcon.setImageResource(R.drawable.ic_item_directory_light);
            ArrayList<BackupItem> temp = new ArrayList<BackupItem>();
            temp.add(newItem);
            newInfo.setText(BackupItem.summarize(temp, false) + " | " + Utils.formatSize((double) newItem.getSize()));
            prevIcon.setImageResource(R.drawable.ic_item_directory_light);
            temp = new ArrayList<BackupItem>();
            temp.add(prevItem);
            prevInfo.setText(BackupItem.summarize(temp, false) + " | " + Utils.formatSize((double) prevItem.getSize()));
        } else {
            newInfo.setText(Utils.formatSize((double) newItem.getSize()));
            prevInfo.setText(Utils.formatSize((double) prevItem.getSize()));
            // The type comes only from the new item's name, and both sides get the same icon: 500
            // selects music, 501 video and 502 image. For any other value the icons stay as they
            // were.
            switch(Utils.getFileType(newItem.getName())) {
                case 500 :
                    newIcon.setImageResource(R.drawable.ic_item_music_light);
                    prevIcon.setImageResource(R.drawable.ic_item_music_light);
                    break;
                case 501 :
                    newIcon.setImageResource(R.drawable.ic_item_video_light);
                    prevIcon.setImageResource(R.drawable.ic_item_video_light);
                    // Only a FileBackupItem has an absolute path, so other items keep the generic
                    // video icon.
                    if(newItem instanceof FileBackupItem) {
                        String path = ((FileBackupItem) newItem).getAbsolutePath();
                        Bitmap bitmap = Utils.createThumbnail(this.activity5, path);
                        if (bitmap != null) {
                            // The overlay is shown only together with a real thumbnail.
                            newMovieOverride.setVisibility(View.VISIBLE);
                            newIcon.setImageBitmap(bitmap);
                        }
                    }
                    if(prevItem instanceof FileBackupItem) {
                        String path = ((FileBackupItem) prevItem).getAbsolutePath();
                        Bitmap bitmap = Utils.createThumbnail(this.activity5, path);
                        if (bitmap != null) {
                            prevMovieOverride.setVisibility(View.VISIBLE);
                            prevIcon.setImageBitmap(bitmap);
                        }
                    }
                    break;
                case 502 :
                    newIcon.setImageResource(R.drawable.ic_item_image_light);
                    prevIcon.setImageResource(R.drawable.ic_item_image_light);
                    if(newItem instanceof FileBackupItem) {
                        String path = ((FileBackupItem) newItem).getAbsolutePath();
                        // Images use loadThumbnail rather than createThumbnail and get no overlay;
                        // a null result leaves the generic image icon.
                        Bitmap bitmap = Utils.loadThumbnail(this.activity5, path, null, null, 96);
                        if (bitmap != null) {
                            newIcon.setImageBitmap(bitmap);
                        }
                    }
                    if(prevItem instanceof FileBackupItem) {
                        String path = ((FileBackupItem) prevItem).getAbsolutePath();
                        Bitmap bitmap = Utils.loadThumbnail(this.activity5, path, null, null, 96);
                        if (bitmap != null) {
                            prevIcon.setImageBitmap(bitmap);
                        }
                    }
                    break;
                default :
                    break;
            }
        }

        newName.setText(newItem.getName());
        prevName.setText(prevItem.getName());
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed, so resolving every pair is the only way to close the dialog.
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        newIcon = (ImageView) findViewById(R.id.icon_duplicateDialog_new_item);
        prevIcon = (ImageView) findViewById(R.id.icon_duplicateDialog_prev_item);
        newMovieOverride = (ImageView) findViewById(R.id.icon_duplicateDialog_new_movie_override);
        prevMovieOverride = (ImageView) findViewById(R.id.icon_duplicateDialog_prev_movie_override);
        newName = (TextView) findViewById(R.id.duplicateDialog_new_name);
        prevName = (TextView) findViewById(R.id.duplicateDialog_prev_name);
        newInfo = (TextView) findViewById(R.id.duplicateDialog_new_info);
        prevInfo = (TextView) findViewById(R.id.duplicateDialog_prev_info);
        replaceLayout = (LinearLayout) findViewById(R.id.layout_duplicateDialog_REPLACE);
        // REPLACE passes mode 0, which takes the previous item out of duplicateItems.
        replaceLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        resolveDuplicate(0);
                    }
                });
        notCopyLayout = (LinearLayout) findViewById(R.id.layout_duplicateDialog_NOT_COPY);
        notCopyLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // NOT_COPY passes mode 1, which takes the new item out of duplicateItems.
                        resolveDuplicate(1);
                    }
                });
    }
}
