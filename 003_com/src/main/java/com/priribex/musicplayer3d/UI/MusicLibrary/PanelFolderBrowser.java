/*
 * Shows a browsable list of folders and playable media files, starting from a virtual root that
 * offers internal storage and, when one is found, a removable storage root. Tapping a folder
 * pushes the list's scroll position onto positionStack, extends currentPath and starts a
 * LoadFolderTask, which lists and sorts entries off the UI thread and then installs a new
 * FileListAdapter. Tapping a file hands the folder's non-folder entries to the playback engine.
 * Going up, through goUp or the breadcrumb buttons rebuilt in updatePathBar, trims currentPath,
 * records the folder just left in currentLabel so its row flashes, and reloads with the saved
 * position restored. The static nested classes reach the instance only through currentInstance and
 * the package-level accessors at the end, and each load persists currentPath and the position
 * stack in Preferences.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.AffiliateBanner;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Construction restores the saved folder and position stack from Preferences and starts loading
 * that folder immediately, so Preferences must be usable when the layout is inflated.
 */
public class PanelFolderBrowser extends RelativeLayout {

    /**
     * Shows the current folder's entries; each completed load gives it a new adapter instead of
     * refilling the old one.
     */
    private ListView listView;
    /**
     * Adapter of the last completed load, null until the first one finishes; LoadFolderTask clears
     * it when a new load starts so the old rows vanish at once.
     */
    private FileListAdapter adapter = null;

    /*
        Weak reference to the most recently created instance,
        used by the static nested classes to reach the browser.
        It is cleared when that instance is detached from the window.
     */
    private static WeakReference<PanelFolderBrowser> currentInstance;
    /**
     * Absolute path of the folder shown, or the empty string for the virtual root that lists the
     * storage roots; the storage labels themselves never appear in it.
     */
    private String currentPath;
    /**
     * First visible row of each ancestor listing, one entry per level from the virtual root down;
     * pushed when a folder is opened and trimmed back to the current depth in onPostExecute.
     */
    private ArrayList<Integer> positionStack = new ArrayList<>(10);

    /**
     * Goes up one level and reloads; returns false and changes nothing when already at the virtual
     * root.
     */
    public boolean goUp() {

        return navigateUp(true);
    }

    /**
     * Computes the parent of currentPath and stores in currentLabel the entry to highlight in the
     * parent listing; with reload false the caller must call loadFolder itself, as the breadcrumb
     * handler does after several steps.
     */
    private boolean navigateUp(boolean reload) {
        if (currentPath.equals(""))
            return false;

        // A storage root's parent is the virtual root, where the row to flash is that storage's
        // label rather than a path segment.
        if (currentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            currentPath = "";
            currentLabel = AppUtils.getString(R.string.internal_storage);
        } else if (currentPath.equals(findExternalStoragePath(getContext()))) {
            currentPath = "";
            currentLabel = AppUtils.getString(R.string.external_storage);
        } else {
            // Example: "/storage/emulated/0/Music/Rock" splits into "", "storage", "emulated",
            // "0", "Music", "Rock"; the loop rebuilds "/storage/emulated/0/Music" from indexes 1
            // to 4 and the label becomes "Rock".
            String[] arr = currentPath.split("/");
            currentPath = "";
            for (int i = 1; i < arr.length - 1; ++i) {
                currentPath += "/" + arr[i];
            }
            currentLabel = arr[(arr.length - 1)];
        }
        if (reload)
            loadFolder(true);
        return true;
    }

