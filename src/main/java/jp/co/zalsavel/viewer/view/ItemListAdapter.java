/*
 * Shows a list that mixes header rows and content rows, inflating a layout per row kind from ids
 * and heights that subclasses supply and filling it through subclass bind hooks. getItemViewType
 * maps each item to index or content by isHeader(), and getView turns that number back into the
 * enum. getView reuses a recycled view only when the view type stored in its ItemLayoutParams
 * matches; otherwise createItemView inflates a new one. Header rows are disabled. Binding errors
 * show a toast, and the row is left as a blank View.
 */
package jp.co.zalsavel.viewer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import app.error.ErrorCode;
import app.error.ContentException;
import util.ToastHelper;

public abstract class ItemListAdapter extends ArrayAdapter {

	/**
	 * The values 0 and 1 are what getItemViewType returns, and TYPE_COUNT backs getViewTypeCount,
	 * so a new constant needs its next value and a larger TYPE_COUNT.
	 */
	public enum ItemViewType {
		index(0), content(1);
		
		static int TYPE_COUNT = 2;
		int value;
		ItemViewType(int value) { this.value = value; }
		
		/**
		 * Searches the constants for a matching value; any other number throws a ContentException,
		 * which getView catches.
		 */
		static ItemViewType fromValue(int value) throws ContentException {
			for (ItemViewType it  :  ItemViewType.values()) {
				if (it.value == value) {
					return it;
				}
			}
			throw new ContentException(ErrorCode.VE_04010);
		}
	}

	/**
	 * Records the row kind on the view itself, so getView can tell whether a recycled view was
	 * built for the same kind.
	 */
	protected class ItemLayoutParams extends AbsListView.LayoutParams {
		int viewType;
		public ItemLayoutParams(int width, int height, int viewType) {
			super(width, height, viewType);
			this.viewType = viewType;
		}
	}
	
	protected LayoutInflater inflater;
	
	protected abstract int getItemHeight(ItemViewType type);
	protected abstract int getContentLayoutId() throws ContentException;
	protected abstract int getIndexLayoutId();
	protected abstract void initItemView(View v);
	protected abstract void bindContentView(View v, IndexItem item) throws ContentException;
	protected abstract void bindIndexView(View v, IndexItem item) throws ContentException;
	
	
	public ItemListAdapter(Context context) {
		// Resource 0 is passed because this class inflates its own layouts in createItemView.
		super(context, 0);
		this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	protected int getLayoutId(ItemViewType type) throws ContentException {
		switch(type) {
		case index   : return getIndexLayoutId()   ;
		case content : return getContentLayoutId() ;
		default: throw new ContentException(ErrorCode.VE_04008);
		}
	}
	
	/**
	 * Inflates without attaching to parent, then replaces the layout params with full width, the
	 * subclass height for the kind, and the kind tag. initItemView runs once per new view, not on
	 * each bind.
	 */
	protected View createItemView(ItemViewType type, ViewGroup parent) throws ContentException {
	    View view = inflater.inflate(getLayoutId(type), parent, false);
	    if (null == view) {
	    	throw new ContentException(ErrorCode.VE_04009);
	    }
	    view.setLayoutParams(new ItemLayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getItemHeight(type), type.value));
	    initItemView(view);
	    
	    return view;
	}

	@Override
	public int getItemViewType(int position) {
		// Every item must be an IndexItem; the cast is not guarded here or in isEnabled.
		IndexItem item = (IndexItem)getItem(position);
		if (item.isHeader()) {
			return ItemViewType.index.value;
		} else {
			return ItemViewType.content.value;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return ItemViewType.TYPE_COUNT;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows report disabled, so they cannot be clicked or selected.
		IndexItem item = (IndexItem)getItem(position);
		return !item.isHeader();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		try {
			ItemViewType type = ItemViewType.fromValue(getItemViewType(position));
			
			if (null == convertView) {
				view = createItemView(type, parent);
			} else if (((ItemLayoutParams)convertView.getLayoutParams()).viewType != type.value) {
				view = createItemView(type, parent);
			} else {
				view = convertView;
			}
			
			IndexItem item = (IndexItem)getItem(position);
			
			switch (type) {
				case index   : bindIndexView(view, item);   break;
				case content : bindContentView(view, item); break;
				default: throw new ContentException(ErrorCode.VE_04011);
			}
			return view;
		} catch (ContentException e) {
			if (null != getContext()) {
				ToastHelper.showOnMainThread(Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT));
			}
		} finally {
			// The finally block ensures getView never returns null, even after a caught error.
			if (null == view){
				// エラー時は空白を表示しておく
				view = new View(getContext());
			}
		}
		return view;
	}
}
