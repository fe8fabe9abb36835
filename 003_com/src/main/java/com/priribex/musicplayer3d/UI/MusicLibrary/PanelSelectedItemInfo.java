/*
 * Tracks the current library selection inside an inflated panel, holding either one item or a
 * position-keyed multi-selection, since each mode's setter nulls the other. updateSelection
 * toggles items and redraws the count text, and the getters expose positions, ids and file paths
 * as parallel arrays. The panel hides itself whenever the count is zero, and its option icon opens
 * a popup menu built from the selection's kind, depth and id. A StateListener must be set before
 * updateSelection or clearSelection runs, because both call it unguarded.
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

import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryHelper.DepthLevel;
import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryHelper.MediaKind;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PanelSelectedItemInfo extends RelativeLayout {
	
	/**
	 * Snapshot of one chosen item; idInDepth is null at depth ZERO and otherwise the id chosen by
	 * pickIdForDepth.
	 */
	public static class SingleItemInfo {
		
		MediaKind itemType;
		DepthLevel depth;
		Object id;
		String filePath;
		int position;
		Object idInDepth;
		
		SingleItemInfo(MediaKind itemType, DepthLevel depth, Object id, String filePath, int position, Object idInDepth) {
			
			this.itemType = itemType;
			this.depth = depth;
			this.id = id;
			this.filePath = filePath;
			this.position = position;
			this.idInDepth = idInDepth;
			
		}
		
	}
	
	/**
	 * Selected items keyed by list position; ids and filePaths always hold the same key set, so
	 * their arrays line up index by index.
	 */
	private static class MultiSelection {
		
		MediaKind itemType = null;
		DepthLevel depth =  null;
		Object idInDepth;
		SparseArray<Object> ids= new SparseArray<Object>(10);
		SparseArray<String> filePaths= new SparseArray<String>(10);
		
		void clear() {
			
			ids.clear();
			filePaths.clear();
			
		}
		
		/**
		 * Returns paths in ascending position order, matching getIds2 and getPositions2, or null
		 * rather than an empty array when nothing is selected.
		 */
		String[] getFilePaths2() {
			
			if(filePaths.size()==0 ) {
				return null;
			}
			
			String stringFilePaths[] = new String[filePaths.size()];
			
			for(int i=0; i< filePaths.size(); ++i) {
				
				int key = filePaths.keyAt(i);
				String val =(String)filePaths.get(key);
				stringFilePaths[i] = val;
				
			}
			
			return stringFilePaths;
			
		}
		
		Object[] getIds2() {
			
			if(ids.size()==0 ) {
				return null;
			}
			
			Object selectedIds[] = new Object[ids.size()];
			
			for(int i=0; i<ids.size(); i++) {
				
				int keyIndex = ids.keyAt(i);
				Object ob = ids.get(keyIndex);
				selectedIds[i] = ob;
				
			}
			
			return selectedIds;
			
		}
		
		/**
		 * The positions are the SparseArray keys themselves, so selecting rows 7 then 2 yields {2,
		 * 7}.
		 */
		int[] getPositions2() {
			
			if(ids.size()==0) {
				return null;
			}
			
			int positions[] = new int[ids.size()];
			
			for(int i=0; i< ids.size(); i++) {
				
				int pos = ids.keyAt(i);
				positions[i] = pos;
				
			}
			
			return positions;
			
		}
		
		/**
		 * A position counts as selected only for the current kind, so the same row number under
		 * another kind reports false.
		 */
		boolean containsId(MediaKind type, int id) {
			
			if(itemType == null) {
				return false;
			}
			
			if(itemType != type) {
				return false;
			}
			
			int index = ids.indexOfKey(id);
			
			boolean selected = (index >= 0) ? true : false;
			
			return selected;
			
		}
		
		void put(int id, Object singleId, String file) {
			
			// A null path is stored as empty text, so filePaths keeps an entry for every id key.
			if(file == null)
				file = "";
			
			ids.put(id, singleId);
			filePaths.put(id, file);
			
		}
		
		void remove(int id) {
			
			ids.remove(id);
			filePaths.remove(id);
			
		}
		
		int size() {
			
			return ids.size();
			
		}
		
	}
	
	private PopupMenu.OnMenuItemClickListener menuListener = null;
	
	/**
	 * Weak reference to the most recently constructed panel, so the static accessor does not keep
	 * the view reachable on its own.
	 */
	private static WeakReference<PanelSelectedItemInfo> instance = null;
	
	private SingleItemInfo singleItem = null;
	
	private MultiSelection multiSelection = null;
	
	/**
	 * Returns that last panel, or null if none was built or it has been collected.
	 */
	public static PanelSelectedItemInfo getInstance() {
		
		if(instance == null)
			return null;
		
		PanelSelectedItemInfo panel = (PanelSelectedItemInfo)instance.get();
		
		return panel;
		
	}
	
	private StateListener stateListener;
	
	public PanelSelectedItemInfo(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		PanelSelectedItemInfo.instance = new WeakReference<PanelSelectedItemInfo>(this);
		
		LayoutInflater.from(context).inflate(R.layout.panel_selected_item_info, this, true);
		
		ImageView imageView_Option = (ImageView)findViewById(R.id.imageView_Option);
		
		imageView_Option.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Outside depth ZERO the menu gets the id for this depth; in multi mode no single
				// id is set, so the menu receives null.
				Object idInDepth1_2 = null;
				
				if(getDepth() != DepthLevel.ZERO)
					idInDepth1_2 = getIdInDepthOneOrTwo();
				
				Object singleId = null;
				
				boolean multipleSelect = isMultipleSelection();
				
				if(!multipleSelect)
					singleId = singleItem.id;
				
				PopupMenu popUp = MusicLibraryHelper.createItemMenu(view, getTypeOfLibrary(), getDepth(), idInDepth1_2, singleId, menuListener);
				popUp.show();
				
			}
			
		});
		
		// Nothing is selected yet, so this hides the panel until a selection arrives.
		if(!isInEditMode())
			updateInfoText();
		
	}
	
	/**
	 * Toggles the item at pos in the multi-selection and returns true when it was added, false
	 * when removed; any single item is dropped first.
	 */
	public boolean updateSelection(MediaKind type, DepthLevel depth, Object singleId, String file, int pos, Object val1, Object val2) {
		
		// Captured before the toggle, so onSelect fires only when the selection goes from empty to
		// one item.
		boolean multipleSelect = isMultipleSelection() && multiSelection.size() > 0;
		
		boolean typeChanged = false;
		
		singleItem = null;
		
		if(multiSelection == null)
			multiSelection = new MultiSelection();
		
		// Picking an item of another kind discards the old set first, so a selection never mixes
		// kinds.
		if(multiSelection.itemType != null) {
			if(multiSelection.itemType != type)
				typeChanged = true;
			
			if(typeChanged)
				multiSelection.clear();
			
		}
		
		boolean val3ToReturn = false;
		
		boolean alreadySeleceted = containsItem(type, pos);
		
		if(alreadySeleceted) {
			multiSelection.remove(pos);
			
		} else {
			
			multiSelection.put(pos, singleId, file);
			
			val3ToReturn = true;
			
		}
		
		MediaKind oldItemType = multiSelection.itemType;
		
		multiSelection.itemType = type;
		multiSelection.depth = depth;
		
		Object idInDepth1_2 = pickIdForDepth(depth, val1, val2);
		
		multiSelection.idInDepth = idInDepth1_2;
		
		updateInfoText();
		
		// Trace: the first pick leaves size 1 with multipleSelect false and fires onSelect; a
		// second pick stays quiet; removing the last one fires onClear. A kind change away from a
		// non-empty set starts a fresh set of one, but multipleSelect was true, so only
		// onTypeChanged fires.
		if(!multipleSelect && multiSelection.size() == 1) {
			stateListener.onSelect();
			
		} else if(multiSelection.size() == 0) {
			stateListener.onClear();
			
		}
		
		if (typeChanged)
			stateListener.onTypeChanged(oldItemType, type);
		
		return val3ToReturn;
		
	}
	
	/**
	 * Switches to single mode without redrawing the text or notifying the listener, so the panel's
	 * visibility and text stay as they were.
	 */
	public void selectSingleItem(MediaKind type, DepthLevel depth, Object singleId, String file, int position, Object val1, Object val2) {
		
		multiSelection = null;
		
		Object idInDepth1_2 = pickIdForDepth(depth, val1, val2);
		
		singleItem = new SingleItemInfo(type, depth, singleId, file, position, idInDepth1_2);
		
	}
	
	/**
	 * Drops whichever mode is active, hides the panel through updateInfoText and always reports
	 * onClear, even if nothing was selected.
	 */
	public void clearSelection() {
		
		if(singleItem != null) {
			singleItem = null;
			
		} else if(multiSelection != null) {
			multiSelection = null;
			
		}
		
		updateInfoText();
		
		stateListener.onClear();
		
	}
	
	public void updateInfoText() {
		
		TextView textView_MultipleSelectionModeInfo = (TextView)findViewById(R.id.textView_MultipleSelectionModeInfo);
		
		// A single item counts as zero here, so single mode also hides the panel.
		int count = getCount();
		
		if(count == 0) {
			
			setVisibility(View.GONE);
			textView_MultipleSelectionModeInfo.setText("");
			
		} else {
			
			MediaKind typeOfItem = getTypeOfItem();
			int itemType = 0;
			
			setVisibility(View.VISIBLE);
			
			if(typeOfItem == MediaKind.Track) {
				
				// Exactly one item picks the singular resource: count 1 gives the track label,
				// count 2 the plural one.
				itemType = (count == 1)? R.string.track : R.string.tracks;
				
			} else if(typeOfItem == MediaKind.Album || typeOfItem == MediaKind.Album) {
				
				itemType = (count == 1)? R.string.album :R.string.albums;
				
			} else if(typeOfItem == MediaKind.Artist) {
				
				itemType = (count == 1)? R.string.artist : R.string.artists;
				
			} else if(typeOfItem == MediaKind.Genre) {
				
				itemType = (count == 1)? R.string.genre : R.string.genres;
				
			} else if(typeOfItem == MediaKind.Composer) {
				
				itemType = (count == 1)? R.string.composer : R.string.composers;
				
			} else if(typeOfItem == MediaKind.Year) {
				
				itemType = (count == 1)? R.string.year : R.string.years;
				
			} else if(typeOfItem == MediaKind.Playlist) {
				
				itemType = (count == 1)? R.string.playlist : R.string.playlists;
				
			}
			
			// Joins count, kind label and the selected label with spaces; Locale.US keeps the
			// number in ASCII digits.
			String infoString = String.format(Locale.US, "%d %s %s", count,
						AppUtils.getStringById(itemType), AppUtils.getStringById(R.string.selected));
			
			textView_MultipleSelectionModeInfo.setText(infoString);
			
		}
		
	}
	
	public boolean isMultipleSelection() {
		return multiSelection != null;
	}
	
	/**
	 * Returns 0 in single mode, so this is the multi-selection size, not the number of chosen
	 * items.
	 */
	public int getCount() {
		
		if(singleItem != null)
			return 0;
		else if(multiSelection != null)
			return multiSelection.size();
		
		return 0;
		
	}
	
	/**
	 * Any depth other than ZERO reports Track, so the label counts tracks whatever kind the
	 * library shows.
	 */
	private static MediaKind resolveType(MediaKind itemType, DepthLevel depth) {
		
		return (depth ==  DepthLevel.ZERO)? itemType : MediaKind.Track;
		
	}
	
	public MediaKind getTypeOfLibrary() {
		
		if(singleItem != null)
			return singleItem.itemType;
		
		if(multiSelection != null)
			return  multiSelection.itemType;
		
		return null;
		
	}
	
	/**
	 * Depth ZERO has no parent id; ONE takes the first value, and any other depth, including null,
	 * takes the second.
	 */
	private static Object pickIdForDepth(DepthLevel depth, Object idDepth1, Object idDepth2) {
		
		if(depth == DepthLevel.ZERO)
			return null;
		
		if(depth == DepthLevel.ONE) {
			return idDepth1;
		} else {
			return idDepth2;
		}
		
	}
	
	public MediaKind getTypeOfItem() {
		
		if(singleItem != null)
			return resolveType(singleItem.itemType, singleItem.depth);
		
		if(multiSelection != null)
			return resolveType(multiSelection.itemType, multiSelection.depth);
		
		return null;
		
	}
	
	/**
	 * Single mode yields a one-element array, multi mode the sorted positions, no selection null.
	 */
	public int getPositions()[] {
		
		if(singleItem != null) {
			int[] val = {singleItem.position};
			return(val);
		}
		
		if(multiSelection != null)
			return multiSelection.getPositions2();
		
		return null;
		
	}
	
	public Object getIds()[] {
		
		if(singleItem != null) {
			Object val[] = {singleItem.id};
			return val;
		}
		
		if(multiSelection != null)
			return multiSelection.getIds2();
		
		return null;
		
	}
	
	public String[] getFilePaths() {
		
		if(singleItem != null) {
			return new String[] {singleItem.filePath};
		}
		
		if(multiSelection != null)
			return multiSelection.getFilePaths2();
		
		return null;
		
	}
	
	/**
	 * Both modes return the stored id, which is null at depth ZERO; with no selection it returns
	 * the boxed Integer 0 instead of null.
	 */
	public Object getIdInDepthOneOrTwo() {
		
		if(singleItem != null) {
			return singleItem.idInDepth;
		}
		
		if(multiSelection != null) {
			return multiSelection.idInDepth;
		}
		
		return 0;
		
	}
	
	public DepthLevel getDepth() {
		
		if(singleItem != null) {
			return singleItem.depth;
		}
		
		if(multiSelection != null) {
			return multiSelection.depth;
		}
		
		return null;
		
	}
	
	/**
	 * Only multi-selection entries are checked, so a single item is never reported as contained.
	 */
	public boolean containsItem(MediaKind type, int p) {
		
		if(multiSelection == null)
			return false;
		
		return multiSelection.containsId(type, p);
		
	}
	
	public void setMenuListener(PopupMenu.OnMenuItemClickListener cl) {
		menuListener = cl;
	}
	
	public void setStateListener(StateListener sl) {
		
		stateListener = sl;
		
	}
	
	/**
	 * Receives selection transitions from updateSelection and clearSelection; selectSingleItem
	 * triggers none of them.
	 */
	public interface StateListener {
		
		void onSelect();
		
		void onClear();
		
		void onTypeChanged(MediaKind oldType, MediaKind newType);
		
	}
	
}
