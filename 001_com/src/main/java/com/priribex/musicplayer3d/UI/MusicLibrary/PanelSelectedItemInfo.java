/*
 * Selection panel that tracks the library items the user has picked, shows a count line and opens
 * an actions popup. It holds either one SelectedItem, set by selectSingle, or a multi-item
 * SelectionState, built up by toggleSelection, and each of these clears the other. Every getter
 * checks the single item first, then the multi selection, then falls back to a default.
 * toggleSelection keeps the multi selection to one library type and reports first-selected, empty
 * and type-change events to a SelectionListener. The most recently constructed panel is reachable
 * through a static weak reference.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PanelSelectedItemInfo extends RelativeLayout {

    /**
     * Multi-item selection keyed by list position. addItem and removeItem always update both
     * SparseArrays, so they hold the same keys and collected ids and paths line up by index.
     * SparseArray keeps its keys sorted, so results come back in ascending position order.
     */
    private static class SelectionState {
        PanelMusicLibrary.LibraryType type = null;
        PanelMusicLibrary.DepthLevel depth = null;
        SparseArray < Object > idsByPosition = new SparseArray < > (10);
        SparseArray <String> pathsByPosition = new SparseArray < > (10);
        Object idInDepth; // null for depth zero, depth one id for depth one, depth two id for depth two

        void clearAll() {
            idsByPosition.clear();
            pathsByPosition.clear();
        }

        String[] collectFilePaths() {
            // Returns null rather than an empty array when nothing is selected; collectIds and
            // collectPositions do the same.
            if (this.pathsByPosition.size() == 0) return null;
            String[] paths = new String[this.pathsByPosition.size()];
            for (int i = 0; i < this.pathsByPosition.size(); i++) {
                int key = this.pathsByPosition.keyAt(i);
                paths[i] = this.pathsByPosition.get(key);
            }
            return paths;
        }

        Object[] collectIds() {
            if (this.idsByPosition.size() == 0) return null;
            Object[] ids = new Object[this.idsByPosition.size()];
            for (int i = 0; i < this.idsByPosition.size(); i++) {
                int key = this.idsByPosition.keyAt(i);
                ids[i] = this.idsByPosition.get(key);
            }
            return ids;
        }

        /**
         * Positions are the sorted keys; for example, selecting rows 7, 2 and 5 returns [2, 5, 7].
         */
        int [] collectPositions() {
            if (this.idsByPosition.size() == 0) return null;
            int[] positions = new int [this.idsByPosition.size()];
            for (int i = 0; i < positions.length; i++) {
                int key = this.idsByPosition.keyAt(i);
                positions[i] = key;
            }
            return  positions;
        }

        /**
         * Matches only when the stored type equals the queried one, so position 3 in one library
         * type is not reported as selected while another type is shown.
         */
        boolean containsItem(PanelMusicLibrary.LibraryType type, int position) {
            if (this.type == null) return false;
            if (this.type != type) return false;
            return this.idsByPosition.indexOfKey(position) >= 0;
        }

        void addItem(int position, Object id, String path) {
            // A null path is stored as an empty string, so collectFilePaths never returns null
            // entries.
            if (path == null) path = "";
            idsByPosition.put(position, id);
            pathsByPosition.put(position, path);
        }

        void removeItem(int position) {
            idsByPosition.remove(position);
            pathsByPosition.remove(position);
        }

        int size () {
            return this.idsByPosition.size();
        }
    }

    /**
     * One item chosen through selectSingle; its idInDepth has already been reduced by pickId.
     */
    public static class SelectedItem {
        SelectedItem(PanelMusicLibrary.LibraryType type, PanelMusicLibrary.DepthLevel depth, Object id, String path, int position, Object idInDepth) {
            this.type = type;
            this.depth = depth;
            this.id = id;
            this.filePath = path;
            this.position = position;
            this.idInDepth = idInDepth;
        }

        PanelMusicLibrary.LibraryType type;
        PanelMusicLibrary.DepthLevel depth;
        Object id;
        String filePath;
        int position;
        Object idInDepth;
    }

    /**
     * Callbacks fired from toggleSelection and clearSelection. stateListener must be set before
     * either runs, since both call it directly.
     */
    public interface SelectionListener {
        void onFirstSelected();
        void onEmpty();
        void onTypeChanged(PanelMusicLibrary.LibraryType oldType, PanelMusicLibrary.LibraryType newType);
    }

    private SelectedItem singleItem = null;
    private SelectionState multiSelection = null;
    private PopupMenu.OnMenuItemClickListener menuListener = null;
    private SelectionListener stateListener;
    private static WeakReference <PanelSelectedItemInfo> instance;

    /**
     * Chooses the stored depth id: null at depth zero, oneOrTwo at depth one and id at any other
     * depth. For example, depth TWO with oneOrTwo A and id B gives B.
     */
    private static Object pickId(PanelMusicLibrary.DepthLevel depth, Object oneOrTwo, Object id) {
        if (depth == PanelMusicLibrary.DepthLevel.ZERO) oneOrTwo = null;
        else if (depth != PanelMusicLibrary.DepthLevel.ONE) oneOrTwo = id;
        return oneOrTwo;
    }

    public PanelSelectedItemInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Each new panel replaces the static instance, so getInstance returns the most recent one.
        instance = new WeakReference < > (this);
        LayoutInflater.from(context).inflate(R.layout.rel_layout_panel_selected_item_info, this, true);

        ((ImageView) findViewById(R.id.image_view_more_action)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PanelMusicLibrary.DepthLevel depth = getDepth();
                Object id1 = depth == PanelMusicLibrary.DepthLevel.ZERO ? null : getIdInDepthOneOrTwo();
                // When there is no multi selection, the single item's id is passed as id2;
                // otherwise id2 is null.
                Object id2 = !hasSelection() ? singleItem.id : null;

                // The popup is built from the library type, the depth and these ids, and
                // menuListener receives the chosen action.
                PanelMusicLibrary.createPopupMenu(view, getTypeOfLibrary(), getDepth(), id1, id2, menuListener).show();
            }
        });

        // Skipped in the layout editor preview. Otherwise the panel starts hidden because the
        // count is 0.
        if (!isInEditMode())
            updateCountLabel();
    }

    public static PanelSelectedItemInfo getInstance() {
        return instance == null ? null : instance.get();
    }

    /**
     * Items picked at depth zero have the library's own type; items picked at any deeper level are
     * tracks.
     */
    private static PanelMusicLibrary.LibraryType typeForDepth(PanelMusicLibrary.LibraryType libraryType, PanelMusicLibrary.DepthLevel depthLevel) {
        return (depthLevel == PanelMusicLibrary.DepthLevel.ZERO) ? libraryType : PanelMusicLibrary.LibraryType.Track;
    }

    /**
     * Adds the item at position if it is not selected and removes it otherwise, returning true
     * when it was added. Any single item is dropped first. If the type differs from the stored
     * one, the old items are cleared before the toggle and onTypeChanged fires afterwards with the
     * previous type. Depth and idInDepth always take this call's values.
     */
    public boolean toggleSelection(PanelMusicLibrary.LibraryType type, PanelMusicLibrary.DepthLevel depth, Object id, String path, int position, Object oneOrTwo, Object id2) {
        // Read before the item is added or removed, so it reflects the count held beforehand.
        boolean hasSelectionPrior = getCount() > 0;
        boolean typeChanged = false;
        singleItem = null;
        if (multiSelection == null) multiSelection = new SelectionState();

        if (multiSelection.type != null) {
            typeChanged = multiSelection.type != type;
            if (typeChanged) multiSelection.clearAll();
        }

        // Checked against the stored type. After a type change that type still differs, so this is
        // always an add.
        boolean addToSelection = isSelected(type, position) ? false : true;
        if (addToSelection)
            multiSelection.addItem(position, id, path);
        else
            multiSelection.removeItem(position);

        PanelMusicLibrary.LibraryType oldType = multiSelection.type;
        multiSelection.type = type;
        multiSelection.depth = depth;
        multiSelection.idInDepth = pickId(depth, oneOrTwo, id2);

        updateCountLabel();

        // onFirstSelected fires only on a change from no items to one. For example, a prior count
        // of 0 followed by an add gives size 1 and fires it. A prior count of 1 with that item
        // toggled off gives size 0 and fires onEmpty.
        if (!hasSelectionPrior && multiSelection.size() == 1)
            stateListener.onFirstSelected();
        else if (multiSelection.size() == 0)
            stateListener.onEmpty();

        if (typeChanged)
            stateListener.onTypeChanged(oldType, type);

        return addToSelection;
    }

    /**
     * Drops whichever selection is held, hides the panel through updateCountLabel and always fires
     * onEmpty, even if nothing was selected.
     */
    public void clearSelection() {
        if (singleItem != null) {
            singleItem = null;
        } else if (multiSelection != null) {
            multiSelection = null;
        }

        updateCountLabel();

        stateListener.onEmpty();
    }

    public int getCount() {
        // A single item counts as zero, so selectSingle alone never shows the panel; only multi
        // selections are counted.
        return singleItem != null ? 0 : multiSelection != null ? multiSelection.size() : 0;
    }

    public PanelMusicLibrary.DepthLevel getDepth() {
        return singleItem != null ? singleItem.depth : multiSelection != null ? multiSelection.depth : null;
    }

    public String[] getFilePaths() {
        return singleItem != null ? new String[] { singleItem.filePath } : multiSelection != null ? multiSelection.collectFilePaths() : null;
    }

    public Object getIdInDepthOneOrTwo()
    {
        // When nothing is selected this falls back to a boxed integer 0 rather than null.
        return singleItem != null ? singleItem.idInDepth : multiSelection != null ? multiSelection.idInDepth : 0;
    }

    public Object[] getIds() {
        return singleItem != null ? new Object[] { singleItem.id } : multiSelection != null ? multiSelection.collectIds() : null;
    }

    public int [] getPositions() {
        return singleItem != null ? new int[] { singleItem.position } : multiSelection != null ? multiSelection.collectPositions() : null;
    }

    public PanelMusicLibrary.LibraryType getTypeOfItem() {
        // Goes through typeForDepth, so a selection made below depth zero reports Track, while
        // getTypeOfLibrary reports the library being browsed.
        return singleItem != null ? typeForDepth(singleItem.type, singleItem.depth) : multiSelection != null ? typeForDepth(multiSelection.type, multiSelection.depth) : null;
    }

    public PanelMusicLibrary.LibraryType getTypeOfLibrary() {
        return singleItem != null ? singleItem.type : multiSelection != null ? multiSelection.type : null;
    }

    public boolean isSelected(PanelMusicLibrary.LibraryType type, int position) {
        if (multiSelection == null) return false;
        return multiSelection.containsItem(type, position);
    }

    public boolean hasSelection() {
        // True in multi-selection mode even after the last item has been toggled off, because the
        // state object is kept until clearSelection or selectSingle.
        return multiSelection != null;
    }

    /**
     * Replaces any multi selection with one item; it neither updates the label nor fires listener
     * callbacks.
     */
    public void selectSingle(PanelMusicLibrary.LibraryType type, PanelMusicLibrary.DepthLevel depth, Object id, String path, int position, Object oneOrTwo, Object id2) {
        multiSelection = null;
        singleItem = new SelectedItem(type, depth, id, path, position, pickId(depth, oneOrTwo, id2));
    }

    /**
     * Hides the whole panel when the count is zero. Otherwise it picks singular or plural strings
     * by item type. For example, 3 tracks selected at depth one give 3, the plural song string and
     * the selected string; a count of exactly 1 takes the singular.
     */
    public void updateCountLabel() {
        TextView textViewCount = findViewById(R.id.text_view_count);
        int count = getCount();
        if (count == 0) {
            this.setVisibility(View.GONE);
            textViewCount.setText("");
        } else {
            PanelMusicLibrary.LibraryType type = getTypeOfItem();

            setVisibility(View.VISIBLE);
            int ss = 0, pl = 0;
            if (type == PanelMusicLibrary.LibraryType.Track) {
                ss = R.string.song_singular;
                pl = R.string.song_plural;
            } else if (type == PanelMusicLibrary.LibraryType.Album) {
                ss = R.string.album_singular;
                pl = R.string.album_plural;
            } else if (type == PanelMusicLibrary.LibraryType.Artist) {
                ss = R.string.artist_singular;
                pl = R.string.artist_plural;
            } else if (type == PanelMusicLibrary.LibraryType.Genre) {
                ss = R.string.genre_singular;
                pl = R.string.genre_plural;
            } else if (type == PanelMusicLibrary.LibraryType.Composer) {
                ss = R.string.composer_singular;
                pl = R.string.composer_plural;
            } else if (type == PanelMusicLibrary.LibraryType.Year) {
                ss = R.string.year_singular;
                pl = R.string.year_plural;
            } else if (type == PanelMusicLibrary.LibraryType.Playlist) {
                ss = R.string.playlist_singular;
                pl = R.string.playlist_plural;
            }

            textViewCount.setText(String.format(Locale.US, "%d %s %s",
                    count,
                    CommonUtils.getStringOrEmpty(count == 1 ? ss : pl),
                    CommonUtils.getStringOrEmpty(R.string.selected)
            ));
        }
    }

    public void setMenuListener(PopupMenu.OnMenuItemClickListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setStateListener (SelectionListener stateListener) {
        this.stateListener = stateListener;
    }
}
