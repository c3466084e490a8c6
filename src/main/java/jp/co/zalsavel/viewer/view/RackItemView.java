/*
 * Displays one ContentRecord as a row, with a thumbnail, title and author, plus a progress bar and
 * status text when the record is not viewable. The child views are looked up once in
 * onFinishInflate, and any of them may be absent; every setter checks for null, so layouts without
 * some children still work. setContent is the main entry point: for a non-viewable record it reads
 * the download task for the record's cid and picks the progress and status display from the task's
 * status. The optional checkbox backs the Checkable methods, and clicks on the thumbnail and
 * overlay are forwarded to the row's own click listener.
 */
package jp.co.zalsavel.viewer.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.viewer.AppContainer;
import com.ixtezo.dlsiteviewer.R;
import com.ixtezo.dlsiteviewer.activity.DLSTDownloadManagerActivity;
import download.manager.DownloadManager;
import app.error.ContentException;
import app.storage.ContentRecord;
import util.ThumbnailLoader;

public class RackItemView extends LinearLayout implements ViewerCallback, Checkable {

	private ImageView thumbnailView;
	private ImageView thumbnailOverlay;
	private TextView titleView;
	private TextView authorView;
	private TextView progressDescriptionView;
	private ProgressBar progressBar;
	private CheckBox checkBox;
	
	private ContentRecord content;
	
	@Override
	public void setStatus(String text, int color) {
		if(null!=this.progressDescriptionView){
			if(!this.progressDescriptionView.getText().equals(text)){
				this.progressDescriptionView.setText(text);
			}
			if(this.progressDescriptionView.getTextColors().getDefaultColor() != color){
				this.progressDescriptionView.setTextColor(getContext().getResources().getColor(color));
			}
		}
	}
	
	@Override
	public void setStatusResource(int descriptionResId, int color) {
		setStatus(getContext().getResources().getString(descriptionResId), color);
	}

	public RackItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run after inflation, since the thumbnail views are only assigned in onFinishInflate.
	 */
	public void registerContextMenus(Activity activity) {
		activity.registerForContextMenu(thumbnailView);
		activity.registerForContextMenu(thumbnailOverlay);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		try {
			// findViewById returns null when the id is not in this layout, which leaves the field
			// null.
			this.thumbnailView = (ImageView)findViewById(R.id.listThumbnail);
		} catch(NoSuchFieldError e) {
			this.thumbnailView = null;
		}

		try {
			this.thumbnailOverlay = (ImageView)findViewById(R.id.thumbnailOverlay);
			if (null != this.thumbnailOverlay) {
				// Made clickable so it receives the click listener installed in
				// setOnClickListener.
				this.thumbnailOverlay.setClickable(true);
			}
		} catch(NoSuchFieldError e) {
			this.thumbnailOverlay = null;
		}
		
		try {
			this.titleView = (TextView)findViewById(R.id.listTitleView);
		} catch(NoSuchFieldError e) {
			this.titleView = null;
		}
		
		try {
			this.authorView = (TextView)findViewById(R.id.listAuthorView);
		} catch(NoSuchFieldError e) {
			this.authorView = null;
		}

		try {
			this.progressDescriptionView = (TextView)findViewById(R.id.progressDescrioptionView);
		} catch(NoSuchFieldError e) {
			this.progressDescriptionView = null;
		}
		
		try {
		    this.progressBar = (ProgressBar)findViewById(R.id.progressBar);
		} catch(NoSuchFieldError e) {
			this.progressBar = null;
		}

		try {
			this.checkBox = (CheckBox)findViewById(R.id.checkBox);
			if (null != this.checkBox) {
				// Not focusable or clickable, so touches reach the row and the checked state
				// changes only through setChecked and toggle.
				this.checkBox.setFocusable (false);
				this.checkBox.setClickable(false);
			}
		} catch(NoSuchFieldError e) {
			this.checkBox = null;
		}

		// Stays invisible until setContent receives a non-null record.
		setVisibility(View.INVISIBLE);
	}
	
