/*
 * Shows a browsable list of folders and playable media files. The list starts from a virtual root
 * that offers internal storage, and also external storage when the root found by findStorageRoot
 * exists. loadFolder rebuilds the breadcrumb bar from currentPath, starts a FolderScanTask on the
 * thread pool and then saves state. The task lists and sorts names off the UI thread; if
 * currentPath has not changed meanwhile, it installs a new FolderAdapter and restores the scroll
 * position. Opening a folder pushes the list's first visible row onto positionStack, and going
 * back or tapping a breadcrumb walks currentPath up and pops that stack. The static adapter and
 * task reach the panel through a weak reference to the newest instance.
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

import com.priribex.musicplayer3d.R;
import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.AffiliateBanner;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class PanelFolderBrowser extends RelativeLayout {
    /**
     * Set as the tag of every bound row; the click listener reads path to locate the tapped entry
     * under currentPath.
     */
    private static class ItemTag {
        int index;
        String path;

        ItemTag(int index, String path) {
            this.index = index;
            this.path = path;
        }
    }

    /**
     * getItem and getCount read items directly, the same list the scan task filled and handed in.
     */
    private static class FolderAdapter extends ArrayAdapter<String> {
        ArrayList<String> items;

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Kept per adapter, and onPostExecute builds a new adapter for every folder load, so only
         * the first row inflated for each listing receives the banner.
         */
        boolean bannerAdded = false;

        public FolderAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppService service = AppService.getInstance();
            PanelFolderBrowser browser = PanelFolderBrowser.getInstance();

            // Everything below needs both the service and the panel, so an empty placeholder view
            // is returned when either is gone.
            if(service==null || browser==null) return new View(getContext());

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.folder_browser_row, parent, false);
                // The listener is attached only at inflation; recycled rows keep it and are told
                // apart by the ItemTag set further down.
                convertView.setOnClickListener(browser.itemClickListener);

                int viewHeight = AndroidUtils.dpToPx(75);
                // only the first inflated row gets the banner
                if(!service.purchased && !bannerAdded) {
                    AffiliateBanner adBanner = new AffiliateBanner(getContext(), null);
                    ((LinearLayout)convertView).addView(adBanner);
                    bannerAdded = true;
                    // The banner row grows by a share of the list width: a 720 px wide list adds
                    // round(720 * 0.277778) = 200 px to the 75 dp base.
                    viewHeight += (int)Math.round(browser.listView.getWidth()*0.277778);
                }

                // AbsListView.LayoutParams fixes each row's height, which is what makes the banner
                // row taller than plain rows.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
            }

            // After a purchase, a recycled row that still holds the banner as child 1 loses it and
            // is set back to the plain 75 dp height.
            if(service.purchased) {
                LinearLayout li = (LinearLayout) convertView;
                if(li.getChildCount()>1) {
                    li.removeViewAt(1);
                    li.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            AndroidUtils.dpToPx(75)));
                }
            }


            TextView textView = (TextView) convertView.findViewById(R.id.item_text);
            String filename = getItem(position);
            textView.setText(getItem(position));

            XImageView icon = (XImageView) convertView.findViewById(R.id.item_icon);
            // At the virtual root the items are storage labels, not file names, so they always get
            // the folder icon.
            if (browser.currentPath.equals("")) {
                icon.setImageResourceThroughGlide(R.drawable.folder_icon);
            } else {
                File f = new File(browser.currentPath, filename);
                // isDirectory is checked on disk for each bind to choose between the folder and
                // audio icons.
                icon.setImageResourceThroughGlide(f.isDirectory() ? R.drawable.folder_icon : R.drawable.audio_file_icon);
            }
            convertView.setTag(new ItemTag(position, filename));
            // navigateUp stores the name of the folder just left. The first row bound with that
            // name clears it and fades from the highlight colour to the normal background over 500
            // ms. While it is still pending, other rows are reset to the normal background.
            if (PanelFolderBrowser.getInstance().lastFolderName != null) {
                if (PanelFolderBrowser.getInstance().lastFolderName.equals(filename)) {
                    PanelFolderBrowser.getInstance().lastFolderName = null;
                    // highlight the folder we just came back from
                    final ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofInt(convertView, "backgroundColor",
                            PanelFolderBrowser.getInstance().getResources().getColor(R.color.folder_row_highlight),
                            this.getContext().getResources().getColor(R.color.folder_row_background));
                    backgroundColorAnimator.setDuration(500);
                    // Each ARGB channel is interpolated on its own. For example, a red channel
                    // going from 200 to 100 at fraction 0.5 gives round(200 + (100 - 200) * 0.5) =
                    // 150.
                    backgroundColorAnimator.setEvaluator(new TypeEvaluator() {
                        @Override
                        public Object evaluate(float fraction, Object startValue, Object endValue) {
                            int startInt = (Integer) startValue;
                            int startA = Color.alpha(startInt);
                            int startR = Color.red(startInt);
                            int startG = Color.green(startInt);
                            int startB = Color.blue(startInt);

                            int endInt = (Integer) endValue;
                            int endA = Color.alpha(endInt);
                            int endR = Color.red(endInt);
                            int endG = Color.green(endInt);
                            int endB = Color.blue(endInt);

                            return Color.argb(Math.round(startA + (endA - startA) * fraction),
                                    Math.round(startR + (endR - startR) * fraction),
                                    Math.round(startG + (endG - startG) * fraction),
                                    Math.round(startB + (endB - startB) * fraction));
                        }
                    });
                    backgroundColorAnimator.setRepeatCount(0);
                    backgroundColorAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    backgroundColorAnimator.start();
                } else {
                    convertView.setBackgroundColor(this.getContext().getResources().getColor(R.color.folder_row_background));
                }
            }
            return convertView;
        }
    }

    /**
     * Receives the path and the restore-scroll flag as two strings. It returns the scanned path,
     * or null when the panel is gone. results is filled as a side effect of the file filter.
     */
    private static class FolderScanTask extends AsyncTask<String, Void, String> {
        /**
         * Read by the delayed runnable posted in onPreExecute, so the spinner only appears while
         * the scan is still at the listing or the name sort.
         */
        private enum ScanState {
            STARTED,
            FIRST_COMPLETED,
            MIDDLE_COMPLETED,
            LAST_COMPLETED
        }
        private ArrayList<String> extensions = new ArrayList<>(10);
        ArrayList<String> results = null;
        String scanPath = "";
        boolean restoreScroll = false;
        int firstVisiblePosition = 0;
        /**
         * Decides whether the virtual root also lists the external storage label.
         */
        boolean includeAppRoot = false;
        String appRootPath = "";
        FolderScanTask(boolean includeAppRoot, String appRootPath) {
            this.includeAppRoot = includeAppRoot;
            this.appRootPath = appRootPath;
        }

        ScanState state = ScanState.STARTED;
        @Override
        protected String doInBackground(String... params) {
            PanelFolderBrowser browser = PanelFolderBrowser.getInstance();
            if(browser==null) return null;
            //params[0] = scan path
            scanPath = params[0];
            // params[1] is Boolean.toString of loadFolder's restoreScrollLocation.
            restoreScroll = Boolean.valueOf(params[1]);

            state = ScanState.STARTED;
            // The virtual root needs no disk access; its items are just the storage labels.
            if(scanPath.equals("")) {
                if(includeAppRoot) {
                    results = CommonUtils.getStrings(R.string.folder_internal_storage, R.string.folder_external_storage);
                } else {
                    results = CommonUtils.getStrings(R.string.folder_internal_storage);
                }
            } else {
                //scan files
                //check
                if(!scanPath.equals(browser.currentPath)) return scanPath;
                results = new ArrayList<>(10);
                // list() is called only for its side effect: the filter adds accepted names to
                // results and always returns false.
                new File(scanPath).list(fileFilter);
                state = ScanState.FIRST_COMPLETED;
                // sort
                if(!scanPath.equals(browser.currentPath)) return scanPath;
                Collections.sort(results, nameComparator);
                state = ScanState.MIDDLE_COMPLETED;
                //another sort
                if(!scanPath.equals(browser.currentPath)) return scanPath;
                // Collections.sort is stable, so sorting by name first and then directory-first
                // leaves folders before files, each group in case-insensitive name order.
                Collections.sort(results, directoryFirstComparator);
            }
            state = ScanState.LAST_COMPLETED;
            return scanPath;
        }

        @Override
        protected void onPostExecute(String resultPath) {
            String displayPath = "";
            super.onPostExecute(resultPath);
            PanelFolderBrowser browser = PanelFolderBrowser.getInstance();
            if(browser==null) return;
            if(resultPath==null) return;
            // A result for a path other than the current one is stale and discarded, so only the
            // latest navigation reaches the list.
            if(!resultPath.equals(browser.currentPath)) return;
            browser.adapter = new FolderAdapter(MainActivity.getInstance(),
                    0, results);
            browser.listView.setAdapter(browser.adapter);

            // The path's depth below the virtual root picks the stack entry. For example,
            // <internal root>/Music maps to Home/<internal label>/Music, which is three parts, so
            // stackCount is 2. That restores the row saved when a subfolder of Music was opened,
            // and the stack is then cut to two entries.
            if (restoreScroll) {
                try {
                    int stackCount = 0;
                    if (!resultPath.equals("")) {
                        if (resultPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            displayPath = resultPath.replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(),
                                    CommonUtils.getStringOrEmpty(R.string.folder_home) + "/" +
                                            CommonUtils.getStringOrEmpty(R.string.folder_internal_storage));
                        } else if (resultPath.startsWith(appRootPath)) {
                            displayPath = resultPath.replaceFirst(appRootPath,
                                    CommonUtils.getStringOrEmpty(R.string.folder_home) + "/" +
                                            CommonUtils.getStringOrEmpty(R.string.folder_external_storage));
                        }
                        stackCount = displayPath.split("/").length - 1;
                    }
                    browser.listView.setSelection(browser.positionStack.get(stackCount));
                    while (browser.positionStack.size() > stackCount)
                        browser.positionStack.remove(browser.positionStack.size() - 1);
                } catch (Exception ex) {
                    CommonUtils.logException(ex);
                }
            } else {
                // Fresh navigation uses the position read in onPreExecute. The click listener
                // stores 0 before descending, so a new folder opens at its top, while a freshly
                // built panel returns to where saveState left it.
                browser.listView.setSelection(firstVisiblePosition);
                //reset it; every folder load saves it again
                Preferences.getInstance(CommonUtils.getAppContext()).put(Preferences.PrefKey.PanelFolderBrowser_FirstVisiblePosition, 0, true);
            }
            browser.adapter.notifyDataSetChanged();
            ProgressBar progressBar = browser.findViewById(R.id.progressBar);
            // Hides the spinner whether or not the delayed runnable ever showed it.
            progressBar.setVisibility(INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Compared against lowercased file extensions in fileFilter.
            String[] salutedFormats = new String[]{
                    "mp3", "3gp", "mp4", "m4a", "aac", "ts", "flac", "wav", "ogg",
                    "mkv", "mp4", "webm", "avi", "flv"};
            extensions.addAll(Arrays.asList(salutedFormats));
            // This is read synchronously inside executeOnExecutor, before loadFolder's saveState
            // overwrites the same key with the outgoing list's position.
            firstVisiblePosition = Preferences.getInstance(CommonUtils.getAppContext()).get
                    (Preferences.PrefKey.PanelFolderBrowser_FirstVisiblePosition, Integer.class);
            PanelFolderBrowser browser = PanelFolderBrowser.getInstance();
            // The old rows are cleared so the previous folder's names are not shown while the new
            // scan runs.
            if (browser.adapter != null) {
                browser.adapter.clear();
                browser.adapter.notifyDataSetChanged();
            }
            final ProgressBar progressBar = browser.findViewById(R.id.progressBar);
            final String path = browser.currentPath;
            // After 100 ms, the spinner is shown only if the scan is still early and the user is
            // still on the same folder, so quick scans never flash it.
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if((state==ScanState.STARTED || state==ScanState.FIRST_COMPLETED)
                            && path.equals(browser.currentPath))
                        progressBar.setVisibility(VISIBLE);
                }
            }, 100);
        }

        /**
         * Hidden entries are skipped. Directories always pass, and files pass only when the
         * extension from AndroidUtils.getFileExtension, lowercased, is in extensions.
         */
        private FilenameFilter fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                if (!f.isHidden()) {
                    if (f.isDirectory()) {
                        results.add(name);
                    } else {
                        if (extensions.contains(AndroidUtils.getFileExtension(f, false).toLowerCase()))
                            results.add(name);
                    }
                }
                return false;
            }
        };

        private Comparator<String> nameComparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Uppercasing both names makes the ordering case-insensitive.
                return lhs.toUpperCase().compareTo(rhs.toUpperCase());
            }
        };

        private Comparator<String> directoryFirstComparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                File lhsFile = new File(scanPath, lhs);
                File rhsFile = new File(scanPath, rhs);
                // The operands are reversed so that true, a directory, sorts before false. Each
                // comparison checks two files on disk.
                return Boolean.valueOf(rhsFile.isDirectory()).compareTo(Boolean.valueOf(lhsFile.isDirectory()));
            }
        };
    }

    /**
     * Reassigned by every constructor, so the static helpers reach the newest panel;
     * onDetachedFromWindow clears it.
     */
    private static WeakReference<PanelFolderBrowser> currentInstance;
    private static PanelFolderBrowser getInstance(){
        return currentInstance==null? null: currentInstance.get();
    }

    /**
     * The empty string is the virtual root; otherwise an absolute path under a storage root,
     * extended by joining with "/".
     */
    private String currentPath;
    private ListView listView;
    /**
     * Holds one entry per level below the virtual root: the first visible row of each parent at
     * the moment a child folder was opened.
     */
    private ArrayList<Integer> positionStack = new ArrayList<>(10);
    public PanelFolderBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentInstance = new WeakReference<>(this);
        currentPath = Preferences.getInstance(getContext()).get
                (Preferences.PrefKey.PanelFolderBrowser_CurrentParentFolderPath, String.class);
        String savedPositions = Preferences.getInstance(getContext()).get
                (Preferences.PrefKey.PanelFolderBrowser_TopVisibleIndex, String.class);
        try {
            // The saved form is "/p0/p1/...", so parsing starts at index 1; "/4/12" restores [4,
            // 12]. A missing or malformed value is logged and leaves the stack short or empty.
            String[] split = savedPositions.split("/");
            for(int i=1; i<split.length; ++i) positionStack.add(Integer.parseInt(split[i]));
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_folder_browser, this, true);
        listView = findViewById(R.id.list);

        setFocusableInTouchMode(true);
        this.requestFocus();

        // Called with false, so the first listing uses the position stored by the last saveState.
        loadFolder(false);
    }

    /**
     * First looks in /storage for an entry whose path avoids "emulated", "sdcard" and "self" and
     * whose listing can be read. Failing that, it takes the first two segments of a non-emulated
     * app music directory, so /storage/X/Android/... yields /storage/X if that can be listed. The
     * search runs on every call.
     */
    private static String findStorageRoot(Context context) {
        File[] storageFolder = new File("/storage").listFiles();
        String appRootPath = "";
        if(storageFolder != null) {
            for (int i = 0; i < storageFolder.length; i++) {
                if (storageFolder[i] != null) {
                    String path = storageFolder[i].getAbsolutePath();
                    if (!path.contains("emulated") && !path.contains("sdcard") && !path.contains("self")) {
                        if (new File(path).listFiles() != null) {
                            appRootPath = path;
                            break;
                        }
                    }
                }
            }
        }

        if(appRootPath.length()==0) {
            File val[] = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
            if (val != null) {
                for (int i = 0; i < val.length; i++) {
                    if(val[i] != null && !val[i].getAbsolutePath().contains("emulated")) {
                        String[] temp = val[i].getAbsolutePath().split("/");
                        if(temp.length >= 3) {
                            String xpath = String.format(Locale.US, "/%s/%s", temp[1], temp[2]);
                            // A listing that returns null means the folder cannot be read, so that
                            // candidate is skipped.
                            if(new File(xpath).listFiles() != null) {
                                appRootPath = xpath;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return appRootPath;
    }

    /**
     * Reports whether the found root exists on disk; loadFolder uses this to decide whether the
     * virtual root offers external storage.
     */
    private static boolean isStorageAvailable(Context context) {
        return new File(findStorageRoot(context)).exists();
    }

    /**
     * Separator text placed before every breadcrumb button except Home.
     */
    private TextView getPathTextView() {
        TextView leaf = new TextView(MainActivity.getInstance());
        leaf.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        leaf.setTextColor(Color.argb(255, 0, 255, 0));
        leaf.setScaleX(0.7f);
        leaf.setTypeface(null, Typeface.BOLD);
        leaf.setText(">>>");
        return leaf;
    }

    private Button createPathButton(String buttonText, int index) {
        Button btn = new Button(MainActivity.getInstance());
        btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        btn.setMinWidth(AndroidUtils.dpToPx(5));
        btn.setMinimumWidth(AndroidUtils.dpToPx(5));
        int distance = AndroidUtils.dpToPx(10);
        btn.setPadding(distance, distance, distance, distance);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setTextColor(Color.GREEN);
        btn.setAllCaps(false);
        btn.setText(buttonText);
        // The tag is the button's position in the breadcrumb, from 0 for Home; the click handler
        // compares tags with this value.
        btn.setTag(index);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout linearLayout = findViewById(R.id.navigation_parent);
                boolean match = false;
                // go up once for every path button after the clicked one
                for(int i=linearLayout.getChildCount()-1; i>=0; --i) {
                    // An exact class match skips the TextView separators.
                    if(linearLayout.getChildAt(i).getClass().equals(Button.class)) {
                        if(linearLayout.getChildAt(i).getTag().equals(v.getTag())) break;
                        match = true;
                        navigateUp(false);
                    }
                }
                if(match) loadFolder(true);
            }
        });
        return btn;
    }
    /**
     * Returns false at the virtual root. Leaving either storage root returns to the virtual root,
     * with that root's label as lastFolderName. Otherwise the last segment is dropped: /a/b/c
     * becomes /a/b with lastFolderName c. With false only the fields change, so the breadcrumb
     * handler can climb several levels before a single load.
     */
    private boolean navigateUp(boolean updatePathSentence) {
        if(currentPath.equals("")) return false;

        if(currentPath.equals(
                Environment.getExternalStorageDirectory().getAbsolutePath())) {
            currentPath="";
            lastFolderName = CommonUtils.getStringOrEmpty(R.string.folder_internal_storage);
        } else if(currentPath.equals(findStorageRoot(getContext()))){
            currentPath="";
            lastFolderName = CommonUtils.getStringOrEmpty(R.string.folder_external_storage);
        } else {
            String[] split = currentPath.split("/");
            currentPath = "";
            for(int i=1; i<split.length-1; ++i)
                currentPath = String.format(Locale.US, "%s/%s", currentPath, split[i]);
            lastFolderName = split[split.length-1];
        }
        if(updatePathSentence) {
            loadFolder(true);
        }

        return true;
    }

    /**
     * Order matters: the breadcrumb is rebuilt for the new path, the scan starts (its onPreExecute
     * runs immediately on this thread), and saveState then persists the path and stack.
     */
    private void loadFolder(boolean restoreScrollLocation) {
        listView.setFastScrollEnabled(true);

        updatePathBar();

        new FolderScanTask(isStorageAvailable(getContext()),
                findStorageRoot(getContext()))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPath,
                        Boolean.toString(restoreScrollLocation));

        saveState();
    }

    /**
     * Home is always added. Then comes the matching storage-root button, then one button per
     * segment after that root; <internal root>/Music/Rock gives Home > Internal > Music > Rock
     * with tags 0 to 3.
     */
    private void updatePathBar() {
        LinearLayout linearLayout = findViewById(R.id.navigation_parent);
        linearLayout.removeAllViews();
        int tagIndex = 0;
        String rootPath = "";

        linearLayout.addView(createPathButton(CommonUtils.getStringOrEmpty(R.string.folder_home), tagIndex++));

        if(currentPath.equals("")) return;

        if(currentPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            linearLayout.addView(getPathTextView());
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            linearLayout.addView(createPathButton(CommonUtils.getStringOrEmpty(R.string.folder_internal_storage), tagIndex++));
        } else if(currentPath.startsWith(findStorageRoot(getContext()))) {
            linearLayout.addView(getPathTextView());
            rootPath = findStorageRoot(getContext());
            linearLayout.addView(createPathButton(CommonUtils.getStringOrEmpty(R.string.folder_external_storage), tagIndex++));
        }

        // Cutting the root prefix leaves "/Music/Rock", so segment names start at index 1.
        String[] newPaths = currentPath.substring(rootPath.length()).split("/");
        for (int index = 1; index < newPaths.length; ++index) {
            String localPath = newPaths[index];
            linearLayout.addView(getPathTextView());
            linearLayout.addView(createPathButton(localPath, tagIndex++));
        }

        final HorizontalScrollView scrollView = findViewById(R.id.path_scroll);
        // The delay lets the new buttons lay out before scrolling to the right end, keeping the
        // deepest folder visible.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

    /**
     * Replaced by every scan that completes for the current path.
     */
    private FolderAdapter adapter = null;

    private String lastFolderName = null;

    /**
     * Tapping a file plays the files of the current folder starting with that one. Tapping a
     * folder saves the scroll position and descends into it.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ItemTag itag = (ItemTag) view.getTag();
            File f = new File(currentPath, itag.path);
            if(f.isFile()) {
                ArrayList<String> files = new ArrayList<>(10);
                for(int i=0;i<adapter.items.size(); i++) {
                    // Every row is checked on disk so that directories are left out of the play
                    // list.
                    if(!new File(currentPath, adapter.items.get(i)).isDirectory())
                        files.add(adapter.items.get(i));
                }
                // files holds the names of the files only, so the tapped file's index is its place
                // among them, not the row position (which counts the directories too).
                Engine.getInstance().playSearchList(currentPath, files, files.indexOf(itag.path), itag.path,
                        false, true);
            } else {
                // Pushed before descending so that going back can restore this folder's scroll
                // position.
                positionStack.add(listView.getFirstVisiblePosition());

                if (currentPath.equals("")) {
                    if (itag.path.equals(CommonUtils.getStringOrEmpty(R.string.folder_internal_storage)))
                        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    else if(itag.path.equals(CommonUtils.getStringOrEmpty(R.string.folder_external_storage)))
                        currentPath = findStorageRoot(getContext());
                } else {
                    currentPath = String.format(Locale.US, "%s/%s", currentPath, itag.path);
                }
                // Storing 0 here, read by the next onPreExecute, makes the child folder open at
                // its top.
                Preferences.getInstance(getContext()).put(Preferences.PrefKey.PanelFolderBrowser_FirstVisiblePosition, 0, true);
                loadFolder(false);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears only when the reference still points to this panel, so a newer panel's reference
        // survives.
        if(currentInstance!=null && currentInstance.get()==this) {
            currentInstance.clear();
            currentInstance = null;
        }
    }

    //returns true when going back is handled with folder browse, false when more back should go on
    public boolean goBack() {
        // True means the panel moved up a level and reloaded; false means it was already at the
        // virtual root.
        return navigateUp(true);
    }

    public void saveState() {
        String sStack = "";
        for(int i=0;i<positionStack.size(); i++)
            sStack = String.format(Locale.US, "%s/%d", sStack, positionStack.get(i));
        Preferences.getInstance(getContext())
                .put(Preferences.PrefKey.PanelFolderBrowser_CurrentParentFolderPath, currentPath, false)
                .put(Preferences.PrefKey.PanelFolderBrowser_TopVisibleIndex, sStack, false)
                .put(Preferences.PrefKey.PanelFolderBrowser_FirstVisiblePosition, listView.getFirstVisiblePosition(), true);
    }
}
