/*
 * Shows a swipeable gallery of images in a ViewPager, built either from a list of browse entries
 * filtered to images or from a file explorer and its depth array. The static create methods fill
 * fields that onCreateView later reads to pick the adapter, the starting page and whether a
 * slideshow begins at once. A main-looper Handler receives message 1000 to advance one page and
 * 1001 to hide the overlay buttons. Worker threads only post those messages: HideCheckThread
 * counts down before hiding, and the slideshow loop sends an advance every three seconds. A
 * generation counter lets stale slideshow threads and callbacks exit quietly.
 */
package kr.co.obbelix.udlink.viewer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.dialog.TwoButtonDialog;
import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.media.FileEntry;
import kr.co.obbelix.udlink.util.Utils;
import kr.co.obbelix.udlink.util.VoidCallback;
import kr.co.obbelix.udlink.viewer.adapter.ImageAdapter;
import kr.co.obbelix.udlink.viewer.disc.DiscImagePagerAdapter;
import kr.co.obbelix.udlink.viewer.pager.ImagePagerAdapter;
import kr.co.obbelix.udlink.viewer.transformer.DefaultTransformer;
import kr.co.obbelix.udlink.viewer.transformer.ZoomTransformer;

public final class ImageViewerFragment extends Fragment {
    private final String tag = "HLDSImageViewerFragment";

    /**
     * Chosen in onCreateView from TV mode and handed to whichever pager adapter is built, so the
     * adapter's taps reach one of the two listeners below.
     */
    private VoidCallback tapListener;
    // Tapping an image toggles the overlay buttons and stops a running slideshow.
    private final VoidCallback hideListener = new VoidCallback() {
        @Override
        public void onComplete() {
            ImageView rotationView = rotationButton;
            if (rotationView != null) {
                // Visibility 0 is VISIBLE and 4 is INVISIBLE, so each tap flips the button between
                // shown and hidden.
                rotationView.setVisibility(rotationView.getVisibility() == 0 ? 4 : 0);
            }
            ImageView slideShowView = slideShowButton;
            if (slideShowView != null) {
                slideShowView.setVisibility(slideShowView.getVisibility() == 0 ? 4 : 0);
                // When the button has just appeared, the three-second countdown restarts; when it
                // has just been hidden, hideNow zeroes the countdown so the thread exits within
                // 100 ms, sends 1001 and clears hideThread.
                if (slideShowView.getVisibility() == 0) {
                    restartHideTimer();
                } else {
                    HideCheckThread hideCheckThread = hideThread;
                    if (hideCheckThread != null) {
                        hideCheckThread.hideNow();
                    }
                }
            }

            // Any tap in non-TV mode also ends a running slideshow, in addition to toggling the
            // buttons.
            if (slideShowRunning) {
                stopSlideShowTimer();
                FragmentActivity activity = ImageViewerFragment.this.getActivity();
                if (activity != null)
                    Toast.makeText(activity, R.string.slideshow_stopped, Toast.LENGTH_LONG).show();
            }
        }
    };
    // Tapping an image stops a running slideshow or offers to start one.
    private final VoidCallback slideShowListener = new VoidCallback() {
        @Override
        public void onComplete() {
            if (slideShowRunning) {
                stopSlideShowTimer();
                FragmentActivity activity = ImageViewerFragment.this.getActivity();
                if (activity != null)
                    Toast.makeText(activity, R.string.slideshow_stopped, Toast.LENGTH_LONG).show();
            } else {
                FragmentActivity activity = ImageViewerFragment.this.getActivity();
                if (activity != null) {
                    TwoButtonDialog dialog = new TwoButtonDialog(activity);
                    dialog.setConfirmCallback(new VoidCallback() {
                        @Override
                        public void onComplete() {
                            startSlideShow(300L);
                        }
                    });
                    dialog.show();
                    dialog.setDialogTitle(HLDS.getStringById(R.string.slideshow));
                    dialog.setMessage(HLDS.getStringById(R.string.slideshow_started));
                }
            }
        }
    };

    /**
     * Emptied by clearCache whenever the view is destroyed.
     */
    private HashMap cache;

    private ViewPager viewPager;
    private ImageAdapter adapter;
    private ImageView rotationButton;
    private ImageView slideShowButton;
    private HideCheckThread hideThread;

