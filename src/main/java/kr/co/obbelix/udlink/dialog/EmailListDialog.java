/*
 * Lets the user type an email address or pick one of those entered before, which are kept as one
 * comma-joined string in private shared preferences under prefsName. Each show() reloads
 * savedEmails, and every text change reruns filterEmails. That copies the matches into
 * filteredEmails and passes them to EmailAdapter through refreshList. Deletes from a row button or
 * the context menu go through removeEmail with a position in filteredEmails, then persist and
 * refresh. refreshList touches divider, which is assigned only in onCreate.
 */
package kr.co.obbelix.udlink.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.util.IntCallback;
import kr.co.obbelix.udlink.util.ObjectCallback;
import kr.co.obbelix.udlink.util.Utils;

/**
 *  이메일 입력 다이얼
 */
public final class EmailListDialog extends ContainerDialog {

	/** 이메일 입력 EditText */
	public EditText emailEditText;
	/** 이메일 목록 */
	public ListView emailListView;
	/** 입력 버튼 **/
	public Button inputButton;
	/** 입력된 이메일 목록 버튼 Divider view */
	public View divider;

	/** 부모 activity */
	private final ContainerActivity containerActivity;

	/** 콜백 */
	private final ObjectCallback emailCallback;

	/** 목록 adapter */
	private EmailAdapter adapter = new EmailAdapter(new IntCallback() {
		@Override
		public void onProgress(int idx) {
			// Row delete buttons report an adapter position, which matches filteredEmails because
			// the adapter holds a copy of that list.
			removeEmail(idx);
		}
	});

	/** Preferences name */
	private final String prefsName = "SHARE_EMAIL";

	/** 등록된 이메일 목록 */
	private final HashSet<String> savedEmails = new HashSet<>();
	/** 화면에 표시되는 이메일 목록 */
	private final ArrayList<String> filteredEmails = new ArrayList<>();

	/**
	 * @param ctx 부모 activity
	 * @param callback 이메일 입력 callback
	 */
	public EmailListDialog(final ContainerActivity ctx, final ObjectCallback callback) {
		super(ctx);
		containerActivity = ctx;
		emailCallback = callback;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is set here, before onCreate binds views from it.
		setContentView(R.layout.dialog_searchable_listview);
	}

