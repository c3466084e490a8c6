/*
 * Turns a map of date keys to lists of ContentRecord into the IndexItem rows of an
 * ItemListAdapter, and reacts to download events by updating the view stored on each record.
 * setLayoutTypeAndReload stores the layout and calls rebuildItems. rebuildItems emits optional
 * date headers, then either rack rows of up to the column count or one row per record, and in rack
 * layout pads with empty rows to fill the screen. While building, it indexes every record by cid.
 * The DownloadListener callbacks look records up there and write progress or status to the
 * ViewerCallback held by the record.
 */
package app.contentlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ListView;

import app.storage.ContentRecord;
import app.viewer.AppContainer;

import com.ixtezo.dlsiteviewer.R;
import com.ixtezo.dlsiteviewer.activity.DLSTContentCollectionActivity;
import com.ixtezo.dlsiteviewer.activity.DLSTContentViewActivity;
import com.ixtezo.dlsiteviewer.activity.DLSTDownloadManagerActivity;

import compat.DeviceCheck;

import download.manager.DownloadListener;

import app.error.ErrorCode;

import app.error.ContentException;
import app.error.ErrorInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jp.co.zalsavel.viewer.view.ContentIndexView;
import jp.co.zalsavel.viewer.view.ContentListView;
import jp.co.zalsavel.viewer.view.ContentRackView;
import jp.co.zalsavel.viewer.view.IndexItem;
import jp.co.zalsavel.viewer.view.ItemListAdapter;
import jp.co.zalsavel.viewer.view.RackItemView;
import jp.co.zalsavel.viewer.view.ViewerCallback;

public class ContentAdapter extends ItemListAdapter implements DownloadListener {

	private static final String logTag = "p2.a";
	public enum LayoutType {
		rack(0),
		list(1)
		;
		
		int code;
		LayoutType(int code) {
			this.code = code;
		}
	}
	
	/**
	 * Maps each date key to an ArrayList of ContentRecord. It is iterated in the map's own key
	 * order, so that order decides the row order.
	 */
	private Map contents;
	/**
	 * Maps cid to record for every record from the last rebuild. LinkedHashMap keeps insertion
	 * order, which indexOfKey relies on.
	 */
	private Map contentsByKey;
	
	private boolean showHeaders = true;
	private boolean keepPartialRow = true;
	/**
	 * Null until setLayoutTypeAndReload runs. rebuildItems, getContentLayoutId and bindContentView
	 * all switch on it, so that call must come first.
	 */
	private LayoutType layoutType;
	private boolean fillEmptySlots = true;
	private WindowManager windowManager;
	/**
	 * Pixel height of one rack row, computed once by computeRowCount and then cached;
	 * getItemHeight computes its own copy each time.
	 */
	private int itemHeight = 0;
	private boolean checkBoxVisible = false;

	public ContentAdapter(Activity p_activity, Map p_contents) {
		super(p_activity);
		contents = p_contents;
		contentsByKey = new LinkedHashMap();
	}
	
	/**
	 * Estimates how many rows fill the display: screen height divided by row height, plus one for
	 * a partly visible row. For example, a list_item_height of 100 at density 2 gives 200 px, and
	 * a 1920 px display gives 1920/200+1 = 10. Returns 0 when the context is not an Activity or
	 * the height is not positive. list_item_height must parse as an integer.
	 */
	private int computeRowCount() {
		int rowCount = 0;
		if(Activity.class.isInstance(getContext())) {
			if ( itemHeight <= 0 ) {
				float density = getContext().getResources().getDisplayMetrics().density;
				itemHeight = (int)(Integer.parseInt(getContext().getString(R.string.list_item_height))*density);
			}
			if ( itemHeight <= 0 ) return 0;
			Display d = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			d.getMetrics(dm);
			rowCount = d.getHeight()/itemHeight + 1;
		}
		
		return rowCount;
	}
	