    /**
     * One listener shared by every row; the FileTag on the tapped row tells which entry was
     * chosen.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            FileTag tag = (FileTag) view.getTag();

            File f = new File(currentPath, tag.name);

            // Files start playback of this folder's media; anything else is opened as a folder.
            if (f.isFile()) {

                // item is not a folder, item is a file

                ArrayList<String> playlist = new ArrayList<>(10);
                // create playlist to play
                for (int i = 0; i < adapter.items.size(); ++i) {
                    // The playlist keeps the list's sort order and leaves out subfolders, so it
                    // holds only the media files the filter accepted.
                    if (!new File(currentPath, adapter.items.get(i)).isDirectory()) {
                        playlist.add(adapter.items.get(i));
                    }
                }
                // Passes the folder, the file names, and the tapped row's position and name
                // together.
                Engine.getInstance().setPlaylistAndPlay(currentPath, playlist, tag.index, tag.name,
                        false, true);
            } else {

                // clicked item is a folder
                // reload file list of current folder

                positionStack.add(listView.getFirstVisiblePosition());

                // At the virtual root the tapped name is a localized storage label, mapped here to
                // that storage's absolute path.
                if (currentPath.equals("")) {

                    if (tag.name.equals(AppUtils.getString(R.string.internal_storage))) {

                        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else if (tag.name.equals(AppUtils.getString(R.string.external_storage))) {

                        currentPath = getExternalStoragePath(getContext());
                    }
                } else {

                    // Deeper levels append the tapped name; currentPath never ends with a slash,
                    // so the join yields a single separator.
                    currentPath = currentPath + "/" + tag.name;
                }
                reloadFolder(PanelFolderBrowser.this, false);
                // loadFolder has just saved the old list's first visible row under this key;
                // resetting it to 0 makes the new folder open at its top, because a load with
                // restorePosition false reads this key when it finishes.
                Preferences.getInstance(getContext()).set(Preferences.PrefKey.PanelFolderBrowser_FirstVisiblePosition, 0, true);
            }
        }
    };

    /**
     * Null before any instance is built or after the registered one is detached.
     */
    private static PanelFolderBrowser getActiveInstance() {
        return (currentInstance == null ? null : currentInstance.get());
    }

    /**
     * Looks for a removable storage root, first as a listable directory under /storage other than
     * the emulated, sdcard and self entries, then by trimming the app's non-emulated music
     * directories to their first two path segments; returns an empty string when neither search
     * finds one.
     */
    private static String findExternalStoragePath(Context context) {

        String eStoragePath = "";

        File f = new File("/storage");
        File[] files = f.listFiles();
        String temp = null;
        if (files != null) {
            for (int i = 0; i < files.length; ++i) {
                if (files[i] != null) {
                    temp = files[i].getAbsolutePath();
                    if (temp.contains("emulated"))
                        continue;
                    if (temp.contains("sdcard"))
                        continue;
                    if (temp.contains("self"))
                        continue;

                    // listFiles returns null for directories that cannot be read, so only readable
                    // roots qualify.
                    if (new File(temp).listFiles() != null) {
                        eStoragePath = temp;
                        break;
                    }
                }
            }
        }

        if (eStoragePath.length() == 0) {

            File files2[] = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
            if (files2 != null) {
                for (int i = 0; i < files2.length; ++i) {
                    if (files2[i] != null) {
                        if (files2[i].getAbsolutePath().contains("emulated"))
                            continue;
                        // Example: a music directory "/storage/card/Android/data/..." splits into
                        // "", "storage", "card", ...; the first two named parts give
                        // "/storage/card".
                        String[] arr = files2[i].getAbsolutePath().split("/");
                        if (arr.length >= 3) {
                            temp = String.format(Locale.US, "/%s/%s", arr[1], arr[2]);
                            if (new File(temp).listFiles() != null) {
                                return temp;
                            }
                        }
                    }
                }

            }
        }
        return eStoragePath;
    }

    /**
     * Runs the full search again on each call, which includes every path-bar rebuild and every
     * load.
     */
    private static String getExternalStoragePath(Context context) {

        return findExternalStoragePath(context);
    }

    /**
     * Decides in loadFolder whether the virtual root lists the external storage label.
     */
    private static boolean hasExternalStorage(Context context) {

        return new File(findExternalStoragePath(context)).exists();
    }

    /**
     * Name of the folder just left by navigateUp; getView matches it against row names to flash
     * that row once, then resets it to null.
     */
    private String currentLabel = null;