    public ContentRecord getContent() {
    	return content;
    }
    
    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
    	// Uses this view as the target with position and id 0; menu handlers reach the record
    	// through the target view's getContent.
    	return new AdapterView.AdapterContextMenuInfo(this, 0, 0);
    }
    
    @Override
    protected void finalize() {
    	// Detaches any bitmap from the thumbnail view before the view is collected.
    	this.setThumbnail(null);
    	
		try {
			super.finalize();
		} catch (Throwable e) {
			// 何もしない
		}
    }
    
    protected void setThumbnail(Bitmap thumbnail) {
    	if (null != this.thumbnailView) {
        	this.thumbnailView.setImageBitmap(thumbnail);
    	}
    }

	protected void setTitle(String title) {
		if (null != this.titleView) {
			this.titleView.setText(title);
		}
	}

	protected void setAuthor(String author) {
		if (null != this.authorView) {
			this.authorView.setText(author);
		}
	}

    protected void setProgressBarVisibility(int visibility) {
		if (null != this.progressBar) {
			this.progressBar.setVisibility(visibility);
		}
    }

    protected void setProgressDescriptionVisibility(int visibility) {
		if (null != this.progressDescriptionView) {
			this.progressDescriptionView.setVisibility(visibility);
		}
    }

    public void setContent(ContentRecord content) throws ContentException {
    	// Reference comparison: passing the same record again returns without refreshing its
    	// status, so live progress must go through setProgress or setStatus.
    	if (this.content == content) {
    		return;
    	}
    	this.content = content;
    	if (null == content) {
    		this.setThumbnail (null);
    		setVisibility(View.INVISIBLE);
    		return;
    	}
    	
    	setVisibility(View.VISIBLE);
    	Bitmap thumbnail = ThumbnailLoader.loadThumbnail(getContext(), this.content, false);
    	
    	this.setThumbnail(thumbnail);
    	if (null != this.thumbnailOverlay  &&  null != thumbnail) {
    		// Sizes the overlay to the bitmap's pixel width and height so it covers just the
    		// thumbnail; these are FrameLayout params, matching the overlay's parent type.
    		this.thumbnailOverlay.setLayoutParams(new FrameLayout.LayoutParams(thumbnail.getWidth(), thumbnail.getHeight()));
    	}
    	setTitle (this.content.getTitle ());
    	setAuthor(this.content.getAuthor());

    	
    	if(this.content.isCanView ()){
        	//閲覧可能な場合
       		setProgressBarVisibility(View.GONE);
       		setProgressDescriptionVisibility(View.GONE);
    	} else {
        	//本文閲覧不可の場合
        	setProgressBarVisibility(View.VISIBLE);
        	setProgressDescriptionVisibility(View.VISIBLE);
        	
        	String cid = content.getCid();
        	// The DownloadItem wraps the task so its progress percent can be computed; with no
        	// task for the cid, the else branch shows the downloadable status.
        	DLSTDownloadManagerActivity.DownloadItem downloadItem = new DLSTDownloadManagerActivity.DownloadItem();
        	DownloadManager dm = AppContainer.getInstance().getDownloadManager();
        	DownloadManager.DownloadTask task = dm.getTask(cid);
        	downloadItem.task = task;
        	if(task!=null){
        		// ダウンロードタスクの状態に応じて表示を切り替える
        		switch(task.getStatus()){
	    			case 3:
	    				setProgressBarVisibility(View.GONE);
	    				this.setStatusResource (R.string.content_status_ng, R.color.content_status_color_ng);
	    				break;
	    			case 2:
	    				setProgressBarVisibility(View.GONE);
	    				this.setStatusResource (R.string.content_paused, R.color.content_status_color_double_tag);
	    				break;
	    			case 1:
	    				this.setProgress (downloadItem.getProgressPercent());
	    				this.setStatusResource (R.string.downloading, R.color.content_status_color_ok);
	    				break;
	    			case 4:
	    				this.setProgress (downloadItem.getProgressPercent());
	    				this.setStatusResource (R.string.unziping, R.color.content_status_color_unzip);
	    				break;
	    			case 5:
	    				this.setProgress (downloadItem.getProgressPercent());
	    				this.setStatusResource (R.string.content_download_pending, R.color.content_status_color_ok);
	    				break;
	    			default:
	    				this.setStatusResource (R.string.content_status_ok, R.color.content_status_color_ok);
	    				setProgressBarVisibility(View.GONE);
        		}
        	}else{
        		//未ダウンロードの場合
                //ダウンロード可能のメッセージ表示
                this.setStatusResource (R.string.content_status_ok, R.color.content_status_color_ok);
                setProgressBarVisibility(View.GONE);
        	}
    	}
    	
    	// Requests a redraw after the child views have been updated.
    	invalidate();
    }
    
    @Override
    public void setOnClickListener(OnClickListener listener) {
    	super.setOnClickListener(listener);
    	if (null != this.thumbnailView) {
    		this.thumbnailView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performClick();
				}
			});
    	}

    	if (null != this.thumbnailOverlay) {
    		this.thumbnailOverlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performClick();
				}
			});
    	}
    }

	public void setCheckBoxVisibirity(int visibility) {
		if (null != this.checkBox) {
			this.checkBox.setVisibility(visibility);
		}
	}

	@Override
	public void setProgress(int progress) {
		// Does nothing when there is no bar or the value is unchanged.
		if (null == this.progressBar  ||  this.progressBar.getProgress() == progress) {
			return;
		}
		this.progressBar.setProgress(progress);
	}

	public void setSecondaryProgress(int secondaryProgress) {
		if (null == this.progressBar  ||  this.progressBar.getSecondaryProgress() == secondaryProgress) {
			return;
		}
		this.progressBar.setSecondaryProgress(secondaryProgress);
	}

	public void setProgressMax(int max) {
		if (null == this.progressBar) {
			return;
		}
		// Unlike the progress setters, the maximum is applied even if it is unchanged.
		this.progressBar.setMax(max);
	}

	@Override
	public void setChecked(boolean checked) {
		if (null == this.checkBox) {
			return;
		}
		this.checkBox.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		if (null == this.checkBox) {
			return false;
		}
		return this.checkBox.isChecked();
	}

	@Override
	public void toggle() {
		// With no checkbox, isChecked returns false and setChecked returns early, so toggle does
		// nothing.
		this.setChecked (!this.isChecked());
	}
}