	/**
	 * Rebuilds all rows from contents and refills contentsByKey. The header and partial-row
	 * settings take effect only when this runs.
	 */
	private void rebuildItems() {
		super.clear();
		contentsByKey.clear();
		String currentDate = null;
		if(contents != null && contents.size()!=0) {
			ArrayList items = null;
			// Assumes the context is an Activity; the cast throws otherwise.
			int maxColumnCount = ContentRackView.getColumnCount((Activity)getContext());
			Iterator it = contents.keySet().iterator();
			while(it.hasNext()) {
				currentDate = (String)it.next();
				if(showHeaders) {
					super.add(new IndexItem(currentDate));
				}
				// With keepPartialRow, each date starts a fresh row; without it, leftovers carry
				// into the next date. With 4 columns, date A holding 3 records and date B holding
				// 2 gives rows [A:3] and [B:2] in the first case. In the second it gives [B:4] and
				// then a final [B:1], since a row takes the date that is current when it fills.
				if(keepPartialRow) items = null;
				ArrayList processContentList = (ArrayList)contents.get(currentDate);
				
				switch(layoutType) {
				case rack: {
					for(ContentRecord item : (ArrayList<ContentRecord>)processContentList) {
						if(items == null) items = new ArrayList();
						items.add(item);
						if(items.size()==maxColumnCount) {
							super.add(new IndexItem(currentDate, items));
							items = null;
						}
						contentsByKey.put(item.getCid(), item);
					}
					if(items!=null&&keepPartialRow) {
						super.add(new IndexItem(currentDate,items));
					}
				}
				break;
				case list: {
					for(ContentRecord item : (ArrayList<ContentRecord>)processContentList) {
						items = new ArrayList();
						items.add(item);
						super.add(new IndexItem(currentDate, items));
						contentsByKey.put(item.getCid(), item);
					}
				}
				break;
				default:
					Log.e(logTag, "layoutType error");
					break;
				}
			}
			
			// Flushes the leftover rack row that keepPartialRow=false carried past the last date.
			if(layoutType==LayoutType.rack && items != null && !keepPartialRow) {
				super.add(new IndexItem(currentDate, items));
			}
			
			// adjust layout
			if(fillEmptySlots && (layoutType==LayoutType.rack)) {
				// Pads with empty rows until the count reaches computeRowCount, and all padding
				// rows share one empty list. getCount grows with each add while i grows too, so
				// the number added is the row estimate minus the starting count.
				items = new ArrayList();
				for(int i=getCount();i<computeRowCount();i++) {
					super.add(new IndexItem(currentDate, items));
				}
			}
		}else {
			// With no contents, only empty padding rows with an empty date label are added, and
			// only in rack layout; list layout stays empty.
			if(fillEmptySlots && (layoutType==LayoutType.rack)) {
				ArrayList items = new ArrayList();
				for(int i=getCount();i<computeRowCount();i++) {
					super.add(new IndexItem("", items));
				}
			}
		}
	}
	
	@Override
	public void onProgress(String key) {
		// Wraps the task in a DownloadItem to reuse its percent calculation.
		DLSTDownloadManagerActivity.DownloadItem downloadItem = new DLSTDownloadManagerActivity.DownloadItem();
		downloadItem.task = AppContainer.getInstance().getDownloadManager().getTask(key);
		int percent = downloadItem.getProgressPercent();
		// Records are found by cid, so only keys matching a record from the last rebuild update
		// anything; a record with no attached view is skipped.
		ContentRecord dr = (ContentRecord)contentsByKey.get(key);
		if(dr != null) {
			ViewerCallback vc = dr.getView();
			if(vc != null) {
				vc.setProgress(percent);
				vc.setStatus(this.getContext().getString(R.string.downloading)+" "+percent+"%",
						R.color.dovnlaod_status);
			}
		}
	}
	
	@Override
	public void onCancel(String key) {
		
		// status
		ContentRecord dr = (ContentRecord)contentsByKey.get(key);
		if(dr != null) {
			ViewerCallback vc = dr.getView();
			if(vc != null) {
				vc.setStatusResource(R.string.download_status_cancel,
						R.color.dovnlaod_status);
			}
		}
	}
	
