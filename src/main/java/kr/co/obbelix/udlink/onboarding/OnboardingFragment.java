/*
 * Fragment that shows one of four onboarding layouts, picked by an "index" integer kept in its
 * arguments bundle. newInstance hands creation to the shared Factory, whose create stores the
 * index before returning the fragment. onCreateView reads the index back to choose the layout and
 * falls back to 0 when there are no arguments. The view cache map is cleared whenever the view is
 * destroyed.
 */
package kr.co.obbelix.udlink.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;

import kr.co.obbelix.udlink.R;

public final class OnboardingFragment extends Fragment {
    /**
     * Built with a null marker; that constructor ignores the argument and calls the private one.
     */
    public static final OnboardingFragment.Factory factory = new OnboardingFragment.Factory((DefaultConstructorMarker)null);
    private final Integer[] layoutIds = new Integer[]{R.layout.fragment_onbaord1, R.layout.fragment_onbaord2, R.layout.fragment_onbaord3, R.layout.fragment_onbaord4};
    private HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = this.getArguments();
        // The index must be 0 to 3, or the array lookup throws. Example: index 2 inflates the
        // third layout in layoutIds.
        return inflater.inflate(this.layoutIds[arguments != null ? arguments.getInt("index", 0) : 0], container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if(cache != null) {
            cache.clear();
        }

    }

    public static final OnboardingFragment newInstance(int index) {
        return factory.create(index);
    }

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final OnboardingFragment create(int index) {
            OnboardingFragment fragment = new OnboardingFragment();
            Bundle args = new Bundle();
            // This key must match the one onCreateView reads.
            args.putInt("index", index);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