    /**
     * Initial page index, set by the factory and applied once the adapter is attached.
     */
    private int currentPosition;
    /**
     * Set by the factory to request a slideshow at view creation, and cleared by onPause and
     * stopSlideShowTimer; the slideshow loop polls it after each three-second sleep.
     */
    private boolean slideShowRunning;
    /**
     * Each startSlideShow increments this and captures the new value. For example, start (1),
     * stop, then start again (2) within three seconds: the first loop wakes, sees 1 != 2 and exits
     * without advancing, so the page rate never doubles.
     */
    private volatile int slideShowGeneration;
    // Message code that advances the pager by one page; 1001 hides the overlay buttons.
    private final int nextPageMessage = 1000;
    /**
     * Runs on the main thread, so worker threads can change the pager and buttons only by sending
     * messages here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ImageViewerFragment.this.nextPageMessage) {
                ViewPager viewPager = ImageViewerFragment.this.viewPager;
                if (viewPager != null) {
                    PagerAdapter pagerAdapter = viewPager.getAdapter();
                    // A pager without an adapter counts as zero pages and is left where it is.
                    int count = pagerAdapter != null ? pagerAdapter.getCount() : 0;
                    if (count > 0) {
                        // Wraps around after the last page. With 5 pages on page 4, (4 + 1) % 5 =
                        // 0 returns to the first.
                        viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count);
                    }
                    return;
                }
                return;
            }
            if (msg.what == 1001) {
                HideCheckThread hideCheckThread = hideThread;
                // A countdown reset after its thread left the loop gets a fresh thread instead.
                if (hideCheckThread != null && hideCheckThread.timeout > 0) {
                    hideThread = HideCheckThread.factory.startThread(this);
                    return;
                }
                ImageView slideShowView = slideShowButton;
                if (slideShowView != null) {
                    slideShowView.setVisibility(4);
                }
                ImageView rotationView = rotationButton;
                if (rotationView != null) {
                    rotationView.setVisibility(4);
                }
                // With the reference cleared, the next button click or tap starts a fresh
                // countdown thread instead of resetting a finished one.
                hideThread = null;
            }
        }
    };

    private List<? extends BrowseEntry> items;

    private FileExplorer explorer;
    private ArrayList<FileEntry> depthArray;

    /** Counts down and then asks the handler to hide the overlay buttons. */
    public static final class HideCheckThread extends Thread {
        private final Handler handler;
        private final String tag = "ButtonHideCheckThread";
        /**
         * Milliseconds left before hiding, counted down in 100 ms steps; volatile so the loop sees
         * hideNow and resetTimeout writes made from the main thread.
         */
        private volatile int timeout = 3000;

        public static final HideCheckThreadFactory factory = new HideCheckThreadFactory();

        public HideCheckThread(Handler handler) {
            this.handler = handler;
        }

        public static final class HideCheckThreadFactory {
            private HideCheckThreadFactory() {
            }

            /**
             * Returns a thread that is already running, so callers only keep the reference for
             * later hideNow or resetTimeout calls.
             */
            public final HideCheckThread startThread(Handler handler) {
                HideCheckThread thread = new HideCheckThread(handler);
                thread.start();
                return thread;
            }
        }

        /**
         * The loop sees zero at its next check and sends 1001 at once rather than after the full
         * countdown.
         */
        public final synchronized void hideNow() {
            timeout = 0;
        }

        /**
         * Restores the full three seconds; if the loop has already ended, the handler sees the
         * non-zero timeout on 1001 and starts a new thread.
         */
        public final synchronized void resetTimeout() {
            timeout = 3000;
        }

        @Override
        public void run() {
            try {
                // From 3000 this takes 30 sleeps of 100 ms, about three seconds, before the single
                // 1001 message below.
                while (timeout > 0) {
                    Thread.sleep(100L);
                    synchronized (this) {
                        timeout -= 100;
                    }
                }
                handler.sendEmptyMessage(1001);
            } catch (InterruptedException e) {
                throw rethrowUnchecked(e);
            }
        }
    }

    /**
     * Both overloads assign fields directly on a new fragment rather than passing arguments, and
     * onCreateView consumes those fields.
     */
    public static final class ImageViewerFactory {
        private ImageViewerFactory() {
        }

