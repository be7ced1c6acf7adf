/*
 * Binds a list of BackupItem to rows that show a name, a size line, an icon and a checkbox that is
 * visible only for selected items. Non-root items always get a directory icon and a summary plus
 * their size. Root items pick an icon from the type code that Utils.getFileType returns for the
 * display name, and for two codes Glide loads a thumbnail from a local path or a drive thumbnail
 * link. The highlighted flag, fixed at construction, colors every row background the same way. The
 * adapter keeps the caller's list by reference.
 */
package kr.co.obbelix.udlink.backup3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.backup2.FileBackupItem;
import kr.co.obbelix.udlink.backup.drive.item.DriveBackupItem;
import kr.co.obbelix.udlink.util.Utils;

public class BackupItemAdapter extends BaseAdapter {
    public ArrayList<BackupItem> items;
    /**
     * Applies to all rows at once, not to individual items.
     */
    boolean highlighted = false;

    public BackupItemAdapter(ArrayList<BackupItem> backupItems) {
        items = backupItems;
    }

    public BackupItemAdapter(ArrayList<BackupItem> backupItems, final boolean highlight) {
        items = backupItems;
        highlighted = highlight;
    }

    /**
     * Empties the list that was passed in, so the caller's list is cleared too.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<BackupItem> backupItems){
        items = backupItems;
        notifyDataSetChanged();
    }

    public int getCount() {return items.size();}
    public Object getItem(int i) {return items.get(i);}
    public long getItemId(int i) {return i;}

    public View getView(int i, View convertView, ViewGroup parent) {
        View rowView = null;
        BackupItem item;
        TextView tv;
        CheckBox check = null;
        rowView = convertView;
        // Rows are recycled, so every view below must be reset for the current item, or state from
        // an earlier item would remain.
        if (rowView == null){
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.item_row_databackup_list,null);
        }
        item = items.get(i);
        TextView tvFileSize = null;
        TextView tvBackupItemName = null;

        tvBackupItemName = (TextView) rowView.findViewById(R.id.tvItemName);
        tvFileSize = (TextView) rowView.findViewById(R.id.tvItemInfo);
        check = (CheckBox) rowView.findViewById(R.id.checkbox_backup);
        check.setVisibility(Utils.toVisibility(item.isSelected()));

        // 선택시 아이템 배경 색상을 추가
        final int colorId = highlighted ? R.color.item_explorer_list_selected_bg : android.R.color.white;
        rowView.findViewById(R.id.itemBackupItemBg).setBackgroundResource(colorId);

        ImageView ivItem = (ImageView)rowView.findViewById(R.id.ivItemImage);
        final ImageView iMov = (ImageView)rowView.findViewById(R.id.ivItemMovieOverride);
        // Hidden by default and shown again only for type code 501. The reset clears the overlay
        // left by a recycled row.
        iMov.setVisibility(android.view.View.INVISIBLE);

        int id = Utils.getFileType(item.getDisplayName());

        // Glide.clear cancels any pending load on a recycled row that would otherwise overwrite
        // the fixed icon.
        if (!item.isRoot())
        {
            Glide.with(ivItem).clear(ivItem);
            ivItem.setImageResource(R.drawable.ic_item_directory_light);

            // Wraps the single item so that summarize can run over it. The row then reads
            // "<summary> | <formatted size>".
            ArrayList<BackupItem> subItems = new ArrayList<>();
            subItems.add(item);

            Utils.formatSize((double)item.getSize());

            tvFileSize.setText(BackupItem.summarize(subItems, false) + " | " + Utils.formatSize((double)item.getSize()));
        }
        else
        {
            switch(id)
            {
                case 500:
                    Glide.with(ivItem).clear(ivItem);
                    ivItem.setImageResource(R.drawable.ic_60_music);
                    break;
                case 501:
                {
                    iMov.setVisibility(android.view.View.VISIBLE);
                    // The load is skipped when the name text still shown from the previous bind
                    // equals this item's name, so rebinding the same row does not reload the
                    // image. Only file and drive items have a source to load from.
                    if (!tvBackupItemName.getText().toString().equals(item.getName())
                            && (item instanceof FileBackupItem || item instanceof DriveBackupItem)) {
                        // File items load from their absolute path, and drive items load from
                        // their thumbnail link.
                        String path = (item instanceof FileBackupItem)?
                                ((FileBackupItem)item).getAbsolutePath():
                                ((DriveBackupItem)item).getFile().getThumbnailLink();
                        ((RequestBuilder) ((RequestBuilder) Glide.with(ivItem).load(path).centerCrop()).placeholder(R.drawable.ic_60_video)).into(ivItem);
                    }
                }
                    break;
                case 502:
                {
                    if (!tvBackupItemName.getText().toString().equals(item.getName())
                            && (item instanceof FileBackupItem || item instanceof DriveBackupItem)) {
                        String path = (item instanceof FileBackupItem)?
                                ((FileBackupItem)item).getAbsolutePath():
                                ((DriveBackupItem)item).getFile().getThumbnailLink();
                        ((RequestBuilder) ((RequestBuilder) Glide.with(ivItem).load(path).centerCrop()).placeholder(R.drawable.ic_60_img)).into(ivItem);
                    }
                }
                    break;
                case 503:
                case 504:
                    Glide.with(ivItem).clear(ivItem);
                    ivItem.setImageResource(R.drawable.ic_item_document_light);
                    break;
                // Other media types show the layout's document icon.
                default:
                    Glide.with(ivItem).clear(ivItem);
                    ivItem.setImageResource(R.drawable.ic_item_document_light);
                    break;
            }
            // Root rows show the formatted size alone, without a summary.
            tvFileSize.setText(Utils.formatSize((double)item.getSize()));
        }
        // The name must be set last, because the thumbnail checks above compare against the text
        // left by the previous bind.
        tvBackupItemName.setText(item.getName());

        return rowView;
    }
}
