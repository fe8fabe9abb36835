/*
 * Shows storage folders as a list, lets the user walk into and out of them, and starts playback
 * when an audio file is tapped. The empty path is a virtual root that lists storage labels; every
 * other path is absolute. Each navigation changes currentPath and calls loadFolder, which rebuilds
 * the breadcrumb buttons, saves state to Settings2, and starts FolderLoadTask on a thread pool.
 * The task lists and sorts entries in the background and installs them in a new FileListAdapter,
 * but only if its path still matches currentPath when it finishes. The static nested adapter and
 * task reach the live panel through a static weak reference, which is cleared on detach.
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

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AffiliateBannerPager;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.Settings2;
import com.priribex.musicplayer3d.Utils;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import static com.priribex.musicplayer3d.Utils.getStringById;
import static com.priribex.musicplayer3d.Utils.getStringsById;
import static com.priribex.musicplayer3d.Utils.logException;

public class FolderBrowserView extends RelativeLayout {

    /**
     * Points at the most recently constructed panel. getActiveInstance reads it, so the adapter
     * and task see null once the view is detached.
     */
    private static WeakReference<FolderBrowserView> instance = null;
    private ListView listView;
    private FileListAdapter adapter = null;
    /**
     * Empty string means the virtual root that lists storage labels. Otherwise it is an absolute
     * path with no trailing slash, built by joining names with "/".
     */
    private String currentPath;
    /**
     * Stack with one saved first-visible row per level entered. The click listener pushes onto it
     * before descending, and a restoring load reads and trims it.
     */
    private ArrayList<Integer> topVisiblePositions = new ArrayList<>(10);
    /**
     * Name of the folder just left by navigateUp. getView briefly highlights the row with this
     * name and then clears the field.
     */
    private String currentFolderLabel = null;
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // getView sets this tag on every bind, so it carries the row's current adapter
            // position and display name.
            FileTag tag = (FileTag) v.getTag();
            File file = new File(getCurrentPath(FolderBrowserView.this), tag.name);
            // Tapping a file plays the folder. Every non-directory entry in displayed order
            // becomes the playlist, and the clicked row's adapter position and name are passed
            // along.
            if (file.isFile()) {
                ArrayList<String> files = new ArrayList<>(10);

                for (int i = 0; i < getAdapter(FolderBrowserView.this).items.size(); i++) {
                    file =
                            new File(getCurrentPath(FolderBrowserView.this), getAdapter(FolderBrowserView.this).items.get(i));
                    if (!file.isDirectory())
                        files.add(getAdapter(FolderBrowserView.this).items.get(i));
                }

                PlaybackEngine.getInstanceOrNull().loadPlaylist(getCurrentPath(FolderBrowserView.this),
                        files, tag.position, tag.name, false, true);
            } else {
                // Saves the current list's scroll row before descending, so a later restoring load
                // can return to it.
                getTopVisiblePositions(FolderBrowserView.this).
                        add(getListView(FolderBrowserView.this).getFirstVisiblePosition());
                // At the root, entries are labels rather than folder names, so each one is mapped
                // to its storage root path.
                if (getCurrentPath(FolderBrowserView.this).equals("")) {
                    if (tag.name.equals(getStringById(R.string.internal_storage))) {
                        setCurrentPath(FolderBrowserView.this, Environment.getExternalStorageDirectory().getAbsolutePath());
                    } else if (tag.name.equals(getStringById(R.string.external_storage))) {
                        setCurrentPath(FolderBrowserView.this, getExternalRoot(FolderBrowserView.this.getContext()));
                    }
                } else
                    setCurrentPath(FolderBrowserView.this, getCurrentPath(FolderBrowserView.this) + "/" + tag.name);
                // restoreScroll is false, so the folder just entered starts from the saved
                // first-visible position, which loadFolder resets to 0.
                reloadPanel(FolderBrowserView.this, false);
            }
        }
    };

    public FolderBrowserView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registered before loadFolder, because FolderLoadTask looks the panel up through this
        // reference.
        instance = new WeakReference<>(this);

        currentPath = Settings2.getInstance(getContext())
                .get(Settings2.PreferenceKey.PanelFolderBrowser_CurrentParentFolderPath, String.class);

        // The value is stored as "/3/12", with a leading slash. Splitting gives ["", "3", "12"],
        // so the loop starts at 1 and the stack becomes [3, 12]. A null or non-numeric value is
        // caught and logged, and positions parsed before the failure stay.
        String temp = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.PanelFolderBrowser_TopVisibleIndex,
                String.class);
        try {
            String[] positions = temp.split("/");
            for (int i = 1; i < positions.length; i++) {
                topVisiblePositions.add(Integer.parseInt(positions[i]));
            }
        } catch (Exception ex) {
            logException(ex);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.folder_browser, this, true);

        listView = (ListView) findViewById(R.id.listViewFileFolders);

        setFocusableInTouchMode(true);
        requestFocus();

        // The adapter is still null here, so loadFolder keeps the saved first-visible row from the
        // last session, and onPostExecute applies it.
        loadFolder(false);
    }

    private static FolderBrowserView getInstance() {
        return instance == null ? null : instance.get();
    }

    // Looks for a removable storage root, first under /storage, then via the app's external music dirs
    private static String findExternalRoot(Context context) {
        String externalRootPath = "";
        File[] rootFolders = new File("/storage").listFiles();
        if (rootFolders != null) {
            // A /storage entry is accepted only if its path lacks "emulated", "sdcard" and "self"
            // and it can be listed. Otherwise the path is reset to "" at the end of the iteration,
            // so a loop that finds nothing leaves it empty.
            for (int i = 0; i < rootFolders.length; i++) {
                File folder = rootFolders[i];
                if (folder != null) {
                    externalRootPath = folder.getAbsolutePath();
                    if (!externalRootPath.contains("emulated") && !externalRootPath.contains("sdcard") && !externalRootPath.contains("self")) {
                        File rootFolder = new File(externalRootPath);
                        if (rootFolder.listFiles() != null) {
                            break;
                        }
                    }
                }
                externalRootPath = "";
            }
        }

        if (externalRootPath.length() == 0) {
            // Fallback: a non-emulated app music dir such as
            // /storage/card1/Android/data/pkg/files/Music splits into ["", "storage", "card1",
            // ...]. That gives the candidate "/storage/card1", which is returned if it can be
            // listed.
            File[] files = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i] != null && !files[i].getAbsolutePath().contains("emulated")) {
                        String root[] = files[i].getAbsolutePath().split("/");
                        if (root.length >= 3) {
                            String candidatePath = String.format(Locale.US, "/%s/%s", root[1], root[2]);
                            if (new File(candidatePath).listFiles() != null) {
                                return candidatePath;
                            }
                        }
                    }
                }
            }
        }
        // Returns "" when neither search finds a root. Every call scans the disk again.
        return externalRootPath;
    }

    /**
     * Returns false at the virtual root. Leaving a storage root goes back to "" and records that
     * root's label. Deeper paths drop their last segment: "/a/b/Rock" becomes "/a/b" with the
     * label "Rock". Passing reload false lets the breadcrumb step up several levels before loading
     * once.
     */
    private boolean navigateUp(boolean reload) {
        if (currentPath.equals(""))
            return false;

        if (currentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            currentPath = "";
            currentFolderLabel = getStringById(R.string.internal_storage);
        } else if (currentPath.equals(findExternalRoot(getContext()))) {
            currentPath = "";
            currentFolderLabel = getStringById(R.string.external_storage);
        } else {
            String[] folders = currentPath.split("/");
            currentPath = "";
            for (int i = 1; i < folders.length - 1; i++) {
                currentPath += "/" + folders[i];
            }
            currentFolderLabel = folders[folders.length - 1];
        }

        if (reload)
            loadFolder(true);

        return true;
    }

    /**
     * Goes up one level and reloads. Returns false, doing nothing, at the virtual root.
     */
    public boolean goUp() {
        return navigateUp(true);
    }

    /**
     * Builds the green ">>>" separator placed between breadcrumb buttons.
     */
    private TextView getPathTextView() {
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(MainActivity.getInstance());
        textView.setLayoutParams(btnLp);
        textView.setTextColor(Color.argb(0xFF, 0x00, 0xFF, 0x00));
        textView.setScaleX(0.7f);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(">>>");
        return textView;
    }

    /**
     * index is the crumb's depth: 0 for Home, 1 for the storage root, then 2, 3 and so on for each
     * folder below it. The tag stores it as an Integer.
     */
    private Button createPathButton(String name, int index) {
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        Button button = new Button(MainActivity.getInstance());
        button.setLayoutParams(btnLp);
        button.setMinWidth(UiUtils.dpToPx(5));
        button.setMinimumWidth(UiUtils.dpToPx(5));
        final int padding = UiUtils.dpToPx(10);
        button.setPadding(padding, padding, padding, padding);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(Color.GREEN);
        button.setAllCaps(false);
        button.setText(name);
        button.setTag(index);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout layout =
                        (LinearLayout) FolderBrowserView.this.findViewById(R.id.panelButtonPath);
                boolean reload = false;

                // Walks the crumbs from the right. Each Button before the clicked one costs one
                // navigateUp with no reload. For example, with Home(0), Internal(1), Music(2),
                // Rock(3), clicking Internal goes up twice and then reloads once with scroll
                // restore. Clicking the last crumb breaks at once, so nothing reloads.
                for (int i = layout.getChildCount() - 1; i >= 0; i--) {
                    if (layout.getChildAt(i).getClass().equals(Button.class)) {
                        if (layout.getChildAt(i).getTag().equals(v.getTag()))
                            break;

                        FolderBrowserView.tryNavigateUp(FolderBrowserView.this, false);
                        reload = true;
                    }
                }

                if (reload)
                    FolderBrowserView.reloadPanel(FolderBrowserView.this, true);
            }
        });
        return button;
    }

    private void loadFolder(boolean restoreScroll) {
        listView.setFastScrollEnabled(true);

        rebuildPathButtons();

        // The external root and its availability are computed now on the UI thread. Task
        // parameters are strings, so the flag travels as "true" or "false".
        new FolderLoadTask(isExternalRootAvailable(getContext()), findExternalRoot(getContext()))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{currentPath, Boolean.toString(restoreScroll)});


        // Runs before the task's result can be posted, so the stored first-visible row still
        // describes the list being left.
        saveState();
        // The row just saved belongs to the parent list, so an entered folder starts at the top.
        if (!restoreScroll && adapter != null)
            Settings2.getInstance(getContext()).
                    set(Settings2.PreferenceKey.PanelFolderBrowser_FirstVisiblePosition, 0, true);
    }

    private void rebuildPathButtons() {
        LinearLayout layout =
                (LinearLayout) FolderBrowserView.this.findViewById(R.id.panelButtonPath);
        layout.removeAllViews();
        // Home, at level 0, is always present. At the root it is the only crumb.
        layout.addView(createPathButton(getStringById(R.string.home), 0));
        int level = 0;
        String rootPath = "";
        if (currentPath.equals(""))
            return;
        else if (currentPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            layout.addView(getPathTextView());
            layout.addView(createPathButton(getStringById(R.string.internal_storage), ++level));
        } else if (currentPath.startsWith(findExternalRoot(getContext()))) {
            rootPath = findExternalRoot(getContext());
            layout.addView(getPathTextView());
            layout.addView(createPathButton(getStringById(R.string.external_storage), ++level));
        }

        // Adds one crumb per folder below the root. With the root "/storage/emulated/0" and the
        // path ".../Music/Rock", the remainder "/Music/Rock" splits into ["", "Music", "Rock"],
        // giving Music(2) and Rock(3). These levels match the step count the crumb click handler
        // uses.
        String[] folders = currentPath.substring(rootPath.length()).split("/");
        for (int i = 1; i < folders.length; i++) {
            layout.addView(getPathTextView());
            layout.addView(createPathButton(folders[i], ++level));
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scrollViewPath);
        // Scrolls to the right end after a 100 ms delay, once the new buttons are in place, so the
        // current folder's crumb is visible.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 100);
    }

    /**
     * Decides whether the root listing includes the external storage label.
     */
    private static boolean isExternalRootAvailable(Context context) {
        String externalRoot = findExternalRoot(context);

        File root = new File(externalRoot);
        return root.exists();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing the reference makes any running task or adapter bind see no panel and skip its
        // work.
        if (instance != null)
            instance.clear();
        instance = null;
    }

    public void saveState() {
        // Joins the stack as "/a/b/c", the format the constructor parses. An empty stack gives "".
        String strVisibleIndexes = "";
        for (int i = 0; i < topVisiblePositions.size(); i++)
            strVisibleIndexes = String.format(Locale.US, "%s/%d", strVisibleIndexes,
                    topVisiblePositions.get(i));

        Settings2.getInstance(getContext()).
                set(Settings2.PreferenceKey.PanelFolderBrowser_CurrentParentFolderPath, currentPath, false).
                set(Settings2.PreferenceKey.PanelFolderBrowser_TopVisibleIndex, strVisibleIndexes, false).
                set(Settings2.PreferenceKey.PanelFolderBrowser_FirstVisiblePosition, listView.getFirstVisiblePosition(), true);
    }

    /**
     * Row adapter over the task's entry list. Only the first row inflated per adapter instance can
     * carry the banner.
     */
    private static class FileListAdapter extends ArrayAdapter<String> {
        ArrayList<String> items;
        boolean panelAdded = false;

        public FileListAdapter(Context context, int resource, ArrayList<String> items) {
            super(context, resource, items);
            this.items = items;
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppService activity = AppService.getInstance();
            FolderBrowserView fbv = getActiveInstance();

            // Without the service or a live panel, a blank view is returned instead of a bound
            // row.
            if (activity == null || fbv == null)
                return new View(getContext());

            View v = convertView;
            // New rows get the shared click listener and a 75 dp height. For a user who has not
            // purchased, the first inflated row also gets a banner pager, and its height grows by
            // the list width × 0.277778. For example, a 1080 px wide list adds 300 px.
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listview_item_file_folder, parent, false);
                v.setOnClickListener(FolderBrowserView.getItemClickListener(fbv));
                int height = UiUtils.dpToPx(75);

                if (!activity.purchased && !panelAdded) {
                    ((LinearLayout) v).addView(new AffiliateBannerPager(getContext(), null));
                    panelAdded = true;
                    int bannerHeight = (int) Math.round((double) getListView(fbv).getWidth() * 0.277778);
                    height += bannerHeight;
                }

                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
                v.setLayoutParams(layoutParams);
            }

            // After purchase, a recycled row that still holds the banner loses it, at child 1, and
            // returns to 75 dp.
            if (activity.purchased) {
                LinearLayout parentLayout = (LinearLayout) v;
                if (parentLayout.getChildCount() > 1) {
                    parentLayout.removeViewAt(1);
                    parentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(75)));
                }
            }

            TextView textView = (TextView) v.findViewById(R.id.textView_FileFolderName);
            String itemName = getItem(position);
            textView.setText(getItem(position));

            XImageView imageView = (XImageView) v.findViewById(R.id.imageView_FileFolderIcon);
            // Root entries are storage labels, so they always get the folder icon. Elsewhere the
            // file on disk decides between the folder and track icons.
            if (getCurrentPath(fbv).equals("")) {
                imageView.setImageResourceThroughGlide(R.drawable.folder);
            } else {
                File file = new File(getCurrentPath(fbv), itemName);
                imageView.setImageResourceThroughGlide(file.isDirectory() ? R.drawable.folder :
                        R.drawable.audiotrack);
            }

            v.setTag(new FileTag(position, itemName));

            // Only while a label is pending: the matching row fades from the selected to the
            // normal color over 500 ms, and the label is cleared so just one row flashes. Other
            // rows get the normal color.
            if (getCurrentFolderLabel(getActiveInstance()) != null) {
                if (getCurrentFolderLabel(getActiveInstance()).equals(itemName)) {
                    setCurrentFolderLabel(FolderBrowserView.getActiveInstance(), null);

                    ValueAnimator colorAnimation = ObjectAnimator.ofInt(v, "backgroundColor",
                            getActiveInstance().getResources().getColor(R.color.listView_item_selected),
                            getContext().getResources().getColor(R.color.listView_item_normal));
                    colorAnimation.setDuration(500);
                    // Interpolates each ARGB channel linearly. For example, red going from 200 to
                    // 100 at fraction 0.5 gives 150.
                    colorAnimation.setEvaluator(new TypeEvaluator() {
                        public Object evaluate(float fraction, Object startValue, Object endValue) {
                            int startA = Color.alpha((Integer) startValue);
                            int startR = Color.red((Integer) startValue);
                            int startG = Color.green((Integer) startValue);
                            int startB = Color.blue((Integer) startValue);

                            int endA = Color.alpha((Integer) endValue);
                            int endR = Color.red((Integer) endValue);
                            int endG = Color.green((Integer) endValue);
                            int endB = Color.blue((Integer) endValue);

                            return Color.argb(
                                    Math.round(startA + fraction * (endA - startA)),
                                    Math.round(startR + fraction * (endR - startR)),
                                    Math.round(startG + fraction * (endG - startG)),
                                    Math.round(startB + fraction * (endB - startB)));
                        }
                    });
                    // With a repeat count of 0 the animation runs once.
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
     * Static accessors through which listeners and the static nested classes read and change the
     * panel's private state.
     */
    static ArrayList<Integer> getTopVisiblePositions(FolderBrowserView panel) {
        return panel.topVisiblePositions;
    }

    static String getCurrentPath(FolderBrowserView panel) {
        return panel.currentPath;
    }

    static String getCurrentFolderLabel(FolderBrowserView panel) {
        return panel.currentFolderLabel;
    }

    static ListView getListView(FolderBrowserView panel) {
        return panel.listView;
    }

    static FileListAdapter getAdapter(FolderBrowserView panel) {
        return panel.adapter;
    }

    static OnClickListener getItemClickListener(FolderBrowserView panel) {
        return panel.itemClickListener;
    }

    static void setCurrentPath(FolderBrowserView panel, String currentPath) {
        panel.currentPath = currentPath;
    }

    static void setCurrentFolderLabel(FolderBrowserView panel, String currentFolderLabel) {
        panel.currentFolderLabel = currentFolderLabel;
    }

    static void setAdapter2(FolderBrowserView panel, FileListAdapter adapter) {
        panel.adapter = adapter;
    }

    static boolean tryNavigateUp(FolderBrowserView panel, boolean reload) {
        return panel.navigateUp(reload);
    }

    static void reloadPanel(FolderBrowserView panel, boolean restoreScroll) {
        panel.loadFolder(restoreScroll);
    }

    static FolderBrowserView getActiveInstance() {
        return getInstance();
    }

    static String getExternalRoot(Context context) {
        return findExternalRoot(context);
    }

    /**
     * Lists a folder off the UI thread. It takes [path, restoreScroll] as strings and returns the
     * path it worked on, or null when there is no panel. loadState records progress so
     * onPreExecute can decide whether to show the spinner.
     */
    private static class FolderLoadTask
            extends AsyncTask<String, Void, String> {

        private enum LoadState {
            STARTED, FIRST_COMPLETED, MIDDLE_COMPLETED, LAST_COMPLETED
        }

        String folderPath = "";
        boolean restoreScroll = false;
        boolean showBothRoots = false;
        String externalRoot = "";
        LoadState loadState = LoadState.STARTED;
        /**
         * Lowercase extensions a file needs to be listed; filled in onPreExecute.
         */
        private ArrayList<String> audioExtensions = new ArrayList<>(10);

        FolderLoadTask(boolean showBothRoots, String externalRoot) {
            this.showBothRoots = showBothRoots;
            this.externalRoot = externalRoot;
        }

        /**
         * Filled by fileFilter in the background, then handed to the new adapter in onPostExecute.
         */
        ArrayList<String> entries = null;

        /**
         * Used only for its side effect. It adds names of non-hidden directories, and of files
         * whose lowercased extension is in audioExtensions, to entries. It always returns false,
         * so the array that dir.list returns stays empty.
         */
        private FilenameFilter fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);

                if (file.isHidden())
                    return false;

                if (file.isDirectory())
                    entries.add(filename);
                else {
                    if (audioExtensions.contains(UiUtils.getFileExtension(file, false).toLowerCase()))
                        entries.add(filename);
                }

                return false;
            }
        };

        /**
         * Case-insensitive name order, done by comparing uppercased copies.
         */
        private Comparator<String> nameComparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                o1 = o1.toUpperCase();
                o2 = o2.toUpperCase();
                return o1.compareTo(o2);
            }
        };

        /**
         * The arguments are swapped, so true (a directory) sorts before false. Collections.sort is
         * stable, so the earlier name order stays within each group. Each comparison checks the
         * disk twice.
         */
        private Comparator<String> directoryFirstComparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                File file1 = new File(folderPath, o1);
                File file2 = new File(folderPath, o2);

                Boolean isDirectory1 = file1.isDirectory();
                Boolean isDirectory2 = file2.isDirectory();

                return isDirectory2.compareTo(isDirectory1);
            }
        };

        @Override
        protected String doInBackground(String... strings) {

            FolderBrowserView panel = getActiveInstance();
            if (panel == null)
                return null;

            folderPath = strings[0];
            restoreScroll = Boolean.valueOf(strings[1]);

            loadState = LoadState.STARTED;
            // The root lists labels, adding external storage only when its root exists.
            if (folderPath.equals("")) {
                if (showBothRoots)
                    entries = getStringsById(R.string.internal_storage, R.string.external_storage);
                else
                    entries = getStringsById(R.string.internal_storage);
            } else {
                // Before each costly step the task checks that the panel still shows this path. If
                // the user has moved on, it returns early, and onPostExecute discards the result.
                if (!folderPath.equals(getCurrentPath(panel)))
                    return folderPath;
                entries = new ArrayList<>(10);
                File dir = new File(folderPath);
                dir.list(fileFilter);
                loadState = LoadState.FIRST_COMPLETED;

                if (!folderPath.equals(getCurrentPath(panel)))
                    return folderPath;
                Collections.sort(entries, nameComparator);
                loadState = LoadState.MIDDLE_COMPLETED;

                if (!folderPath.equals(getCurrentPath(panel)))
                    return folderPath;
                Collections.sort(entries, directoryFirstComparator);
            }
            loadState = LoadState.LAST_COMPLETED;
            return folderPath;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            FolderBrowserView panel = getActiveInstance();
            if (panel == null)
                return;

            // Drops the result when there is no panel, when the task returned null, or when the
            // path is stale.
            if (s == null)
                return;
            if (!s.equals(getCurrentPath(panel)))
                return;

            setAdapter2(panel, new FileListAdapter(MainActivity.getInstance(),
                    0, entries));

            getListView(panel).setAdapter(getAdapter(panel));


            // index is the folder's depth: the storage root is replaced by "Home/label", and the
            // slashes are counted. With labels Home and Internal, the internal root plus "/Music"
            // gives three parts, so index 2. That is the row pushed when Music was left. The stack
            // is then trimmed to that size. If the stack is too short, get throws, and the
            // exception is logged with no trim.
            if (restoreScroll) {
                int index = 0;
                try {
                    if (!s.equals("")) {
                        String displayPath = "";
                        if (s.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            displayPath = s.replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(),
                                    getStringById(R.string.home) + "/" + getStringById(R.string.internal_storage));
                        } else if (s.startsWith(externalRoot)) {
                            displayPath = s.replaceFirst(externalRoot,
                                    getStringById(R.string.home) + "/" + getStringById(R.string.external_storage));
                        }

                        index = displayPath.split("/").length - 1;
                    }
                    getListView(panel).setSelection(getTopVisiblePositions(panel).get(index));

                    //Trim unnecessary saved first visible positions
                    while (getTopVisiblePositions(panel).size() > index)
                        getTopVisiblePositions(panel).remove(getTopVisiblePositions(panel).size() - 1);
                } catch (Exception ex) {
                    logException(ex);
                }
            } else {
                // Applies the saved row once, then resets it to 0 so later loads do not reuse it.
                getListView(panel).setSelection(Settings2.getInstance(Utils.getContext()).
                        get(Settings2.PreferenceKey.PanelFolderBrowser_FirstVisiblePosition, Integer.class).intValue());

                Settings2.getInstance(Utils.getContext()).
                        set(Settings2.PreferenceKey.PanelFolderBrowser_FirstVisiblePosition, 0, true);
            }

            getAdapter(panel).notifyDataSetChanged();

            // Hides the spinner that onPreExecute may have shown.
            ProgressBar progressBar = (ProgressBar) panel.findViewById(R.id.progressBar);
            progressBar.setVisibility(INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work, so audioExtensions is ready before
            // fileFilter runs.
            String[] extensions = {"mp3", "3gp", "mp4", "m4a", "aac", "ts", "flac", "wav", "ogg", "mkv",
                    "mp4", "webm", "avi", "flv"};
            audioExtensions.addAll(Arrays.asList(extensions));

            FolderBrowserView panel = getActiveInstance();

            // Empties the old list right away, so stale rows are not shown while the new folder
            // loads.
            if (getAdapter(panel) != null) {
                getAdapter(panel).clear();
                getAdapter(panel).notifyDataSetChanged();
            }

            final ProgressBar progressBar = (ProgressBar) panel.findViewById(R.id.progressBar);
            // Shows the spinner only if, after 100 ms, the task has not yet finished listing the
            // directory, so fast loads never flash it.
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadState == LoadState.STARTED ||
                            loadState == LoadState.FIRST_COMPLETED)
                        progressBar.setVisibility(VISIBLE);
                }
            }, 100);
        }

        /**
         * Returns the task's live extension list.
         */
        static ArrayList getAudioExtensions(FolderLoadTask task) {
            return task.audioExtensions;
        }
    }

    /**
     * View tag for each row: its adapter position and display name, read by the item click
     * listener.
     */
    private static class FileTag {
        int position;
        String name;

        FileTag(int position, String name) {
            this.position = position;
            this.name = name;
        }
    }

}