        public final ImageViewerFragment create(List<? extends BrowseEntry> list, int selectPosition, boolean slideShowRunning) {
            ImageViewerFragment fragment = new ImageViewerFragment();
            fragment.items = list;
            fragment.currentPosition = selectPosition;
            fragment.slideShowRunning = slideShowRunning;
            return fragment;
        }

        public final ImageViewerFragment create(FileExplorer explorer, ArrayList<FileEntry> depthArray, int selectPosition, boolean slideShowRunning) {
            ImageViewerFragment imageViewerFragment = new ImageViewerFragment();
            imageViewerFragment.explorer = explorer;
            imageViewerFragment.depthArray = depthArray;
            imageViewerFragment.currentPosition = selectPosition;
            imageViewerFragment.slideShowRunning = slideShowRunning;
            return imageViewerFragment;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception is thrown unchanged; call
        // sites write throw rethrowUnchecked(e) so the catch block visibly ends.
        throw (T) thrown;
    }

    /**
     * Clearing the flag stops the slideshow loop after its current sleep; this does not bump the
     * generation, so a pending delayed start with the same generation still runs.
     */
    private final void stopSlideShowTimer() {
        slideShowRunning = false;

        ViewPager viewPager = this.viewPager;
        if (viewPager != null) {
            viewPager.setPageTransformer(true, new DefaultTransformer());
        }
    }

    /**
     * Resets the running countdown when a thread exists and the slideshow button is visible; in
     * every other case it starts a new countdown thread and stores it.
     */
    private final void restartHideTimer() {
        if (hideThread != null) {
            HideCheckThread hideCheckThread = hideThread;
            if (hideCheckThread == null) {
                return;
            }
            ImageView imageView = slideShowButton;
            if (imageView != null && imageView.getVisibility() == 0) {
                hideCheckThread.resetTimeout();
                return;
            }
        }

        hideThread = HideCheckThread.factory.startThread(handler);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen lets the slideshow loop exit after its current sleep, after which its
        // posted runnable restores the default transformer.
        slideShowRunning = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_image_viewer, container, false);

        this.viewPager = (ViewPager) inflate.findViewById(R.id.imageViewPager);

        ViewPager viewPager = this.viewPager;
        if (viewPager != null) {
            viewPager.setPageTransformer(true, new DefaultTransformer());
        }

        // In TV mode taps prompt for a slideshow and the overlay buttons are never bound, so only
        // the non-TV listener toggles them.
        tapListener = Utils.isTvMode(getActivity()) ? slideShowListener : hideListener;
        List<? extends BrowseEntry> list = items;
        // Only entries classed as images are kept, and currentPosition is later applied as an
        // index into this filtered list.
        if (list != null) {
            ArrayList<BrowseEntry> arrayList = new ArrayList<>();
            for (BrowseEntry entry : list) {
                // 502 is the image file type
                if (502 == Utils.getFileType(entry.name))
                    arrayList.add(entry);
            }

            adapter = ImagePagerAdapter.Companion.create(this, arrayList, tapListener);

            ViewPager pager = this.viewPager;
            if (pager != null) {
                pager.setAdapter(adapter);
            }
        }

        FileExplorer fileExplorer = this.explorer;
        // Assigned after the list branch, so this adapter replaces the list adapter if both
        // sources were set.
        if (fileExplorer != null && getActivity() != null && depthArray != null) {
            FragmentActivity activity = getActivity();
            ArrayList<FileEntry> arrayList2 = depthArray;

            adapter = new DiscImagePagerAdapter(activity, fileExplorer, arrayList2, tapListener);
            ViewPager pager = this.viewPager;
            if (pager != null) {
                pager.setAdapter(adapter);
            }
        }

        ViewPager viewPager2 = this.viewPager;
        if (viewPager2 != null) {
            viewPager2.setCurrentItem(currentPosition);
        }

        if (Utils.isTvMode(getActivity()) == false) {
            bindButtons(inflate);
        }
        // A slideshow requested at creation waits three seconds for its first advance, while
        // user-started ones wait 300 ms.
        if (slideShowRunning) {
            startSlideShow(3000L);
        }
        return inflate;
    }

