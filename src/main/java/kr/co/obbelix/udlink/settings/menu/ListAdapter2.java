/*
 * Supplies settings menu rows for a list, pairing each title string resource with the icon at the
 * same index. It differs from the grid adapter only in its row layout and icons.
 */
package kr.co.obbelix.udlink.settings.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.obbelix.udlink.R;

public final class ListAdapter2 extends BaseAdapter {
/**
 * Item i uses icons[i], so the title array must not have more entries than these four icons.
 */
private final Integer[] icons;
private final Integer[] items;

@Override
public int getCount() {
return this.items.length;
}

@Override
public Integer getItem(int position) {
return this.items[position];
}

@Override
public long getItemId(int position) {
return (long) position;
}

@Override
public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
View v = convertView;
if (v == null) {
v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_listview, null);
}

View child = v.findViewById(R.id.tvSettingItem);
TextView tvItem = (TextView)child;
child = v.findViewById(R.id.ivSettingItem);
ImageView ivItem = (ImageView)child;
// Titles are string resource ids, and each recycled row is refilled in full, so no stale text or
// icon remains.
tvItem.setText(this.items[position]);
ivItem.setImageResource(this.icons[position]);
return v;
}

public ListAdapter2(Integer[] strList) {
super();
this.items = strList;
this.icons = new Integer[]{R.drawable.ic_64_setting_1, R.drawable.ic_64_setting_2, R.drawable.ic_64_setting_3, R.drawable.ic_60_setting_4};
}
}
