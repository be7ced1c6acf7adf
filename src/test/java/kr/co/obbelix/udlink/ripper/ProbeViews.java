package kr.co.obbelix.udlink.ripper;

import android.view.View;
import android.view.ViewGroup;

public class ProbeViews {
    public static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? name(v) : "") + (v.getVisibility() == 0 ? "" : " vis=" + v.getVisibility()) + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "");
        System.out.println(s);
        if (v.getVisibility() != 0) return;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    static String name(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); } }
}