    /**
     * Builds one breadcrumb button whose tag is its depth: 0 for Home, 1 for a storage root, and
     * one more for each folder below.
     */
    private Button createPathButton(String label, int index) {

        Button b = new Button(MainActivity.getInstance());
        b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        b.setMinWidth(LibraryUtils.dpToPx(5));
        b.setMinimumWidth(LibraryUtils.dpToPx(5));
        int pd = LibraryUtils.dpToPx(10);
        b.setPadding(pd, pd, pd, pd);
        b.setBackgroundColor(0);
        b.setTextColor(0xFF00FF00);
        b.setAllCaps(false);
        b.setText(label);
        b.setTag(index);

        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout linLayout;
                linLayout = (LinearLayout) findViewById(R.ViewId.panelButtonPath);

                // Walks the bar from its right end; the ">>>" separators are TextViews and fail
                // the class check, so they are skipped.
                int childCount = linLayout.getChildCount() - 1;

                // go up one level for every path button after the clicked one
                boolean navigated = false;
                for (int i = childCount; i >= 0; --i) {
                    // Each deeper button met before the clicked one costs one level up. Example:
                    // with Home, Internal storage, Music, Rock, clicking Internal storage (tag 1)
                    // passes Rock (3) and Music (2), so two steps up reach the storage root.
                    if (linLayout.getChildAt(i).getClass().equals(Button.class)) {
                        if (linLayout.getChildAt(i).getTag().equals(v.getTag())) {
                            break;
                        }
                        // Steps without reloading, so only the final folder is listed, and only
                        // once.
                        tryNavigateUp(PanelFolderBrowser.this, false);
                        navigated = true;
                    }
                }

                // Clicking the last button, the folder already shown, moves nowhere and skips the
                // reload; otherwise reloading with restorePosition true scrolls to the row saved
                // for the target depth.
                if (navigated) {
                    reloadFolder(PanelFolderBrowser.this, true);
                }
            }
        });

        return b;
    }

    /**
     * Separator placed before each breadcrumb button after Home.
     */
    private TextView getPathTextView() {
        TextView t = new TextView(MainActivity.getInstance());
        t.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        t.setTextColor(Color.argb(255, 0, 255, 0));
        t.setScaleX(0.7f);
        t.setTypeface(null, Typeface.BOLD);
        t.setText(">>>");
        return t;
    }

    /**
     * Starts an asynchronous listing of currentPath; restorePosition true scrolls to the row saved
     * in positionStack for the new depth, false to the saved first visible position.
     */
    private void loadFolder(boolean restorePosition) {

        listView.setFastScrollEnabled(true);

        updatePathBar();

        // The storage checks run here on the UI thread and are handed to the task, which uses them
        // to fill the virtual root and to count depth.
        new LoadFolderTask(hasExternalStorage(getContext()),getExternalStoragePath(getContext())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                currentPath, Boolean.toString(restorePosition));

        // Saves the requested path at once, so a load that is abandoned halfway still reopens the
        // folder that was asked for.
        saveState();
    }

    /**
     * Rebuilds the breadcrumb bar from currentPath: Home, then the storage label when the path
     * lies under a storage root, then one button per remaining segment.
     */
    private void updatePathBar() {

        LinearLayout linLayout;
        linLayout = (LinearLayout) findViewById(R.ViewId.panelButtonPath);

        linLayout.removeAllViews();

        linLayout.addView(createPathButton(AppUtils.getString(R.string.home), 0));

        if (currentPath.equals(""))
            return;

        int index = 0;

        String basePath = "";

        // A storage root prefix is shown as one labelled button rather than as its raw segments.
        if (currentPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {

            basePath = Environment.getExternalStorageDirectory().getAbsolutePath();

            linLayout.addView(getPathTextView());
            linLayout.addView(createPathButton(AppUtils.getString(R.string.internal_storage), ++index));

        } else if (currentPath.startsWith(getExternalStoragePath(getContext()))) {

            basePath = getExternalStoragePath(getContext());

            linLayout.addView(getPathTextView());
            linLayout.addView(createPathButton(AppUtils.getString(R.string.external_storage), ++index));
        }

        // The remainder after the root begins with a slash, so index 0 is empty and skipped.
        // Example: with an internal root of "/storage/emulated/0", the path
        // "/storage/emulated/0/Music/Rock" leaves "/Music/Rock", giving buttons Music (tag 2) and
        // Rock (tag 3).
        String[] arr = currentPath.substring(basePath.length()).split("/");
        for (int i = 1; i < arr.length; ++i) {
            linLayout.addView(getPathTextView());
            linLayout.addView(createPathButton(arr[i], ++index));
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.ViewId.scrollViewPath);

        // Delayed so the new buttons are laid out before scrolling, which keeps the deepest folder
        // in view.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {

                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

    public PanelFolderBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A later instance replaces this reference, so the nested classes work on the newest
        // browser.
        currentInstance = new WeakReference<>(this);

        currentPath = Preferences.getInstance(getContext()).get(Preferences.PrefKey.
                PanelFolderBrowser_CurrentParentFolderPath, String.class);

        String tempPositionStack = Preferences.getInstance(getContext()).get(Preferences.PrefKey.
                PanelFolderBrowser_TopVisibleIndex, String.class);

        try {
            // The stack is stored as, for example, "/3/0/12"; splitting gives an empty first
            // element, so parsing starts at index 1. A missing value or a bad number is logged,
            // and the entries parsed before it are kept.
            String arr[] = tempPositionStack.split("/");

            for (int i = 1; i < arr.length; ++i) {
                positionStack.add(Integer.parseInt(arr[i]));
            }

        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.folder_browser, this, true);

        listView = (ListView) this.findViewById(R.ViewId.listViewFileFolders);

        this.setFocusableInTouchMode(true);
        this.requestFocus();

        // The first load does not use the position stack; it reads the saved first visible
        // position instead.
        loadFolder(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only the registered instance clears the reference, so detaching an older browser leaves
        // the newer one reachable.
        if (currentInstance != null && currentInstance.get() == this) {
            currentInstance.clear();
            currentInstance = null;
        }
    }

    /**
     * Writes currentPath, positionStack and the list's first visible row; the stack is encoded in
     * the form the constructor parses, for example 3, 0, 12 as "/3/0/12".
     */
    public void saveState() {
        String tempPositionStack = "";

        for (int i = 0; i < positionStack.size(); ++i) {
            tempPositionStack = String.format(Locale.US, "%s/%d", tempPositionStack, positionStack.get(i));
        }

        Preferences.getInstance(getContext()).
                set(Preferences.PrefKey.PanelFolderBrowser_CurrentParentFolderPath, currentPath, false).
                set(Preferences.PrefKey.PanelFolderBrowser_TopVisibleIndex, tempPositionStack, false).
                set(Preferences.PrefKey.PanelFolderBrowser_FirstVisiblePosition, listView.getFirstVisiblePosition(), true);
    }

    /**
     * Stored as each row's tag: the row position and entry name at bind time.
     */
    private static class FileTag {
        int index;
        String name;

        FileTag(int index, String name) {
            this.index = index;
            this.name = name;
        }
    }

    /**
     * Adapter over a LoadFolderTask's entries list, used directly as its backing list, with the
     * affiliate banner attached to one row when ads are on.
     */
    private static class FileListAdapter extends ArrayAdapter<String> {
        ArrayList<String> items;
        /**
         * Kept per adapter, so each new listing can add the banner again to its first inflated
         * row.
         */
        boolean bannerShown = false;

        public FileListAdapter(Context context, int textViewResourceId,
                               ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public String getItem(int i) {
            return items.get(i);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AppService ms = AppService.getInstance();
            PanelFolderBrowser fb = getActiveBrowser();

            // Without the service or a live browser, an empty placeholder view is returned.
            if (ms == null || fb == null)
                return new View(getContext());

            View v = convertView;

            // New rows get the shared click listener and a 75 dp height; recycled rows keep
            // theirs.
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listview_item_file_folder, parent, false);

                v.setOnClickListener(getItemClickListener(fb));

                int height = LibraryUtils.dpToPx(75);

                // the banner is added to the first created row only
                if (!ms.adFree && !bannerShown) {
                    LinearLayout linearLayout = (LinearLayout) v;
                    linearLayout.addView(new AffiliateBanner(getContext(), null));
                    bannerShown = true;
                    // The banner adds height in proportion to the list width, about 5 to 18; a
                    // list 1080 px wide adds 300 px to the row.
                    height += Math.round(getListView(fb).getWidth() * 0.277778);
                }

                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        height));
            }

            // When ads are off, a recycled row that still carries the banner as its second child
            // drops it and goes back to the plain 75 dp height.
            if (ms.adFree) {
                LinearLayout linearLayout = (LinearLayout) v;
                if (linearLayout.getChildCount() > 1) {
                    linearLayout.removeViewAt(1);
                    linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LibraryUtils.dpToPx(75)));
                }
            }

            TextView txtViewName = (TextView) v.findViewById(R.ViewId.textView_FileFolderName);

            String currentItem = getItem(position);
            String fileName = getItem(position);
            txtViewName.setText(fileName);

            // set icon
            {
                XImageView imgIcon = (XImageView) v.findViewById(R.ViewId.imageView_FileFolderIcon);

                // Entries of the virtual root are storage labels, always shown with the folder
                // icon.
                if (getCurrentPath(fb).equals("")) {

                    imgIcon.setImageResourceThroughGlide(R.drawable.folder);
                } else {

                    File f = new File(getCurrentPath(fb), fileName);
                    if (f.isDirectory()) {
                        imgIcon.setImageResourceThroughGlide(R.drawable.folder);
                    } else {
                        imgIcon.setImageResourceThroughGlide(R.drawable.audiotrack);
                    }
                }
            }

            // Set again on each bind because recycled rows are reused for other positions.
            v.setTag(new FileTag(position, currentItem));

            // Only the row named by currentLabel flashes, and the label is cleared first, so the
            // flash happens once per step up.
            if (getCurrentLabel(getActiveBrowser()) != null) {
                if (getCurrentLabel(getActiveBrowser()).equals(currentItem)) {

                    setCurrentLabel(getActiveBrowser(), null);

                    // animate background
                    int colorFrom = getActiveBrowser().getResources().getColor(R.color.listView_item_selected);
                    int colorTo = getContext().getResources().getColor(R.color.listView_item_normal);
                    ValueAnimator colorAnimation = ObjectAnimator.ofInt(v, "backgroundColor", colorFrom, colorTo);
                    colorAnimation.setDuration(500);
                    // Blends each ARGB channel linearly; for example, alpha going from 255 to 0 at
                    // fraction 0.5 gives round(127.5) = 128.
                    colorAnimation.setEvaluator(new TypeEvaluator() {
                        @Override
                        public Object evaluate(float fraction, Object startValue, Object endValue) {
                            int startA = Color.alpha((int) startValue);
                            int startR = Color.red((int) startValue);
                            int startG = Color.green((int) startValue);
                            int startB = Color.blue((int) startValue);

                            int endA = Color.alpha((int) endValue);
                            int endR = Color.red((int) endValue);
                            int endG = Color.green((int) endValue);
                            int endB = Color.blue((int) endValue);

                            return Color.argb(Math.round(startA + ((endA - startA) * fraction)),
                                    Math.round(startR + ((endR - startR) * fraction)),
                                    Math.round(startG + ((endG - startG) * fraction)),
                                    Math.round(startB + ((endB - startB) * fraction)));
                        }
                    });
                    colorAnimation.setRepeatCount(0);
                    colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
                    colorAnimation.start();
                } else {
                    v.setBackgroundColor(getContext().getResources().getColor(R.color.listView_item_normal));
                }
            }

            return v;
        }
    }

    /**
     * Lists one folder on a worker thread and installs the result in the browser, but only if that
     * folder is still the one shown when the work ends. Each instance runs once, started from
     * loadFolder.
     */
    private static class LoadFolderTask extends AsyncTask<String, Void, String> {

        /**
         * Progress markers that the delayed runnable from onPreExecute reads to decide whether to
         * show the progress bar.
         */
        private enum LoadState {
            STARTED,
            FIRST_COMPLETED,
            MIDDLE_COMPLETED,
            LAST_COMPLETED
        }

        /**
         * Filled in onPreExecute; file extensions are lower-cased before they are matched against
         * it.
         */
        private ArrayList<String> mediaExtensions = new ArrayList<>(10);
        /**
         * Built in doInBackground and then handed to the new adapter as its backing list.
         */
        ArrayList<String> entries = null;
        String folderPath = "";
        boolean restorePosition = false;
        /**
         * True when a removable storage root was found, so the virtual root lists both storage
         * labels.
         */
        boolean showBothRoots = false;
        String externalRootPath = "";
        LoadState loadState = LoadState.STARTED;

        LoadFolderTask(boolean showBothRoots, String externalRootPath) {
            this.showBothRoots = showBothRoots;
            this.externalRootPath = externalRootPath;
        }

        // collects visible folders and media files into entries; list() itself returns nothing
        private FilenameFilter fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File f = new File(dir, filename);
                if (!f.isHidden()) {
                    if (f.isDirectory()) {

                        entries.add(filename);

                    } else {
                        if (mediaExtensions.contains(LibraryUtils.getFileExtension(f, false).toLowerCase()))
                            entries.add(filename);
                    }
                }
                // Accepted names are added to entries above as a side effect, so every name is
                // rejected here and list() has nothing to build.
                return false;
            }
        };

        /**
         * Compares upper-cased names, which makes the order ignore case.
         */
        private Comparator<String> nameComparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.toUpperCase().compareTo(o2.toUpperCase());
            }
        };

        /**
         * Puts folders before files; Collections.sort is stable, so the earlier name order
         * survives within each group.
         */
        private Comparator<String> directoryComparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                File f1 = new File(folderPath, o1);
                File f2 = new File(folderPath, o2);

                Boolean b1 = f1.isDirectory();
                Boolean b2 = f2.isDirectory();
                // Boolean.compareTo orders false before true, so comparing b2 with b1 puts the
                // directory, the true side, first.
                return (b2.compareTo(b1));
            }
        };

        @Override
        protected String doInBackground(String... params) {

            // A null result tells onPostExecute that there is no browser to fill.
            PanelFolderBrowser fb = getActiveBrowser();
            if (fb == null)
                return null;

            folderPath = params[0];
            restorePosition = Boolean.valueOf(params[1]);

            loadState = LoadState.STARTED;

            // At the virtual root the entries are the storage labels rather than files.
            if (folderPath.equals("")) {

                if (showBothRoots) {
                    entries = AppUtils.getStrings(R.string.internal_storage, R.string.external_storage);
                } else {
                    entries = AppUtils.getStrings(R.string.internal_storage);
                }

            } else {

                // currentPath is checked again before each costly step, so a load the user has
                // already left stops early; its returned path then no longer matches, and
                // onPostExecute discards it.
                if (folderPath.equals(getCurrentPath(fb))) {

                    entries = new ArrayList<>(10);

                    File f = new File(folderPath);

                    //noinspection ResultOfMethodCallIgnored
                    f.list(fileFilter);

                    loadState = LoadState.FIRST_COMPLETED;

                    if (folderPath.equals(getCurrentPath(fb))) {
                        Collections.sort(entries, nameComparator);
                        loadState = LoadState.MIDDLE_COMPLETED;
                    } else {
                        return folderPath;
                    }

                    if (folderPath.equals(getCurrentPath(fb))) {
                        Collections.sort(entries, directoryComparator);
                    } else {
                        return folderPath;
                    }
                } else {
                    return folderPath;
                }
            }

            loadState = LoadState.LAST_COMPLETED;

            return folderPath;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            PanelFolderBrowser fb = getActiveBrowser();
            if (fb == null)
                return;

            // Drops loads whose browser is gone or whose folder is no longer the one shown, so
            // only the newest navigation fills the list.
            if (result == null)
                return;

            if (!result.equals(getCurrentPath(fb)))
                return;

            // The adapter is replaced rather than refilled, so each load starts with no banner
            // shown.
            setAdapter2(fb, new FileListAdapter(MainActivity.getInstance(), 0, entries));
            getListView(fb).setAdapter(getAdapter(fb));

            if (restorePosition) {

                try {
                    int index = 0;
                    // Depth is counted with the storage root written as two levels, Home and the
                    // storage label, so it lines up with the stack. Example:
                    // "/storage/emulated/0/Music" becomes "<home>/<internal storage>/Music", three
                    // parts, depth 2, and stack entry 2 is the row saved when a child of Music was
                    // opened.
                    if (!result.equals("")) {

                        String temp;

                        if (result.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            temp = result.replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(),
                                    AppUtils.getString(R.string.home) + "/" + AppUtils.getString(R.string.internal_storage));
                        } else if (result.startsWith(externalRootPath)) {
                            temp = result.replaceFirst(externalRootPath,
                                    AppUtils.getString(R.string.home) + "/" + AppUtils.getString(R.string.external_storage));
                        } else {
                            temp = "";
                        }

                        String[] arr = temp.split("/");

                        index = arr.length - 1;
                    }
                    // A depth beyond the stack throws; the exception is caught and logged, and the
                    // stack is then left untrimmed.
                    getListView(fb).setSelection((Integer) getPositionStack(fb).get(index));

                    // Entries at the restored depth and below are dropped, so the stack again
                    // holds one entry per ancestor of the shown folder.
                    while (getPositionStack(fb).size() > index) {
                        getPositionStack(fb).remove(getPositionStack(fb).size() - 1);
                    }
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }

            } else {

                // Without restore, the saved first visible row is applied once and then reset to
                // 0, so later loads start at the top unless a new value is stored.
                getListView(fb).setSelection(Preferences.
                        getInstance(AppUtils.getAppContext()).get(Preferences.PrefKey.PanelFolderBrowser_FirstVisiblePosition,
                        Integer.class));

                Preferences.
                        getInstance(AppUtils.getAppContext()).set(Preferences.PrefKey.PanelFolderBrowser_FirstVisiblePosition, 0, true);
            }

            getAdapter(fb).notifyDataSetChanged();

            ProgressBar progressBar = (ProgressBar) fb.findViewById(R.ViewId.progressBar);
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the worker starts.
            String[] exts = {"mp3", "3gp", "mp4", "m4a", "aac", "ts", "flac", "wav", "ogg", "mkv", "mp4", "webm", "avi", "flv"};

            mediaExtensions.addAll(Arrays.asList(exts));

            PanelFolderBrowser fb = getActiveBrowser();

            // Clearing the previous adapter also empties the entries list it wraps, so the old
            // listing disappears while the new one loads.
            if (getAdapter(fb) != null) {
                getAdapter(fb).clear();
                getAdapter(fb).notifyDataSetChanged();
            }

            // The path is captured now so that the delayed check can tell whether the user has
            // moved on.
            final ProgressBar progressBar = (ProgressBar) fb.findViewById(R.ViewId.progressBar);
            final PanelFolderBrowser browser = fb;
            final String path = getCurrentPath(fb);

            // show the progress bar only if listing is still running after a short delay
            progressBar.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // This is true while listing is still running or the name sort is still
                    // pending after 100 ms and its path is still current, so faster or abandoned
                    // loads never show the bar. onPostExecute hides it again.
                    if ((loadState == LoadState.STARTED || loadState == LoadState.FIRST_COMPLETED)
                            && path.equals(getCurrentPath(browser))) {
                        progressBar.setVisibility(VISIBLE);
                    }
                }
            }, 100);
        }
    }

    /**
     * The static nested classes hold no outer reference, so these accessors take the browser
     * explicitly to reach its private state.
     */
    static PanelFolderBrowser getActiveBrowser() {
        return getActiveInstance();
    }

    static String getCurrentPath(PanelFolderBrowser panelFolderBrowser) {
        return panelFolderBrowser.currentPath;
    }

    static ListView getListView(PanelFolderBrowser panelFolderBrowser) {
        return panelFolderBrowser.listView;
    }

    /**
     * Returns a raw list type, so callers cast its elements to Integer.
     */
    static ArrayList getPositionStack(PanelFolderBrowser panelFolderBrowser) {
        return panelFolderBrowser.positionStack;
    }

    static OnClickListener getItemClickListener(PanelFolderBrowser panelFolderBrowser) {
        return panelFolderBrowser.itemClickListener;
    }

    static String getCurrentLabel(PanelFolderBrowser panelFolderBrowser) {
        return panelFolderBrowser.currentLabel;
    }

    static void setCurrentPath(PanelFolderBrowser panelFolderBrowser, String path) {
        panelFolderBrowser.currentPath = path;
    }

    static void setCurrentLabel(PanelFolderBrowser panelFolderBrowser, String currentLabel) {
        panelFolderBrowser.currentLabel = currentLabel;
    }

    static FileListAdapter getAdapter(PanelFolderBrowser panelFolderBrowser) {
        return panelFolderBrowser.adapter;
    }

    static void setAdapter2(PanelFolderBrowser panelFolderBrowser, FileListAdapter adapter) {
        panelFolderBrowser.adapter = adapter;
    }

    /**
     * Wrapper used by the breadcrumb handler to step up without reloading.
     */
    static boolean tryNavigateUp(PanelFolderBrowser activeBrowser, boolean reload) {
        return activeBrowser.navigateUp(reload);
    }

    /**
     * Wrapper used by the click handlers to start a load, with restorePosition passed through as
     * reload.
     */
    static void reloadFolder(PanelFolderBrowser activeBrowser, boolean reload) {
        activeBrowser.loadFolder(reload);
    }
}
