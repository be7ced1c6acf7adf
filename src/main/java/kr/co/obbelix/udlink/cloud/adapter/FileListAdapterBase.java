/*
 * Holds the list of browse entries behind a list or grid view. Subclasses read entries through
 * getList, and setItems replaces the whole list and refreshes the view.
 */
package kr.co.obbelix.udlink.cloud.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;

import kr.co.obbelix.udlink.media.BrowseEntry;

public abstract class FileListAdapterBase extends BaseAdapter {

	private ArrayList<BrowseEntry> items = new ArrayList<>();

	protected final ArrayList<BrowseEntry> getList() {
		return items;
	}

	public void setItems(ArrayList<BrowseEntry> list) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "list");
		// This keeps the caller's list object itself, so later changes the caller makes to it
		// appear after the next refresh.
		items = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public BrowseEntry getItem(int position) {
		Object item = this.items.get(position);
		kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(item, "list[position]");
		return (BrowseEntry)item;
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids do not stay with an entry when the list changes.
		return (long)position;
	}
}
