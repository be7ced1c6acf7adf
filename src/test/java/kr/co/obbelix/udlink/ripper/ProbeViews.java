package kr.co.obbelix.udlink.ripper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import kr.co.obbelix.udlink.media.BrowseEntry;

/** View helpers the UI tests share: dump a view tree, click a named row of FileSelectFragment's list, find a fragment. */
public class ProbeViews {
    public static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? name(v) : "") + (v.getVisibility() == 0 ? "" : " vis=" + v.getVisibility()) + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "");
        System.out.println(s);
        if (v.getVisibility() != 0) return;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    static String name(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); } }

    /** Clicks the row of FileSelectFragment's list (the picker) that shows the given name. */
    public static void click(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((BrowseEntry) list.getAdapter().getItem(i)).name)) {
                list.performItemClick(null, i, i);
                return;
            }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.append(((BrowseEntry) list.getAdapter().getItem(i)).name).append(", ");
        throw new AssertionError("no " + name + " in the list: " + names);
    }

    /** The fragment of the given class with a view, anywhere under the fragment manager, or null. */
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) return cls.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (inner != null) return inner;
        }
        return null;
    }
}
