/*
 * Renders one row of the explorer's list view, with the same parent-entry and checkbox handling as
 * the grid cell. Folders show a fixed folder icon and hide the info line. Files show their size
 * from getItemSize and an icon chosen by file type, and loadThumbnail fills the image. After
 * either branch, the row background is tinted from the checked state.
 */
package kr.co.obbelix.udlink.explorer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.util.Utils;

public final class ExplorerListAdapter extends FileListAdapter {
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explorer_list, null);
        }
        View background = view.findViewById(R.id.itemExplorerListBg);
        TextView textView = (TextView) view.findViewById(R.id.tvItemName);
        ImageView imageView = (ImageView) view.findViewById(R.id.ivItemImage);
        TextView infoView = (TextView) view.findViewById(R.id.tvItemInfo);
        ImageView movieOverride = (ImageView) view.findViewById(R.id.ivItemMovieOverride);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_copy);
        // 4 is View.INVISIBLE and 8 is View.GONE. Both are reset on every bind, and only the
        // checkbox is shown again below, and only for rows that are not the parent entry.
        movieOverride.setVisibility(4);
        checkBox.setVisibility(8);
        // Row 0 gets the selector text color only when getSkipFirst() is true. Every other row,
        // and row 0 without that flag, gets the plain light text color.
        textView.setTextColor(HLDS.getColorById((position != 0 || !getSkipFirst()) ? R.color.textcolor_light : R.color.textcolor_selector_light));
        if (position != 0 || getSelectionMode()) {
            String name = getItemName(position);
            textView.setText(name);
            boolean isItemSelectable = isItemSelectable(position);
            if (isItemSelectable) {
                infoView.setVisibility(8);
                Glide.with(imageView).load(Integer.valueOf(R.drawable.ic_60_folder)).into(imageView);
            } else {
                // 0 is View.VISIBLE. This is needed because a recycled row may come from a folder
                // row that hid the info line.
                infoView.setVisibility(0);
                infoView.setText(getItemSize(position));
                int iconRes;
                int fileType = Utils.getFileType(name);
                // This uses the same type mapping as the grid: 500 music, 501 video, 502 image,
                // and any other value the text icon.
                if (fileType == 500) {
                    iconRes = R.drawable.ic_60_music;
                } else if (fileType == 501) {
                    iconRes = R.drawable.ic_60_video;
                } else if (fileType != 502) {
                    iconRes = R.drawable.ic_64_text;
                } else {
                    iconRes = R.drawable.ic_60_img;
                }
                loadThumbnail(position, fileType, iconRes, imageView);
            }
            // A recycled view still holds the listener of its previous position
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isItemChecked(position));
            // The checkbox is shown only when the row is checked.
            checkBox.setVisibility(Utils.toVisibility(checkBox.isChecked()));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    ExplorerListAdapter.this.setItemChecked(position, isChecked);
                }
            });
        } else {
            // The parent row hides the info line and clears any pending Glide load before setting
            // its static icon, so an earlier thumbnail cannot land on it later.
            infoView.setVisibility(8);
            textView.setText(R.string.goto_parent_directory);
            Glide.with(imageView).clear(imageView);
            imageView.setImageResource(R.drawable.ic_item_directory);
        }
        // This runs after both branches, so a checked position 0 gets the selected tint even when
        // it is drawn as the parent entry.
        background.setBackgroundColor(HLDS.getColorById(isItemChecked(position) ? R.color.item_explorer_list_selected_bg : R.color.white));
        return view;
    }
}