	@Override
	public void add(Object object) {
		// Casts, so only IndexItem objects may be added; any other type throws ClassCastException.
		appendItem((IndexItem)object);
	}

	@Override
	public void onSizeKnown(String key, long contentLength) {
		
		// status
		ContentRecord dr = (ContentRecord)contentsByKey.get(key);
		if(dr != null) {
			ViewerCallback vc = dr.getView();
			if(vc != null) {
				vc.setStatusResource(R.string.download_status_download,
						R.color.dovnlaod_status);
			}
		}
	}
	
	@Override
	public void onError(String workId, String key, ErrorInfo err) {
		
		// status
		ContentRecord dr = (ContentRecord)contentsByKey.get(key);
		if(dr != null) {
			ViewerCallback vc = dr.getView();
			if(vc != null) {
				vc.setStatusResource(R.string.download_status_error,
						R.color.dovnlaod_status);
			}
		}
	}

	@Override
	public void clear() {
		super.clear();
	}
	
	@Override
	public void onComplete(String key) {
		
		// status
		ContentRecord dr = (ContentRecord)contentsByKey.get(key);
		if(dr != null) {
			final ViewerCallback vc = dr.getView();
			if(vc != null) {
				vc.setStatusResource(R.string.download_status_complete,
						R.color.dovnlaod_status);
			}
		}
	}
	
	@Override
	protected void initItemView(View view) {
		// Adds the display cutout insets to the left and right padding, only when window metrics
		// are supported and setWindowManager has supplied a manager. Top and bottom padding stay
		// as they were.
		if (DeviceCheck.isWindowMetricsSupported()) {
			if(windowManager != null) {
				Insets insets = windowManager.getCurrentWindowMetrics().getWindowInsets().getInsets(WindowInsets.Type.displayCutout());
				view.setPadding(view.getPaddingLeft() + insets.left
					    , view.getPaddingTop()
					    , view.getPaddingRight() + insets.right
					    , view.getPaddingBottom()
					);
			}
		}
	}

	@Override
	protected int getItemHeight(final ItemViewType itemViewType) {
		// Only rack content rows get a fixed pixel height from list_item_height; headers and list
		// rows wrap their content. The do/while(false) is a block that break can leave.
		int itemHeight = LayoutParams.WRAP_CONTENT;
		do {
			if(ItemViewType.content.equals(itemViewType)&&LayoutType.rack.equals(this.layoutType)) {
				float density = getContext().getResources().getDisplayMetrics().density;
				itemHeight = (int)(Integer.parseInt(getContext().getString(R.string.list_item_height))*density);
				break;
			}
		}while(false);
		
		return itemHeight;
	}
	
	@Override
	protected int getContentLayoutId() throws ContentException {
		int result = 0;
		// Rack uses one layout holding a row of records; list uses one layout per record.
		switch(this.layoutType) {
		case rack:
			result = R.layout.content_rack_layout;
			break;
		case list:
			result = R.layout.content_item;
			break;
		default:
			throw new ContentException(ErrorCode.VE_04007);
		}
		
		return result;
	}
	
	@Override
	protected int getIndexLayoutId() {
		return R.layout.index_layout;
	}
	
	@Override
	public void insert(Object object, int index) {
		insertItem((IndexItem)object, index);
	}
	
