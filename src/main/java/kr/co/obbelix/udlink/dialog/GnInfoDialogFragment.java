/*
 * A DialogFragment that lists TrackSummary items, each shown as a thumbnail and text, with a
 * delete button. Callers set the click listeners before the view is created, because onCreateView
 * attaches them once. setItems swaps the list and refreshes the adapter if it exists. After the
 * first layout the window width is resized once, and show() later focuses the first row. dismiss()
 * reapplies the system UI while an activity is attached.
 */
package kr.co.obbelix.udlink.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.media.TrackSummary;
import kr.co.obbelix.udlink.util.Utils;

public class GnInfoDialogFragment extends DialogFragment {
    private ListView gnListView;
    private GnInfoAdapter adapter;
    /**
     * Starts empty so the adapter can count before setItems. setItems must not pass null, since
     * getCount calls size() on the list.
     */
    private ArrayList<TrackSummary> items = new ArrayList<TrackSummary>();
    private Button deleteButton;

    /**
     * Both listeners are attached in onCreateView, so a setter called after the view exists does
     * not reach it.
     */
    private View.OnClickListener deleteClickListener;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Keeps the measured dialog height and sets the width to 80% of the display in landscape and
     * 90% otherwise. For example, 1920 px gives 1536 and 1080 px gives 972. Does nothing while
     * getActivity() is null.
     */
    private void adjustWidth() {
        if(getActivity() != null){
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            int dialogHeight = requireDialog().getWindow().getDecorView().getHeight();
            int dialogWidth;
            float ratio;
            int currentOrientation = getResources().getConfiguration().orientation;
            if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                ratio = 0.80f;
            } else {
                ratio = 0.90f;
            }

            Point size = new Point();
            display.getSize(size);
            dialogWidth = (int) (size.x * ratio);
            requireDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_gn_info, container, false);

        deleteButton = ((Button)view.findViewById(R.id.btnGnDelete));
        deleteButton.setOnClickListener(deleteClickListener);

        gnListView = (ListView) view.findViewById(R.id.dialog_listView_gn_info);

        gnListView.setOnItemClickListener(itemClickListener);

        adapter = new GnInfoAdapter();
        gnListView.setAdapter(adapter);

        final View vv = view;

        // The listener removes itself first, so the width is adjusted after the first layout pass
        // and not again after later ones.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                vv.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                adjustWidth();
            }
        });

        return view;
    }

    public void setDeleteClickListener(View.OnClickListener listener){
        deleteClickListener = listener;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener){
        itemClickListener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);

        // Runs 100 ms after the transaction is committed. The null check covers a view not created
        // yet; otherwise the list takes focus and selects its first row.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(gnListView != null) {
                    gnListView.requestFocus();
                    gnListView.setSelection(0);
                }
            }
        }, 100);
    }

    /**
     * Keeps the caller's list by reference. The adapter is refreshed only once onCreateView has
     * built it; otherwise the adapter reads the new list when it is created.
     */
    public void setItems(ArrayList<TrackSummary> items) {
        this.items = items;
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed before the dialog's window is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        return dialog;
    }

    @Override
    public void dismiss(){
        // Reapplies the system UI after super.dismiss(), only when getActivity() is not null.
        super.dismiss();

        if(getActivity()!=null){
            Utils.updateSystemUi(getActivity());
        }
    }

    class GnInfoAdapter extends BaseAdapter{

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the application row layout, filling it with the summary's thumbnail bitmap and
         * its toString() text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null)
            {
                convertView = getLayoutInflater().inflate(R.layout.item_row_choose_application, null);
            }

            TrackSummary summary = items.get(position);
            ImageView thumbnailView = (ImageView) convertView.findViewById(R.id.imageApplication);
            TextView name = (TextView) convertView.findViewById(R.id.tvApplicationName);

            thumbnailView.setImageBitmap(summary.thumbnail);
            name.setText(summary.toString());

            return convertView;
        }
    }

}
