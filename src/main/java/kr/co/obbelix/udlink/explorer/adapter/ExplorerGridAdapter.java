/*
 * Renders one cell of the explorer's grid view for a position in the inherited FileListAdapter
 * data. Position 0 outside selection mode becomes a "go to parent directory" cell with no
 * checkbox. Every other position shows its name, then either a folder icon for selectable items or
 * a type icon with a thumbnail from loadThumbnail. The checked state from isItemChecked picks the
 * normal or selected drawables. The checkbox writes changes back through setItemChecked.
 */
package kr.co.obbelix.udlink.explorer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.util.Utils;

public final class ExplorerGridAdapter extends FileListAdapter {
    static {
        new Companion();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * These three helpers map the checked flag to the unselected or selected drawable for the
     * folder background, the folder icon and the file background.
     */
    private final int getItemBackgroundRes(boolean checked) {
        return !checked ? R.drawable.selector_explorer_directory_gridview_item : R.drawable.selector_explorer_directory_gridview_item_selected;
    }

    private final int getFolderIconRes(boolean checked) {
        return !checked ? R.drawable.selector_explorer_icon_directory_gridview_item : R.drawable.ic_104_folder_selected;
    }

    private final int getFileBackgroundRes(boolean checked) {
        return !checked ? R.drawable.selector_explorer_file_gridview_item : R.drawable.selector_explorer_file_gridview_item_selected;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated with a null parent, so the grid's layout params are not applied here. The
            // view passed back in on later calls is rebound instead of inflated again.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explorer_grid, null);
        }
        View root = view.findViewById(R.id.layoutExplorerGridRoot);
        ImageView imageView = (ImageView) view.findViewById(R.id.ivItemImage);
        TextView textView = (TextView) view.findViewById(R.id.tvItemName);
        // 8 is View.GONE, so the movie overlay stays hidden on every grid cell, recycled ones
        // included.
        view.findViewById(R.id.ivItemMovieOverride).setVisibility(8);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_copy);
        Context context = parent.getContext();
        // The default selector is set first because a recycled cell may still carry the white
        // color set for a folder below.
        textView.setTextColor(context.getResources().getColorStateList(R.color.selector_explorer_light));
        boolean isItemChecked = isItemChecked(position);
        // Only position 0 outside selection mode is the parent entry. In selection mode, position
        // 0 renders as a normal item.
        if (position != 0 || getSelectionMode()) {
            String name = getItemName(position);
            textView.setText(name);
            if (isItemSelectable(position)) {
                textView.setTextColor(HLDS.getColorById(R.color.white));
                root.setBackgroundResource(getItemBackgroundRes(isItemChecked));
                Glide.with(imageView).load(Integer.valueOf(getFolderIconRes(isItemChecked))).into(imageView);
            } else {
                int fileType = Utils.getFileType(name);
                // In this nested ternary, type 500 picks the music selector, 501 the video icon,
                // 502 the image icon, and any other value the text icon. For example, 501 gives
                // ic_104_video.
                int iconRes = fileType != 500 ? fileType != 501 ? fileType != 502 ? R.drawable.ic_104_txt : R.drawable.ic_104_img : R.drawable.ic_104_video : R.drawable.selector_explorer_music;
                View itemIcon = view.findViewById(R.id.layoutExplorerItemIcon);
                ((FrameLayout) itemIcon).setClipToOutline(true);
                root.setBackgroundResource(getFileBackgroundRes(isItemChecked));
                loadThumbnail(position, fileType, iconRes, imageView);
            }
            // A recycled view still holds the listener of its previous position
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isItemChecked(position));
            // The checkbox is visible only while the item is checked, so rebinding an unchecked
            // item hides it again.
            checkBox.setVisibility(Utils.toVisibility(checkBox.isChecked()));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The final position is captured, so each bind installs a listener tied to
                    // this cell's current position.
                    ExplorerGridAdapter.this.setItemChecked(position, isChecked);
                }
            });
        } else {
            // Clearing the background and any pending Glide load keeps a recycled cell from
            // showing a previous item's frame or image.
            root.setBackground(null);
            checkBox.setVisibility(8);
            Glide.with(imageView).clear(imageView);
            imageView.setImageResource(R.drawable.selector_explorer_parent_directory);
            textView.setText(R.string.goto_parent_directory);
        }
        return view;
    }
}