	@Override
	protected void bindContentView(View view, IndexItem item) throws ContentException {
		switch(this.layoutType) {
		case rack:
			if(view instanceof ContentRackView) {
				((ContentRackView)view).bindContents(
						item,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// open viewer.
								RackItemView crisv = (RackItemView)v;
								ContentRecord dr = crisv.getContent();
								// Records carrying this error code open a format-error dialog,
								// whose button only dismisses it, instead of the viewer.
								if("9999_004".equals(crisv.getContent().getErrorCode())) {
									AlertDialog dialog = new AlertDialog.Builder(getContext())
											.setTitle(R.string.status_error_contentformat_title)
											.setMessage(R.string.status_error_contentformat_message)
											.setPositiveButton(R.string.status_error_contentformat_btn, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											}).create();
									dialog.show();
								}else {
									// Inside the collection activity, viewable records open in the
									// viewer and others open the download manager. From any other
									// context, the viewer activity is started by cid.
									if(DLSTContentCollectionActivity.class.isInstance(getContext())) {
										DLSTContentCollectionActivity activity = (DLSTContentCollectionActivity)getContext();
										if(dr.isCanView()) {
											activity.openContentViewer(dr);
										}else {
											activity.openDownloadManager();
										}
									}else {
										openContentView(dr.getCid());
									}
								}
							}
						},
						this.checkBoxVisible);
			}else {
				throw new ContentException(ErrorCode.VE_04004);
			}
			break;
		case list:
			if(view instanceof ContentListView) {
				ContentListView crisv = (ContentListView)view;
				// List rows always hold exactly one record (see rebuildItems). Storing the view on
				// the record is what lets the download callbacks reach this row.
				crisv.setContent((ContentRecord)item.getItems().get(0));
				((ContentRecord)item.getItems().get(0)).setView(crisv);
				if(this.checkBoxVisible) {
					crisv.setCheckBoxVisibirity(View.VISIBLE);
				}else {
					crisv.setCheckBoxVisibirity(View.GONE);
				}
			}else {
				throw new ContentException(ErrorCode.VE_04005);
			}
			break;
			default:
				throw new ContentException(ErrorCode.VE_04006);
		}
	}
	
	@Override
	protected void bindIndexView(View view, IndexItem item) throws ContentException {
		if(view instanceof ContentIndexView) ((ContentIndexView)view).setContentCollectionItem(item);
		else {
			throw new ContentException(ErrorCode.VE_04003);
		}
	}
	
	public void appendItem(IndexItem item) {
		super.add(item);
	}
	
	/**
	 * Returns the position of key in contentsByKey insertion order, which counts records, not
	 * adapter rows with headers and groups. An absent key also returns 0, and key must not be
	 * null.
	 */
	public int indexOfKey(String key) {
		int result = 0;
		int i=0;
		Set ks = contentsByKey.keySet();
		for (Iterator iterator = ks.iterator(); iterator.hasNext();) {
			String object = (String) iterator.next();
			if(key.equals(object)) {
				result = i;
				break;
			}
			i++;
		}
		return result;
	}
	
	/**
	 * Builds the activity class name from the app package plus ".activity." and the viewer's
	 * simple name, and passes the cid as the "cid" extra.
	 */
	protected void openContentView(String key) {
		Context c = getContext();
		Intent intent = new Intent();
		intent.setClassName(getContext().getPackageName(),
				getContext().getPackageName()+".activity."+DLSTContentViewActivity.class.getSimpleName());
		intent.putExtra("cid", key);
		c.startActivity(intent);
	}

	public void insertItem(IndexItem item, int index) {
		super.insert(item, index);
	}
	
	@Override
	public void remove(Object object) {
		removeItem((IndexItem)object);
	}
	
	public void removeItem(IndexItem item) {
		super.remove(item);
	}
	
	@Override
	public void sort(Comparator arg0) {
		super.sort(arg0);
	}
	
	public void setKeepPartialRow(boolean value) {
		keepPartialRow = value;
	}
	
	public void setCheckBoxVisible(boolean value) {
		checkBoxVisible = value;
	}
	
	/**
	 * Keeps the first visible row index across the rebuild. After a layout switch, that index may
	 * point at different records, since rows are grouped differently.
	 */
	public void setLayoutTypeAndReload(LayoutType layoutType, ListView lv) {
		this.layoutType = layoutType;
		final int firstPos = lv.getFirstVisiblePosition();
		rebuildItems();
		lv.setSelection(firstPos);
	}
	
	public void setShowHeaders(boolean value) {
		showHeaders = value;
	}
	
	public void setWindowManager(WindowManager wm) {
		windowManager = wm;
	}
}