	/**
	 * EditText 바인드
	 */
	private void bindEmailEditText() {
		View v = findViewById(R.id.emailEditText);
		emailEditText = (EditText) v;
		emailEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This also fires for setText calls, including the one made by a list click.
				filterEmails(String.valueOf(s));
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * 리스트 바인드
	 */
	private void bindEmailListView() {
		View v = findViewById(R.id.emailListView);
		emailListView = (ListView) v;
		emailListView.setAdapter(adapter);
		emailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String email = adapter.getItem(position);
				// setText triggers filterEmails, which refills the adapter with matches for the
				// chosen address. The clear() below then empties the adapter, but filteredEmails
				// and the divider keep the matches.
				emailEditText.setText(email);
				adapter.clear();
			}
		});

		// The dialog itself builds the menu in onCreateContextMenu.
		registerForContextMenu(emailListView);
		emailListView.setOnCreateContextMenuListener(EmailListDialog.this);
	}

	/**
	 * 등록된 이메일을 Preferences에서 읽어오고 화면에 표시한다.
	 */
	private void loadSavedEmails() {
		// Each show() reloads from storage instead of merging with the set already held in memory.
		savedEmails.clear();

		String joined =
				containerActivity
						.getSharedPreferences(prefsName, Activity.MODE_PRIVATE)
						.getString(prefsName, "");

		if (joined != null) {
			// 빈 항목은 제외
			for (String email : joined.split(",")) {
				if (email.length() > 0) {
					savedEmails.add(email);
				}
			}
		}
		filteredEmails.clear();
		// HashSet order applies, so the list is not in insertion order.
		filteredEmails.addAll(savedEmails);

		refreshList();
	}

	/**
	 * 등록된 이메일을 Preferences에 저장한다.
	 */
	@SuppressWarnings("ConstantConditions")
	private void persistEmails() {
		StringBuilder builder = new StringBuilder();
		// Each address is followed by a comma, so {a@x, b@y} becomes "a@x,b@y," in set iteration
		// order. An address containing a comma would come back as two entries on reload.
		for (String email : savedEmails) {
			builder.append(email).append(",");
		}
		containerActivity.
				getSharedPreferences(prefsName, Activity.MODE_PRIVATE).
				edit().putString(prefsName, builder.toString()).apply();
	}

	/**
	 * 이메일 입력 EditText 리턴
	 * @return 이메일 입력 EditText
	 */
	public EditText getEmailEditText() {
		return emailEditText;
	}

	/**
	 * 등록된 이메일 중에서 한개 삭제
	 * @param position 삭제할 이메일 position
	 */
	public void removeEmail(int position) {
		// The position indexes filteredEmails, not savedEmails; a position out of range throws
		// IndexOutOfBoundsException.
		String removed = filteredEmails.remove(position);
		savedEmails.remove(removed);
		persistEmails();
		refreshList();
	}

	/**
	 * @param word 검색어
	 */
	public void filterEmails(final String word) {
		filteredEmails.clear();
		for (String email : savedEmails) {
			// This is a case-sensitive substring match, so an empty word keeps every saved
			// address.
			if (email.contains(word)) {
				filteredEmails.add(email);
			}
		}
		refreshList();
	}

	/**
	 * @return 리스트 adpater
	 */
	public EmailAdapter getAdapter() {
		return adapter;
	}

	/** 이메일 리스트 화면 갱신 */
	public void refreshList() {
		adapter.setEmails(filteredEmails);
		// The divider is visible only while at least one address is listed.
		divider.setVisibility(Utils.toVisibility(filteredEmails.size() > 0));
	}

	/** onCreate */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = findViewById(R.id.dividerEmailList);
		divider = v;

		bindEmailEditText();
		bindEmailListView();

		v = findViewById(R.id.btnInputEmail);
		inputButton = (Button) v;

		// TV mode swaps in TV button styling.
		if (Utils.isTvMode(containerActivity)) {
			inputButton.setBackgroundResource(R.drawable.selector_cloud_button_round_tv);
			inputButton.setTextColor(
					containerActivity.getResources().getColorStateList(R.color.selector_cloud_category_selected_tv));
		}

		inputButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is not trimmed, so a single space counts as input and is saved.
				CharSequence result = emailEditText.getText().toString();
				if (result.length() > 0) {
					savedEmails.add(String.valueOf(result));
					persistEmails();
					// The callback runs only for non-empty input, after the address has been
					// persisted.
					emailCallback.onResult(result);
				}
				// The dialog closes whether or not anything was entered.
				EmailListDialog.this.dismiss();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (menu != null) {
			// A single Delete item, which onMenuItemSelected matches by its id.
			menu.add(0, R.id.menuItemDelete, 0, R.string.common_delete);
		}
	}

	/** contextmenu  selected
	 * @return true 이벤트 처리한 경우 리턴
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// info is null when the menu info is not an AdapterContextMenuInfo; in that case nothing
		// is removed.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) ((item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) ? item.getMenuInfo() : null);
		if (info != null) {
			if (item.getItemId() == R.id.menuItemDelete) {
				removeEmail(info.position);
			}
		}

		// Runs whether or not an item was handled, before the call is passed on to the base class.
		Utils.updateSystemUi(containerActivity);
		return super.onMenuItemSelected(featureId, item);
	}

	/** show */
	@Override
	public void show() {
		super.show();
		// This follows super.show(), because the first show runs onCreate, which binds the divider
		// and the list used by refreshList.
		loadSavedEmails();
		emailEditText.requestFocus();
	}

	/**
	 * 리스트용 Adapter
	 */
	public static final class EmailAdapter extends BaseAdapter {
		/** 삭제 콜백 */
		private final IntCallback deleteCallback;
		/**
		 * This is the adapter's own copy; changes to filteredEmails reach it only through
		 * setEmails.
		 */
		private final ArrayList<String> emails = new ArrayList<>();

		public EmailAdapter(IntCallback deleteCallback) {
			super();
			this.deleteCallback = deleteCallback;
		}

		/** 목록 전체 삭제 */
		public final void clear() {
			emails.clear();
			notifyDataSetChanged();
		}

		/**
		 * @param newList 표시할 이메일 목록(filterting된)
		 */
		public final void setEmails(ArrayList<String> newList) {
			emails.clear();
			// Copies the elements, so later edits to the caller's list do not change the rows
			// until the next call.
			emails.addAll(newList);
			notifyDataSetChanged();
		}

		public final IntCallback getDeleteCallback() {
			return deleteCallback;
		}

		@Override
		public int getCount() {
			return emails.size();
		}

		@Override
		public String getItem(int position) {
			String item = emails.get(position);
			return item;
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// A recycled row view is reused; a new row is inflated only when none is given.
			if (v == null) {
				v = LayoutInflater
						.from(parent != null ? parent.getContext() : null)
						.inflate(R.layout.item_email, parent, false);
			}

			TextView emailText = (TextView) v.findViewById(R.id.tvEmailAddress);
			emailText.setText(emails.get(position));

			FrameLayout emailDeleteButton = (FrameLayout) v.findViewById(R.id.btnEmailDelete);

			// In TV mode the row delete button is hidden, which leaves the context menu as the way
			// to delete.
			if (Utils.isTvMode(HLDS.getAppContext())) {
				emailDeleteButton.setVisibility(View.GONE);
			} else {
				emailDeleteButton.setVisibility(View.VISIBLE);
				// A new listener is made on every bind so that it captures this row's current
				// position.
				emailDeleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View it) {
						deleteCallback.onProgress(position);
					}
				});
			}

			return v;
		}
	}
}