    private final void bindButtons(View view) {
        // Both buttons start hidden; the first tap shows them through hideListener.
        rotationButton = (ImageView) view.findViewById(R.id.btnScreenRotation);
        slideShowButton = (ImageView) view.findViewById(R.id.btnSlideShow);

        ImageView imageView = rotationButton;
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
        ImageView imageView2 = slideShowButton;
        if (imageView2 != null) {
            imageView2.setVisibility(View.INVISIBLE);
        }

        ImageView imageView3 = rotationButton;
        if (imageView3 != null) {
            imageView3.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    // The rotation goes through the adapter, and notifyDataSetChanged makes the
                    // pager redraw its pages with it.
                    ImageAdapter imageAdapter = adapter;
                    if (imageAdapter != null) {
                        imageAdapter.rotate();
                    }
                    PagerAdapter adapter2 = adapter;
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }

                    // Clicking keeps the buttons up for another full three seconds, or starts a
                    // countdown if none is pending.
                    if (hideThread == null) {
                        hideThread = HideCheckThread.factory.startThread(handler);
                    } else {
                        HideCheckThread hideCheckThread = hideThread;
                        if (hideCheckThread != null) {
                            hideCheckThread.resetTimeout();
                        }
                    }

                    // Rotating also ends any slideshow and puts back the default page transition.
                    stopSlideShowTimer();
                }
            });
        }
        ImageView imageView5 = slideShowButton;
        if (imageView5 != null) {
            imageView5.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    // The button toggles the slideshow, and a new one starts after 300 ms.
                    if (slideShowRunning) {
                        stopSlideShowTimer();
                    } else {
                        startSlideShow(300L);
                    }

                    if (hideThread == null) {
                        hideThread = HideCheckThread.factory.startThread(handler);
                    } else {
                        HideCheckThread hideCheckThread = hideThread;
                        if (hideCheckThread != null) {
                            hideCheckThread.resetTimeout();
                        }
                    }
                }
            });
        }
    }

    /**
     * The first advance comes after delay and later ones every three seconds. With delay 300 the
     * pages move at about 0.3 s, 3.3 s, 6.3 s and so on.
     */
    private final void startSlideShow(long delay) {
        slideShowRunning = true;
        final int generation = ++slideShowGeneration;
        ViewPager viewPager = this.viewPager;
        if (viewPager != null) {
            viewPager.setPageTransformer(true, new ZoomTransformer());
        }

        // A separate main-looper Handler used only for the delayed start; page advances still go
        // through the message handler above.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {

            @Override
            public final void run() {
                // A newer start during the delay cancels this one. A stop without a new start does
                // not, and the loop thread then exits at once and restores the default
                // transformer.
                if (generation != slideShowGeneration)
                    return;
                handler.sendEmptyMessage(nextPageMessage);
                // Advances one page every three seconds while the slideshow runs.
                new Thread(new Runnable() {

                    @Override
                    public final void run() {
                        try {
                            while (slideShowRunning && generation == slideShowGeneration) {
                                Thread.sleep(3000L);

                                // The state is checked again after sleeping because a stop or a
                                // newer start may have happened during the three seconds.
                                if (slideShowRunning && generation == slideShowGeneration)
                                    handler.sendEmptyMessage(nextPageMessage);
                            }
                            // The loop exits only after the flag has been cleared; this call then
                            // restores the default transformer, on the main looper that owns the pager.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // A newer slideshow may already be running with its zoom
                                    // transformer, so only the matching generation resets it.
                                    if (generation == slideShowGeneration)
                                        stopSlideShowTimer();
                                }
                            });
                        } catch (InterruptedException e) {
                            // An interrupt ends this worker with the original
                            // InterruptedException.
                            throw rethrowUnchecked(e);
                        }
                    }
                }).start();
            }
        }, delay);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached entries are dropped with the view and are not kept for the next onCreateView.
        clearCache();
    }

    public void clearCache() {
        HashMap hashMap = this.cache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public static final ImageViewerFactory factory = new ImageViewerFactory();

    /**
     * Entry point for list-based viewing; equivalent to calling factory.create with the same
     * arguments.
     */
    public static final ImageViewerFragment createFromList(List<? extends BrowseEntry> list, int selectPosition, boolean slideShowRunning) {
        return factory.create(list, selectPosition, slideShowRunning);
    }

    /**
     * Entry point for explorer-based viewing; the explorer adapter is built only if an activity is
     * attached when the view is created.
     */
    public static final ImageViewerFragment createFromExplorer(FileExplorer explorer, ArrayList<FileEntry> depthArray, int selectPosition, boolean slideShowRunning) {
        return factory.create(explorer, depthArray, selectPosition, slideShowRunning);
    }

}
