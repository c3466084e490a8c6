/*
 * Shows stored download records as a sectioned list and keeps that list in step with the download
 * manager. queryDownloads reads the records in the chosen sort order and status filter, reloadList
 * groups them by date or by status into an ordered map, and DownloadListAdapter flattens that map
 * into header rows, each followed by its record rows, building each record row by its status code
 * 1 to 5. Download callbacks change the screen in two ways: onProgress writes straight into the
 * progress row holder that getProgressView registered in taskViews, while cancel, error and
 * completion each post a forced reload to uiHandler. Row buttons pause a task, show its error, or
 * open a delete confirmation dialog that reads the shared selectedCid. URIs from VIEW intents are
 * enqueued as download requests on a background thread.
 */
package com.ixtezo.dlsiteviewer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtezo.dlsiteviewer.R;

import base.ViewerActivity;

import compat.DeviceCheck;

import app.download.store.RepositoryFactory;

import app.error.ContentException;
import app.error.ErrorInfo;

import app.registry.ServiceRegistry;

import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage.DownloadDao;
import app.storage.DownloadRecord;

import app.viewer.AppContainer;

import content.store.ContentDatabaseHolder;

import ixtezo.ViewerLink;

import download.manager.DownloadListener;
import download.manager.DownloadManager;
import download.manager.DownloadManager.DownloadTask;
import download.manager.DownloadRequest;

import jp.co.zalsavel.viewer.thumbnail.ThumbnailManager;
import jp.co.zalsavel.viewer.view.ThemeHelper;

import util.DownloadNotifier;
import util.ToastHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives download manager callbacks as a listener registered in onCreate and removed in
 * onDestroy. The callbacks touch views only through runnables posted to uiHandler.
 */
public class DLSTDownloadManagerActivity extends ViewerActivity implements DownloadListener {

    /**
     * Holds a flat list of DownloadItem objects: a header item for each group, then one item per
     * record in that group. It does not override the view-type methods, so the list may hand any
     * recycled row to any builder. Each builder therefore checks the holder's view type and
     * inflates a fresh row when the type differs.
     */
    class DownloadListAdapter extends ArrayAdapter {
        /**
         * Read once when the adapter is created. makeItem pairs each record with this manager's
         * live task by cid.
         */
        DownloadManager downloadManager = AppContainer.getInstance().getDownloadManager();

        /**
         * Passes 0 as the layout resource because getView builds every row itself. The first fill
         * always uses the full rebuild path of setItems.
         */
        public DownloadListAdapter(Context context, Map map) {
            super(context, 0);
            this.inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            this.setItems(map, true);
        }

        /**
         * Adds the left and right display-cutout insets to the padding the row already has. For
         * example, a left padding of 16 with a cutout of 80 becomes 96. It is called only right
         * after inflation, so a recycled row is never padded twice.
         */
        private void applyCutoutPadding(View view) {
            if (DeviceCheck.isAndroid11OrLater()) {
                Insets cutout = DLSTDownloadManagerActivity.this.getWindowManager().getCurrentWindowMetrics().getWindowInsets().getInsets(WindowInsets.Type.displayCutout());
                view.setPadding(view.getPaddingLeft() + cutout.left, view.getPaddingTop(), view.getPaddingRight() + cutout.right, view.getPaddingBottom());
            }
        }

        /**
         * Task and label stay null when the manager has no task for the cid. resolveTitle
         * then falls back to the cache and the database.
         */
        private DLSTDownloadManagerActivity.DownloadItem makeItem(DownloadRecord rec) {
            DLSTDownloadManagerActivity.DownloadItem item = new DLSTDownloadManagerActivity.DownloadItem();
            item.record = rec;
            item.isHeader = false;
            // A null task is normal here: records for downloads the manager no longer tracks still
            // get a row, only without a live task.
            DownloadTask task = this.downloadManager.getTask(rec.getCid());
            if (task != null) {
                item.label = task.getDisplayName();
                item.task = task;
            }
            return item;
        }

        /**
         * A header item has no record and no task. getView, isEnabled and onProgress check
         * isHeader first, so they never read the null record.
         */
        private DLSTDownloadManagerActivity.DownloadItem makeHeaderItem(String title) {
            DLSTDownloadManagerActivity.DownloadItem item = new DLSTDownloadManagerActivity.DownloadItem();
            item.isHeader = true;
            item.label = title;
            return item;
        }

        /**
         * Builds a new formatter on each call, using the default locale and time zone, and formats
         * to minute precision as a 16-character string.
         */
        private CharSequence formatDateTime(Date date) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return dateFormat.format(date);
        }

        /**
         * Title lookup order is the task label, then titleCache by cid, then the content
         * table. A title found in the database is cached. Null means there is no record or no
         * content row. An empty cached title counts as missing, so the database is asked again.
         */
        private String resolveTitle(DLSTDownloadManagerActivity.DownloadItem item) throws ContentException {
            String downloadTitle = item.label;
            if (!TextUtils.isEmpty(downloadTitle)) {
                return downloadTitle;
            } else {
                DownloadRecord record = item.record;
                if (record == null) {
                    return null;
                } else {
                    String cid = record.getCid();
                    String cachedTitle = (String) DLSTDownloadManagerActivity.this.titleCache.get(cid);
                    if (!TextUtils.isEmpty(cachedTitle)) {
                        return cachedTitle;
                    } else {
                        // A ContentException from the lookup propagates to getView, which logs it,
                        // shows a toast and leaves the title null.
                        ContentRecord rec = DLSTDownloadManagerActivity.this.contentDao.findByCid(item.record.getCid());
                        if (rec == null) {
                            return null;
                        } else {
                            cachedTitle = rec.getTitle();
                            // A null title from the content row is stored as well; because
                            // resolveTitle treats an empty or null cached value as missing, the
                            // next call asks the database again.
                            DLSTDownloadManagerActivity.this.titleCache.put(cid, cachedTitle);
                            return cachedTitle;
                        }
                    }
                }
            }
        }

        /**
         * Builds the row for status 1. The status text is always the waiting string, whatever the
         * task is doing, and only the title and date come from the record.
         */
        protected View getInfoView(View currentView, ViewGroup parent, String origTitle, String cid, DownloadTask task, DownloadItem item, String title, CharSequence date) {
            InfoViewHolder holder;
            // Every row this adapter returns carries a ViewHolder tag, so the cast holds for any
            // recycled row. Only a type-1 holder is reused.
            if (currentView != null && ((ViewHolder) currentView.getTag()).getViewType() == 1) {
                holder = (InfoViewHolder) currentView.getTag();
            } else {
                currentView = this.inflater.inflate(DLSTDownloadManagerActivity.this.getListItemLayoutId(), parent, false);
                applyCutoutPadding(currentView);
                holder = new InfoViewHolder();
                holder.titleView = (TextView) currentView.findViewById(R.id.text_download_title);
                holder.statusView = (TextView) currentView.findViewById(R.id.text_download_state);
                // The color is set once when the row is inflated. Because a holder is reused only
                // for the same view type, the color stays right for the row's status.
                holder.statusView.setTextColor(DLSTDownloadManagerActivity.this.getResources().getColor(R.color.color_download_waiting));
                holder.dateView = (TextView) currentView.findViewById(R.id.text_download_datetime);
                currentView.setTag(holder);
            }

            holder.titleView.setText(title);
            holder.statusView.setText(R.string.download_status_waiting);
            holder.dateView.setText(date);
            return currentView;
        }

        /**
         * Row for status 5, built from the progress layout. The holder is put in taskViews under
         * the cid each time it is bound, replacing any earlier entry for it, and onProgress
         * finds it there. The title is the task label, not the resolved title.
         */
        protected View getProgressView(View view, ViewGroup parent, String cid, DownloadItem downloadItem, CharSequence date) {
            ProgressViewHolder holder;
            // Reuse is limited to rows tagged with view type 5, so a recycled progress row keeps
            // its own bar and cancel button.
            if (view != null && ((ViewHolder) view.getTag()).getViewType() == 5) {
                holder = (ProgressViewHolder) view.getTag();
            } else {
                view = this.inflater.inflate(getProgressLayoutId(), parent, false);
                applyCutoutPadding(view);
                holder = new ProgressViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.text_download_title);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar_download);
                // Matches the 0 to 100 range that getProgressPercent returns.
                holder.progressBar.setMax(100);

                holder.percentView = (TextView) view.findViewById(R.id.text_progress_percent);
                holder.statusView = (TextView) view.findViewById(R.id.text_progress_status);
                holder.statusView.setTextColor(DLSTDownloadManagerActivity.this.getResources().getColor(R.color.color_download_complete));
                holder.dateView = (TextView) view.findViewById(R.id.text_download_datetime);
                holder.cancelButton = (Button) view.findViewById(R.id.button_cancel);
                view.setTag(holder);
            }
            // A recycled row may still be registered under the cid of the download it showed
            // before. Removing it first stops onProgress for that old cid from writing into this
            // row, and it keeps each holder under at most one cid.
            DLSTDownloadManagerActivity.this.taskViews.values().remove(holder);
            DLSTDownloadManagerActivity.this.taskViews.put(cid, holder);
            holder.titleView.setText(downloadItem.label);
            // onProgress switches the bar to indeterminate at 100 percent, so a reused row must be
            // switched back before its progress is set.
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(downloadItem.getProgressPercent());
            holder.percentView.setText(downloadItem.getProgressPercent() + " %");
            // This shows the downloading string while a task exists and has not been notified. A
            // missing or notified task shows the complete string.
            holder.statusView.setText(DownloadItem.getStatusText(downloadItem));
            holder.dateView.setText(date);
            // Cancel pauses the task and does not delete it; see makePauseListener.
            holder.cancelButton.setOnClickListener(DLSTDownloadManagerActivity.this.makePauseListener(cid));
            return view;
        }

        /**
         * Builds the row for status 3, with an info button and a delete button. Delete always asks
         * for confirmation through dialog 20001.
         */
        protected View getDoubleButtonView(View currentView, ViewGroup parent, String origTitle, String cid, DownloadTask task, DownloadItem item, String title, CharSequence date) {
            DLSTDownloadManagerActivity.DoubleButtonRowViewHolder holder;
            if (currentView != null && ((ViewHolder) currentView.getTag()).getViewType() == 3) {
                holder = (DLSTDownloadManagerActivity.DoubleButtonRowViewHolder) currentView.getTag();
            } else {
                currentView = this.inflater.inflate(DLSTDownloadManagerActivity.this.getListItemLayoutId(), parent, false);
                applyCutoutPadding(currentView);
                holder = new DLSTDownloadManagerActivity.DoubleButtonRowViewHolder();
                holder.titleView = (TextView) currentView.findViewById(R.id.text_download_title);
                holder.statusView = (TextView) currentView.findViewById(R.id.text_download_state);
                holder.statusView.setTextColor(DLSTDownloadManagerActivity.this.getResources().getColor(R.color.color_download_stopped));
                holder.dateView = (TextView) currentView.findViewById(R.id.text_download_datetime);
                // The button layout is inflated with no parent and added to the row's button
                // container only on fresh inflation. A reused row therefore never gets a second
                // set of buttons.
                LinearLayout buttonLayout = (LinearLayout) this.inflater.inflate(R.layout.download_list_two_buttons, null);
                buttonLayout.setGravity(Gravity.RIGHT);
                ((ViewGroup) currentView.findViewById(R.id.layout_download_buttons)).addView(buttonLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder.infoButton = (Button) buttonLayout.findViewById(R.id.button_info);
                holder.deleteButton = (Button) buttonLayout.findViewById(R.id.button_delete);
                currentView.setTag(holder);
            }

            holder.titleView.setText(title);
            holder.statusView.setText(R.string.download_status_error);
            holder.dateView.setText(date);
            // The info listener captures task.getError() at bind time. With no live task there is
            // no error to show, so the button is hidden.
            if (task != null) {
                holder.infoButton.setVisibility(View.VISIBLE);
                holder.infoButton.setOnClickListener(DLSTDownloadManagerActivity.this.makeInfoListener(origTitle, cid, task.getError()));
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so the delete button stays
                // in the same place on every row.
                holder.infoButton.setVisibility(View.INVISIBLE);
            }
            holder.deleteButton.setOnClickListener(DLSTDownloadManagerActivity.this.makeConfirmDeleteListener(cid));
            return currentView;
        }

        /**
         * Builds the row for status 2, which has only a delete button. Like the other builders, it
         * binds a new listener for this row's cid on every call.
         */
        protected View getSingleButtonView(View currentView, ViewGroup parent, String origTitle, String cid, DownloadTask task, DownloadItem item, String title, CharSequence date) {
            DLSTDownloadManagerActivity.SingleButtonViewHolder holder;
            if (currentView != null && ((ViewHolder) currentView.getTag()).getViewType() == 2) {
                holder = (DLSTDownloadManagerActivity.SingleButtonViewHolder) currentView.getTag();
            } else {
                currentView = this.inflater.inflate(DLSTDownloadManagerActivity.this.getListItemLayoutId(), parent, false);
                applyCutoutPadding(currentView);
                holder = new DLSTDownloadManagerActivity.SingleButtonViewHolder();
                holder.titleView = (TextView) currentView.findViewById(R.id.text_download_title);
                holder.statusView = (TextView) currentView.findViewById(R.id.text_download_state);
                holder.statusView.setTextColor(DLSTDownloadManagerActivity.this.getResources().getColor(R.color.color_download_removed));
                holder.dateView = (TextView) currentView.findViewById(R.id.text_download_datetime);
                LinearLayout buttonLayout = (LinearLayout) this.inflater.inflate(R.layout.download_list_single_button, null);
                buttonLayout.setGravity(Gravity.RIGHT);
                ((ViewGroup) currentView.findViewById(R.id.layout_download_buttons)).addView(buttonLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder.deleteButton = (Button) buttonLayout.findViewById(R.id.button_delete);
                currentView.setTag(holder);
            }

            holder.titleView.setText(title);
            holder.statusView.setText(R.string.download_status_removed);
            holder.statusView.invalidate();
            holder.dateView.setText(date);
            holder.deleteButton.setOnClickListener(DLSTDownloadManagerActivity.this.makeConfirmDeleteListener(cid));
            return currentView;
        }

        /**
         * Builds the row for status 4. Its cancel button pauses the task through
         * makePauseListener, and its delete button opens the confirmation dialog.
         */
        protected View getTwoButtonView(View currentView, ViewGroup parent, String origTitle, String cid, DownloadTask task, DownloadItem item, String title, CharSequence date) {
            DLSTDownloadManagerActivity.TwoButtonViewHolder holder;
            if (currentView != null && ((ViewHolder) currentView.getTag()).getViewType() == 4) {
                holder = (DLSTDownloadManagerActivity.TwoButtonViewHolder) currentView.getTag();
            } else {
                currentView = this.inflater.inflate(DLSTDownloadManagerActivity.this.getListItemLayoutId(), parent, false);
                applyCutoutPadding(currentView);
                holder = new DLSTDownloadManagerActivity.TwoButtonViewHolder();
                holder.titleView = (TextView) currentView.findViewById(R.id.text_download_title);
                holder.statusView = (TextView) currentView.findViewById(R.id.text_download_state);
                holder.statusView.setTextColor(DLSTDownloadManagerActivity.this.getResources().getColor(R.color.color_download_removed_preparing));
                holder.dateView = (TextView) currentView.findViewById(R.id.text_download_datetime);
                LinearLayout buttonLayout = (LinearLayout) this.inflater.inflate(R.layout.download_list_two_buttons_extra_cancel, null);
                buttonLayout.setGravity(Gravity.RIGHT);
                ((ViewGroup) currentView.findViewById(R.id.layout_download_buttons)).addView(buttonLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder.cancelButton = (Button) buttonLayout.findViewById(R.id.button_cancel);
                holder.deleteButton = (Button) buttonLayout.findViewById(R.id.button_delete);
                currentView.setTag(holder);
            }

            holder.titleView.setText(title);
            holder.statusView.setText(R.string.download_status_removed_preparing);
            holder.statusView.invalidate();
            holder.dateView.setText(date);
            holder.cancelButton.setOnClickListener(DLSTDownloadManagerActivity.this.makePauseListener(cid));
            holder.deleteButton.setOnClickListener(DLSTDownloadManagerActivity.this.makeConfirmDeleteListener(cid));
            return currentView;
        }

        /**
         * Picks the row builder from the record's status. Status 5 goes to the progress row, 1 to
         * 4 go to their own builders, and a header item gets the header layout. For any other
         * status, the recycled view passed in is returned unchanged.
         */
        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            DownloadItem item = (DownloadItem) this.getItem(pos);
            // The activity's two DAOs are rebuilt on every row bind from the holder's writable
            // database. resolveTitle then reads contentDao from the activity.
            SQLiteDatabase db = ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase();
            DLSTDownloadManagerActivity.this.downloadRecordDao = new DownloadDao(db);
            DLSTDownloadManagerActivity.this.contentDao = new ContentDao(db);
            View retView;
            if (DownloadItem.isHeaderItem(item)) {
                DLSTDownloadManagerActivity.HeaderViewHolder headerViewHolder;
                // A header row is reused only when the recycled row's holder reports isHeader, so
                // its tag is a HeaderViewHolder.
                if (view != null && ((ViewHolder) view.getTag()).isHeader()) {
                    headerViewHolder = (DLSTDownloadManagerActivity.HeaderViewHolder) view.getTag();
                } else {
                    view = this.inflater.inflate(R.layout.download_list_headers, parent, false);
                    applyCutoutPadding(view);
                    headerViewHolder = new DLSTDownloadManagerActivity.HeaderViewHolder();
                    headerViewHolder.titleView = (TextView) view.findViewById(R.id.text_header_text);
                    view.setTag(headerViewHolder);
                }

                headerViewHolder.titleView.setText(item.label);
                retView = view;
            } else {
                DownloadRecord record = item.record;
                DownloadTask task = item.task;
                int status = record.getStatus();
                // The row builders get the record's site id as origTitle and its cid as cid.
                String siteId = record.getSiteId();
                String cid = record.getCid();
                retView = view;
                // Progress rows return before title resolution: getProgressView shows the task
                // label, so no database lookup is made for them.
                if (record.getStatus() == 5) {
                    return this.getProgressView(view, parent, cid, item, this.formatDateTime(item.record.getUpdated()));
                }

                String title = null;
                // A lookup failure does not stop the row: the error is logged and shown as a short
                // toast, and the row is built with a null title.
                try {
                    title = this.resolveTitle(item);
                } catch (ContentException e) {
                    Log.e("DownloadManagerActivity", e.getLocalizedMessage(), e.getCause());
                    Toast.makeText(this.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }

                CharSequence date = this.formatDateTime(item.record.getUpdated());
                retView = view;
                // At most one of these status checks matches. Each view = retView step only passes
                // the still-unchanged view on to the next check.
                if (status == 4) {
                    retView = this.getTwoButtonView(view, parent, siteId, cid, task, item, title, date);
                }

                view = retView;
                if (status == 2) {
                    retView = this.getSingleButtonView(view, parent, siteId, cid, task, item, title, date);
                }

                view = retView;
                if (status == 1) {
                    retView = this.getInfoView(view, parent, siteId, cid, task, item, title, date);
                }

                view = retView;
                if (status == 3) {
                    retView = this.getDoubleButtonView(view, parent, siteId, cid, task, item, title, date);
                }
            }

            return retView;
        }

        @Override
        public boolean isEnabled(int position) {
            return !DownloadItem.isHeaderItem((DownloadItem) this.getItem(position));
        }

        private LayoutInflater inflater;

        /**
         * The full path rebuilds every row from the map. The other path updates the existing rows
         * in place by position and changes no header.
         */
        public void setItems(Map itemMap, boolean full) {
            SQLiteDatabase db = ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase();
            DLSTDownloadManagerActivity.this.downloadRecordDao = new DownloadDao(db);
            DLSTDownloadManagerActivity.this.contentDao = new ContentDao(db);
            // Keys come in map order, which for the LinkedHashMap from groupByDate or
            // groupByStatus is the order in which groups were first seen. For example, {A:[r1,r2],
            // B:[r3]} gives header A, r1, r2, header B, r3.
            if (full) {
                this.clear();
                Iterator it = itemMap.keySet().iterator();

                while (it.hasNext()) {
                    String label = (String) it.next();
                    this.add(this.makeHeaderItem(label));
                    ArrayList items = (ArrayList) itemMap.get(label);
                    Iterator itItems = items.iterator();

                    while (itItems.hasNext()) {
                        DownloadRecord itemRec = (DownloadRecord) itItems.next();
                        this.add(this.makeItem(itemRec));
                    }
                }
            } else {
                // All groups are flattened into one record list, and existing record rows are
                // matched to it by position, skipping headers. Rows are only replaced or removed
                // here; records beyond the existing rows are not appended.
                try {
                    ArrayList recordList = new ArrayList();
                    Iterator itRecords = itemMap.keySet().iterator();

                    while (itRecords.hasNext()) {
                        String label = (String) itRecords.next();
                        recordList.addAll((Collection) itemMap.get(label));
                    }

                    // The count is taken before the loop. Each replacement inserts at i and then
                    // removes the old item, so the count and index i stay valid.
                    int numItems = this.getCount();
                    int numRecords = recordList.size();
                    boolean complete = false;
                    List removalList = new ArrayList();
                    int indexVisible = 0;

                    // Replace rows whose record changed; rows after the last record are removed below
                    for (int i = 0; i < numItems; ++i) {
                        DownloadItem item = (DownloadItem) this.getItem(i);
                        // Once every record has been matched, each later row, header or not, is
                        // queued for removal. For example, rows [H, a, b, c] with records [a, b2]
                        // keep a, replace b and remove c.
                        if (complete) {
                            removalList.add(item);
                        } else if (item.isHeader) {
                            continue;
                        } else {
                            // If the record list is empty, this get throws. The catch below then
                            // returns and leaves the rows as they were.
                            DownloadRecord rec = (DownloadRecord) recordList.get(indexVisible);
                            // A row with the same cid and status is kept, unless its label
                            // no longer matches the cached title. A null label keeps the row as it
                            // is.
                            if (rec.getCid().equals(item.record.getCid()) && rec.getStatus() == item.record.getStatus()) {
                                String label = item.label;
                                if (label != null) {
                                    String cachedTitle = (String) DLSTDownloadManagerActivity.this.titleCache.get(rec.getCid());
                                    if (!label.equals(cachedTitle)) {
                                        // The new item is inserted at i, which moves the old one
                                        // to i + 1. remove then finds the old item by identity,
                                        // because DownloadItem does not override equals.
                                        this.insert(this.makeItem(rec), i);
                                        this.remove(item);
                                    }
                                }
                            } else {
                                this.insert(this.makeItem(rec), i);
                                this.remove(item);
                            }

                            ++indexVisible;
                            if (indexVisible >= numRecords) {
                                complete = true;
                            }
                        }
                    }

                    Iterator removalItem = removalList.iterator();

                    while (removalItem.hasNext()) {
                        DLSTDownloadManagerActivity.DownloadItem rmItem = (DLSTDownloadManagerActivity.DownloadItem) removalItem.next();
                        this.remove(rmItem);
                    }
                } catch (Exception e) {
                    return;
                }

            }
        }
    }

    /**
     * The view type numbers the row layouts: 0 is the header, and 1 to 5 match the record statuses
     * that getView dispatches on. Each builder compares the number to decide whether it can reuse
     * a recycled row.
     */
    public static interface ViewHolder {
        boolean isHeader();

        int getViewType();
    }

    /**
     * Holds the views of a status-1 row; it has only text views and no buttons.
     */
    public static class InfoViewHolder implements ViewHolder {
        public TextView titleView;
        public TextView statusView;
        public TextView dateView;

        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public int getViewType() {
            return 1;
        }
    }

    /**
     * Holds the views of a status-2 row, whose only button is delete.
     */
    public static class SingleButtonViewHolder implements ViewHolder {
        public TextView titleView;
        public TextView statusView;
        public TextView dateView;
        public Button deleteButton;

        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public int getViewType() {
            return 2;
        }
    }

    /**
     * Holds the views of a status-3 row. Unlike the other holders, it is an inner class, so each
     * instance keeps a reference to the activity.
     */
    public class DoubleButtonRowViewHolder implements ViewHolder {
        public TextView titleView;
        public TextView statusView;
        public TextView dateView;
        public Button infoButton;
        public Button deleteButton;

        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public int getViewType() {
            return 3;
        }
    }

    /**
     * Holds the views of a status-4 row, with cancel and delete buttons.
     */
    public static class TwoButtonViewHolder implements ViewHolder {
        public TextView titleView;
        public TextView statusView;
        public TextView dateView;
        public Button cancelButton;
        public Button deleteButton;

        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public int getViewType() {
            return 4;
        }
    }

    /**
     * Holds the views of a status-5 row. onProgress updates these fields from the holder it finds
     * in taskViews.
     */
    public static class ProgressViewHolder implements ViewHolder {
        public TextView titleView;
        public ProgressBar progressBar;
        public TextView percentView;
        public TextView statusView;
        public TextView dateView;
        public Button cancelButton;

        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public int getViewType() {
            return 5;
        }
    }

    /**
     * Holds the single text view of a group header row.
     */
    public static class HeaderViewHolder implements ViewHolder {
        public TextView titleView;

        public HeaderViewHolder() {
        }

        @Override
        public boolean isHeader() {
            return true;
        }

        @Override
        public int getViewType() {
            return 0;
        }
    }

    /**
     * An item is either a header, with only a label, or a record row. Its task and label are
     * copied from the manager when makeItem runs, so a task that starts later appears only after
     * the item is rebuilt.
     */
    public static class DownloadItem {
        public DownloadRecord record;
        public DownloadTask task;
        public String label;
        public boolean isHeader;

        static int getStatusText(DownloadItem downloadItem) {
            return downloadItem.getStatusTextId();
        }

        static boolean isHeaderItem(DownloadItem item) {
            return item.hasHeaderFlag();
        }

        /**
         * Uses isNotified as the switch: a live, unnotified task reads as downloading, and any
         * other case reads as complete.
         */
        private int getStatusTextId() {
            return this.task != null && !this.task.isNotified() ? R.string.download_status_download : R.string.download_status_complete;
        }

        private boolean hasHeaderFlag() {
            return this.isHeader;
        }

        /**
         * Percent for the progress bar. A missing task or a total of 0 gives 0, which also avoids
         * dividing by zero. Notified, finished or completing tasks report 100. Example: 30 of 120
         * bytes gives 0.25, so 25. The cast truncates, so 119 of 120 shows 99.
         */
        public int getProgressPercent() {
            if (this.task != null && this.task.getTotalBytes() > 0L) {
                if (this.task.isNotified()) {
                    return 100;
                } else if (this.task.isFinished()) {
                    return 100;
                } else if (this.task.isCompleting()) {
                    return 100;
                } else {
                    double progress = (double) this.task.getCurrentBytes() / (double) this.task.getTotalBytes();
                    return (int) (progress * 100.0D);
                }
            } else {
                return 0;
            }
        }

        public DownloadItem() {
        }
    }

    /**
     * Both DAOs are reassigned in onCreate, onResume, setItems and getView, each time over the
     * holder's writable database.
     */
    protected ContentDao contentDao;
    protected DownloadDao downloadRecordDao;
    /**
     * Maps cid to the progress row holder. It is synchronized because onProgress reads it
     * in the download callback before posting to the UI thread.
     */
    protected Map taskViews = Collections.synchronizedMap(new HashMap());
    /**
     * Maps cid to content title. resolveTitle fills it and setItems reads it.
     */
    protected Map titleCache = new HashMap();
    /**
     * Created together with the activity, so it posts to the thread that built it. The download
     * callbacks and processUri use it to reach that thread.
     */
    protected Handler uiHandler = new Handler();
    /**
     * 1 and 2 sort by creation time ascending and descending, and 3 and 4 sort by status.
     * reloadList groups by status only for 3 and 4, and by date otherwise.
     */
    protected int sortMode;
    /**
     * 6 means no filter. queryDownloads maps 1 to 5 onto stored statuses: 1 to 5, 2 to 4, 3 to 1,
     * 4 to 3 and 5 to 2.
     */
    protected int statusFilter;
    /**
     * Holds 20001, the same id that makeConfirmDeleteListener shows and onCreateDialog builds as
     * the delete confirmation.
     */
    private final int deleteDialogId;
    /**
     * Together with errorMessage, this is set by showErrorDialog and read when dialogs 10001 and
     * 10002 are built or prepared. A value of 0 means there is nothing to show.
     */
    private int errorTitleResId;
    private String errorMessage;
    /**
     * The cid whose delete button was pressed last. Dialog 20001 reads it for its message and
     * again when OK is pressed.
     */
    private String selectedCid;
    protected LayoutInflater layoutInflater;
    DownloadListAdapter adapter;
    /**
     * A URI from a VIEW intent that is kept across a permission request and across saved instance
     * state. onRequestPermissionsResult loads it.
     */
    private Uri pendingUri;
    /**
     * True only when onCreate itself called bind and bind returned true. onResume uses it to
     * choose between loading the URI directly and first waiting for the manager in
     * DownloadCompletionTask.
     */
    private boolean downloadBound;
    private boolean thumbnailBound;
    /**
     * The last display rotation seen. The inset listener compares against it to detect a rotation.
     */
    private int lastRotation;

    /**
     * Defaults: newest created first, grouped by date, no status filter, and no error text stored.
     */
    public DLSTDownloadManagerActivity() {
        this.sortMode = 2;
        this.statusFilter = 6;
        this.deleteDialogId = 20001;
        this.errorTitleResId = 0;
        this.errorMessage = null;
        this.adapter = null;
    }

    /**
     * These static accessors give anonymous listeners and DownloadCompletionTask access to private
     * state.
     */
    static String getSelectedCid(DLSTDownloadManagerActivity activity) {
        return activity.selectedCid;
    }

    static void setSelectedCid(DLSTDownloadManagerActivity activity, String cid) {
        activity.selectedCid = cid;
    }

    static void resumeUriLoad(DLSTDownloadManagerActivity activity, Uri uri) {
        activity.loadUriInThread(uri);
    }
    /**
     * The list gets the stable left and right insets plus the system top and bottom insets as
     * padding. The empty view gets its original padding, captured once, plus the cutout insets, so
     * repeated inset passes do not add up. The empty view must be inside the list container for
     * the lookup to find it.
     */
    private void applyWindowInsets() {
        final View containerView = this.findViewById(R.id.list_downloads);
        final View emptyView = containerView.findViewById(android.R.id.empty);
        final int baseLeft = emptyView.getPaddingLeft();
        final int baseRight = emptyView.getPaddingRight();
        lastRotation = getRotation();

        containerView.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(
                    insets.getStableInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getStableInsetRight(),
                    insets.getSystemWindowInsetBottom());

            Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
            emptyView.setPadding(
                    baseLeft + cutout.left,
                    emptyView.getPaddingTop(),
                    baseRight + cutout.right,
                    emptyView.getPaddingBottom());

            // On rotation the cutout may move to another side, so setting the adapter again makes
            // the list inflate fresh rows, and applyCutoutPadding uses the new insets.
            int newRot = getRotation();
            if (newRot != lastRotation) {
                getListView().setAdapter(adapter);
                lastRotation = newRot;
            }
            // Returning CONSUMED stops the insets from being passed on to the container's
            // children, which are padded here instead.
            return WindowInsets.CONSUMED;
        });
    }

    /**
     * Runs on the thread started by loadUriInThread. The registered repository turns the URI into
     * a content record, and nothing is enqueued when that record is null. After enqueueing, a
     * forced reload is posted to the UI thread unless the activity is finishing or destroyed by
     * then.
     */
    private void processUri(Uri uri) throws ContentException {
        if (uri != null) {
            ViewerLink link = new ViewerLink(uri);
            String table = RepositoryFactory.TABLE_NAME;
            ContentRecord record = ServiceRegistry.getInstance().get(table).createRepository().createEntryFromUri(uri);
            if (record != null) {
                DownloadRequest dlReq =
                        new DownloadRequest(table, link.getUri(), link.getFileName(), record.getCid());
                AppContainer container = AppContainer.getInstance();
                DownloadManager downloadMan = container.getDownloadManager();
                downloadMan.enqueue(dlReq);

                uiHandler.post(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        try {
                            reloadList(true);
                        } catch (ContentException e) {
                            showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts a new thread on each call. A ContentException is passed to showErrorDialog, which
     * moves the dialog to the UI thread itself.
     */
    private void loadUriInThread(Uri uri) {
        new Thread(() -> {
            try {
                processUri(uri);
            } catch (ContentException e) {
                showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
            }
        }).start();
    }

    private int getRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Status 1 to 4 rows all inflate this layout. The progress row uses getProgressLayoutId
     * instead.
     */
    protected int getListItemLayoutId() {
        return R.layout.download_list_items;
    }

    public void openAppInfo() {
        Intent intent = new Intent(this, DLSTAppInfoActivity.class);
        this.startActivity(intent);
    }

    /**
     * CLEAR_TOP together with finish makes back and home leave this screen for the collection
     * instead of stacking another copy.
     */
    protected void openContentCollection() {
        Intent intent = new Intent(this, DLSTContentCollectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        this.startActivity(intent);
        this.finish();
    }

    /**
     * The viewer gets the cid and the class name of this activity, so it knows where to go back
     * to.
     */
    protected void openContentViewer(String cid) throws ContentException {
        Intent intent = new Intent(this, DLSTContentViewActivity.class);
        intent.putExtra("cid", cid);
        intent.putExtra("backToActivityClass", DLSTDownloadManagerActivity.class.getCanonicalName());
        this.startActivity(intent);
    }

    protected void openSettings() {
        Intent intent = new Intent(this, DLSTSettingsActivity.class);
        intent.putExtra("only_app_info", true);
        this.startActivity(intent);
    }


    /**
     * In the for loop, list.add runs in the update clause, after the body has found or created the
     * list for the record's day. Days come from the updated time, while the sort uses created. For
     * example, r1 on day X, r2 on day Y and r3 on day X give X:[r1,r3] then Y:[r2].
     */
    protected LinkedHashMap groupByDate(List records) {
        LinkedHashMap grouped = new LinkedHashMap();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String dateString;
        ArrayList list;
        Iterator it;
        DownloadRecord record;

        for (it = records.iterator(); it.hasNext(); list.add(record)) {
            record = (DownloadRecord) it.next();
            dateString = sdf.format(record.getUpdated());
            list = (ArrayList) grouped.get(dateString);
            if (list == null) {
                list = new ArrayList();
                grouped.put(dateString, list);
            }
        }

        return grouped;
    }

    /**
     * Uses the same loop shape as groupByDate, keyed by a status label: 1 complete, 2 removed, 3
     * error, 4 removed_preparing and 5 downloading. Any other status leaves the label null, which
     * LinkedHashMap accepts as a key, so such records share one group with a null header.
     */
    protected LinkedHashMap groupByStatus(List records) {
        LinkedHashMap grouped = new LinkedHashMap();

        DownloadRecord record;
        ArrayList statusList;
        for (Iterator it = records.iterator(); it.hasNext(); statusList.add(record)) {
            record = (DownloadRecord) it.next();
            int status = record.getStatus();
            String statusLabel = null;
            switch (status) {
                case 1:
                    statusLabel = this.getString(R.string.status_complete);
                    break;
                case 2:
                    statusLabel = this.getString(R.string.status_removed);
                    break;
                case 3:
                    statusLabel = this.getString(R.string.status_error);
                    break;
                case 4:
                    statusLabel = this.getString(R.string.status_removed_preparing);
                    break;
                case 5:
                    statusLabel = this.getString(R.string.status_downloading);
            }

            statusList = (ArrayList) grouped.get(statusLabel);
            if (statusList == null) {
                statusList = new ArrayList();
                grouped.put(statusLabel, statusList);
            }
        }

        return grouped;
    }

    @Override
    public void onProgress(String cid) {
        // A holder exists only while a progress row for this cid is bound and has not been dropped
        // by a pause or a delete. Otherwise the call does nothing.
        final ProgressViewHolder holder = (ProgressViewHolder) this.taskViews.get(cid);
        if (holder != null) {
            final ListAdapter listAdapter = this.getListAdapter();
            // Progress, status text and the completing flag are all computed here, on the calling
            // thread, from the adapter's item. Only the view writes are posted.
            int totalItems = listAdapter != null ? listAdapter.getCount() : 0;

            for (int i = 0; i < totalItems; ++i) {
                DLSTDownloadManagerActivity.DownloadItem item = (DLSTDownloadManagerActivity.DownloadItem) listAdapter.getItem(i);
                if (!DownloadItem.isHeaderItem(item) && item.record.getCid().equals(cid)) {
                    final int progress = item.getProgressPercent();
                    final int statusText = DownloadItem.getStatusText(item);
                    final boolean completing = item.task != null && item.task.isCompleting();
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar progressBar = holder.progressBar;
                            TextView percentView = holder.percentView;
                            TextView statusView = holder.statusView;
                            View cancelButton = holder.cancelButton;

                            // The same views, taken from this download's own row holder
                            ProgressBar headerProgressBar = holder.progressBar;
                            TextView headerPercentView = holder.percentView;
                            TextView headerStatusView = holder.statusView;
                            View headerCancelButton = holder.cancelButton;
                            // At 100 percent the bar becomes indeterminate and the status text is
                            // cleared. This covers notified, finished and completing tasks, which
                            // getProgressPercent reports as 100.
                            if (progress >= 100) {
                                if(null!=progressBar)
                                    progressBar.setIndeterminate(true);
                                if(null!=percentView)
                                    percentView.setText("100 %");
                                if(null!=statusView)
                                    statusView.setText("");

                                if(null!=headerProgressBar)
                                    headerProgressBar.setIndeterminate(true);
                                if(null!=headerPercentView)
                                    headerPercentView.setText("100 %");
                                if(null!=headerStatusView)
                                    headerStatusView.setText("");
                            } else {
                                if(null!=progressBar)
                                    progressBar.setProgress(progress);
                                if(null!=percentView)
                                    percentView.setText(progress + " %");
                                if(null!=statusView)
                                    statusView.setText(statusText);

                                if(null!=headerProgressBar)
                                    headerProgressBar.setProgress(progress);
                                if(null!=headerPercentView)
                                    headerPercentView.setText(progress + " %");
                                if(null!=headerStatusView)
                                    headerStatusView.setText(statusText);
                            }

                            // Cancel is disabled once the download is being completed.
                            if (completing) {
                                if(null!=cancelButton)
                                    cancelButton.setEnabled(false);

                                if(null!=headerCancelButton)
                                    headerCancelButton.setEnabled(false);
                            } else {
                                if(null!=cancelButton)
                                    cancelButton.setEnabled(true);

                                if(null!=headerCancelButton)
                                    headerCancelButton.setEnabled(true);
                            }

                        }
                    });
                    // Only the first row with this cid is updated.
                    return;
                }
            }

        }
    }

    /**
     * Reads the records for the current sort mode and filter. When there are none, it sets the
     * empty-view text, either the generic message or one naming the filtered status. It then
     * continues with an empty map, so the adapter is still replaced.
     */
    protected void reloadList(boolean force) throws ContentException {
        List downloadRecords = this.queryDownloads();
        if (downloadRecords.size() <= 0) {
            TextView emptyView = (TextView) this.findViewById(android.R.id.empty);
            if (emptyView != null) {
                if (this.statusFilter == 6) {
                    emptyView.setText(R.string.list_is_empty);
                } else {
                    int statusResId = 0;
                    // These menu filter numbers name the same statuses that queryDownloads maps
                    // them to. For example, filter 1 is stored status 5, shown as downloading.
                    switch (this.statusFilter) {
                        case 1:
                            statusResId = R.string.status_downloading;
                            break;
                        case 2:
                            statusResId = R.string.status_removed_preparing;
                            break;
                        case 3:
                            statusResId = R.string.status_complete;
                            break;
                        case 4:
                            statusResId = R.string.status_error;
                            break;
                        case 5:
                            statusResId = R.string.status_removed;
                    }

                    String statusText = this.getString(statusResId);
                    String msgTpl = this.getString(R.string.list_is_empty_for_status);
                    emptyView.setText(String.format(msgTpl, statusText));
                }
            }
        }

        // Only sort modes 3 and 4 group by status. Modes 1 and 2, and any other value, group by
        // date.
        LinkedHashMap grouped = sortMode != 3 && sortMode != 4 ? this.groupByDate(downloadRecords) : this.groupByStatus(downloadRecords);
        // All callers in this activity pass true, which builds a new adapter and so runs setItems
        // with a full rebuild.
        if (adapter != null &&!force) {
            adapter.setItems(grouped,false);
            adapter.notifyDataSetChanged();
            getListView().invalidateViews();
        } else {
            adapter = new DownloadListAdapter(this, grouped);
            setListAdapter(adapter);
        }
        // Makes onPrepareOptionsMenu run again, so the sort and filter menus follow the new row
        // count.
        invalidateOptionsMenu();
    }

    /**
     * Does nothing when the message is empty or the title id is not positive. The text is stored
     * in fields because showDialog builds a dialog once per id and onPrepareDialog reads the
     * fields again. This can be called from background threads.
     */
    protected void showErrorDialog(final int dialogId, int titleResId, String errorMsg) {
        if (!TextUtils.isEmpty(errorMsg)) {
            if (titleResId > 0) {
                this.errorTitleResId = titleResId;
                this.errorMessage = errorMsg;
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DLSTDownloadManagerActivity.this.showDialog(dialogId);
                    }
                });
            }
        }
    }

    /**
     * The cid is not used; the whole list is rebuilt on the UI thread.
     */
    @Override
    public void onCancel(String cid) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DLSTDownloadManagerActivity.this.reloadList(true);
                } catch (ContentException e) {
                    Log.e("DownloadManagerActivity", e.getLocalizedMessage(), e.getCause());
                    DLSTDownloadManagerActivity.this.showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
                }

            }
        });
    }

    /**
     * Nothing happens here; the total size is picked up by the next progress update through the
     * task.
     */
    @Override
    public void onSizeKnown(String cid, long totalBytes) {
    }

    /**
     * Like onCancel, this rebuilds the whole list on the UI thread. The error then shows as a
     * status-3 row when the record has that status.
     */
    @Override
    public void onError(String cid, String message, ErrorInfo err) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DLSTDownloadManagerActivity.this.reloadList(true);
                } catch (ContentException e) {
                    Log.e("DownloadManagerActivity", e.getLocalizedMessage(), e.getCause());
                    DLSTDownloadManagerActivity.this.showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
                }

            }
        });
    }

    /**
     * Rebuilding gives the finished download its status row. getView no longer sends it to the
     * progress builder once its status is no longer 5.
     */
    @Override
    public void onComplete(String cid) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DLSTDownloadManagerActivity.this.reloadList(true);
                } catch (ContentException e) {
                    Log.e("DownloadManagerActivity", e.getLocalizedMessage(), e.getCause());
                    DLSTDownloadManagerActivity.this.showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
                }

            }
        });
    }

    /**
     * Back always goes to the collection screen and finishes this one, instead of returning to
     * whatever screen was below.
     */
    @Override
    public void onBackPressed() {
        this.openContentCollection();
    }

    /**
     * Updating lastRotation first stops the inset listener from resetting the adapter a second
     * time, since the forced reload already builds a new one.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        lastRotation = getRotation();
        try {
            reloadList(true);
        } catch (ContentException e) {
            Log.e("DownloadManagerActivity", e.getLocalizedMessage(), e.getCause());
            showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window is created with it.
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // When the base class sets skipInitialization, no setup happens here or in onResume.
        if (!this.skipInitialization) {
            ToastHelper.setHandler(new Handler());
            this.setContentView(R.layout.download_list);
            if (DeviceCheck.isAndroid11OrLater()) {
                applyWindowInsets();
            }

            this.getActionBar().setDisplayShowHomeEnabled(true);
            this.getActionBar().setDisplayUseLogoEnabled(true);
            this.getActionBar().setDisplayShowTitleEnabled(true);
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
            this.getActionBar().setTitle(R.string.download_management);
            SQLiteDatabase db = ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase();
            this.downloadRecordDao = new DownloadDao(db);
            this.contentDao = new ContentDao(db);
            this.layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            // The listener is registered on every create, and onDestroy removes it.
            AppContainer.getInstance().getDownloadManager().addListener(this);
            AppContainer container = AppContainer.getInstance();
            container.init(this.getApplicationContext());
            DownloadManager downloadMan = container.getDownloadManager();
            // The manager is bound only if nothing has bound it yet. downloadBound then records
            // whether this activity started the binding, which is what onResume checks.
            this.downloadBound = false;
            if (!downloadMan.isBound()) {
                this.downloadBound = downloadMan.bind();
            }

            ThumbnailManager thMan = container.getThumbnailManager();
            this.thumbnailBound = false;
            if (!thMan.isBound()) {
                this.thumbnailBound = thMan.bind();
            }

            // When restoring, the pending URI comes from the saved state. If the intent still
            // carries data, it is replaced with a plain intent for this class, so onResume does
            // not read a VIEW URI from it and enqueue it again.
            if (savedInstanceState != null) {
                this.pendingUri = (Uri) savedInstanceState.getParcelable("uri");
                Intent intent = this.getIntent();
                Uri uri = null;
                if (intent != null) {
                    uri = intent.getData();
                }

                if (uri != null) {
                    this.setIntent(new Intent(this, this.getClass()));
                }
            }

        }
    }

    /**
     * Dialogs 10001 and 10002 are built only when error text is stored. Otherwise the switch
     * breaks to super.onCreateDialog. Dialog 10002 also finishes the activity when OK is pressed,
     * and onResume uses it when the list cannot be loaded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog;
        switch (id) {
            case 10001:
                if (this.errorTitleResId != 0 && !TextUtils.isEmpty(this.errorMessage)) {
                    return builder.setTitle(this.errorTitleResId).setMessage(this.errorMessage).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DLSTDownloadManagerActivity.this.dismissDialog(10001);
                        }
                    }).create();
                }
                break;
            case 10002:
                if (this.errorTitleResId != 0 && !TextUtils.isEmpty(this.errorMessage)) {
                    return builder.setTitle(this.errorTitleResId).setMessage(this.errorMessage).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DLSTDownloadManagerActivity.this.dismissDialog(10002);
                            DLSTDownloadManagerActivity.this.finish();
                        }
                    }).create();
                }
                break;
            case 20001:
                ContentRecord rec;
                String msg;
                try {
                    // The message names the content title when a content row exists for the
                    // selected cid. A missing row or a lookup failure falls back to the message
                    // without a title.
                    rec = DLSTDownloadManagerActivity.this.contentDao.findByCid(this.selectedCid);
                    if (rec != null) {
                        msg = this.getString(R.string.message_confirm_delete_from_list, new Object[]{rec.getTitle()});
                    } else {
                        msg = this.getString(R.string.message_confirm_delete_from_list_no_title);
                    }
                } catch (ContentException e) {
                    msg = this.getString(R.string.message_confirm_delete_from_list_no_title);
                }

                // OK deletes the task for the selected cid, drops its progress holder and
                // rebuilds the list.
                dialog = builder.setTitle(R.string.txt_delete).setMessage(msg).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DLSTDownloadManagerActivity.this.dismissDialog(20001);
                        // The cid is read when OK is pressed, not when the dialog was built. A
                        // dialog reused for another row therefore deletes the row that is selected
                        // now.
                        AppContainer.getInstance().getDownloadManager().deleteTask(DLSTDownloadManagerActivity.getSelectedCid(DLSTDownloadManagerActivity.this));
                        DLSTDownloadManagerActivity.this.taskViews.remove(DLSTDownloadManagerActivity.getSelectedCid(DLSTDownloadManagerActivity.this));

                        try {
                            DLSTDownloadManagerActivity.this.reloadList(true);
                        } catch (ContentException e) {
                            Log.e("DownloadManagerActivity", e.getLocalizedMessage(), e.getCause());
                            DLSTDownloadManagerActivity.this.showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
                        }
                    }
                }).setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DLSTDownloadManagerActivity.this.dismissDialog(20001);
                    }
                }).create();
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.download_manager_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Only the listener is removed here; the manager binding made in onCreate is not released
        // in this method.
        AppContainer.getInstance().getDownloadManager().removeListener(this);
        super.onDestroy();
    }

    /**
     * Only status-1 rows react to a click. They open the viewer when the content row exists and
     * allows viewing. Otherwise a dialog explains why the content cannot be viewed.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        DLSTDownloadManagerActivity.DownloadItem item = (DLSTDownloadManagerActivity.DownloadItem) l.getItemAtPosition(position);
        DownloadRecord downloadRecord = item.record;
        if (downloadRecord.getStatus() == 1) {
            ContentRecord rec = null;

            try {
                rec = this.contentDao.findByCid(downloadRecord.getCid());
            } catch (ContentException e) {
                this.showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
                return;
            }

            if (rec != null && rec.isCanView()) {
                try {
                    this.openContentViewer(downloadRecord.getCid());
                } catch (ContentException e) {
                    this.showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
                }
            } else {
                DownloadRecord download = null;

                try {
                    download = this.downloadRecordDao.findLatestByCid(downloadRecord.getCid());
                } catch (ContentException e) {
                    Log.e("DownloadManagerActivity", e.getLocalizedMessage(), e.getCause());
                    this.showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
                    return;
                }

                // The message depends on the latest download record for the cid. For example, a
                // latest record with status 5 gives the in-download message, while a missing
                // record or status 1 gives the general message.
                String message = null;
                if (download != null && download.getStatus() != 1) {
                    message = this.getString(R.string.message_cannot_view_content_in_download);
                } else {
                    message = this.getString(R.string.message_cannot_view_content);
                }

                String title = null;
                if (rec != null) {
                    title = rec.getTitle();
                } else {
                    title = this.getString(R.string.error_title_general_error);
                }

                (new AlertDialog.Builder(this)).setTitle(title).setMessage(message).setPositiveButton(R.string.txt_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is only stored. onResume, which runs next, reads it and clears it.
        this.setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.openContentCollection();
            return true;
        } else if (id == R.id.item_open_settings) {
            this.openSettings();
            return true;
        } else if (id == R.id.item_open_webpage) {
            String webpageUrl = this.getString(R.string.url_webpage);
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(webpageUrl));
            this.startActivity(intent);
            return true;
        } else {
            // Every sort and filter choice stores its number and then forces a full reload. A
            // ContentException from any of them is shown in dialog 10001 and counts as handled.
            try {
                if (id == R.id.item_sort_register_asc) {
                    this.sortMode = 1;
                    this.reloadList(true);
                    return true;
                } else if (id == R.id.item_sort_register_desc) {
                    this.sortMode = 2;
                    this.reloadList(true);
                    return true;
                } else if (id == R.id.item_sort_status_asc) {
                    this.sortMode = 3;
                    this.reloadList(true);
                    return true;
                } else if (id == R.id.item_sort_status_desc) {
                    this.sortMode = 4;
                    this.reloadList(true);
                    return true;
                } else if (id == R.id.item_filter_complete) {
                    this.statusFilter = 1;
                    this.reloadList(true);
                    return true;
                } else if (id == R.id.item_filter_delete_request) {
                    this.statusFilter = 2;
                    this.reloadList(true);
                    return true;
                } else if (id == R.id.item_filter_downloading) {
                    this.statusFilter = 3;
                    this.reloadList(true);
                    return true;
                } else if (id == R.id.item_filter_waiting) {
                    this.statusFilter = 4;
                    this.reloadList(true);
                    return true;
                } else if (id == R.id.item_filter_error) {
                    this.statusFilter = 5;
                    this.reloadList(true);
                    return true;
                } else if (id == R.id.item_filter_all) {
                    this.statusFilter = 6;
                    this.reloadList(true);
                    return true;
                } else {
                    if (id == R.id.item_open_appinfo) {
                        this.openAppInfo();
                        return true;
                    }

                    return super.onOptionsItemSelected(item);
                }
            } catch (ContentException e) {
                this.showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
                return true;
            }
        }
    }

    /**
     * showDialog reuses a dialog once it has been built for an id, so the error text and the
     * delete message are refreshed here from the current fields and selectedCid.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        AlertDialog ad = (AlertDialog) dialog;
        switch (id) {
            case 10001:
            case 10002:
                if (this.errorTitleResId != 0 && !TextUtils.isEmpty(this.errorMessage)) {
                    ad.setTitle(this.errorTitleResId);
                    ad.setMessage(this.errorMessage);
                }
                break;
            case 20001:
                try {
                    ContentRecord rec = DLSTDownloadManagerActivity.this.contentDao.findByCid(this.selectedCid);
                    String msg;
                    if (rec != null) {
                        msg = this.getString(R.string.message_confirm_delete_from_list, new Object[]{rec.getTitle()});
                    } else {
                        msg = this.getString(R.string.message_confirm_delete_from_list_no_title);
                    }

                    ad.setMessage(msg);
                } catch (ContentException e) {
                    String msg = this.getString(R.string.message_confirm_delete_from_list_no_title);
                    ad.setMessage(msg);
                }
        }

        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ListView listView = this.getListView();
        // The count includes header rows. With no rows and no filter, sort and filter are
        // disabled, and the method returns before the visibility updates and before super. With no
        // rows under a filter, both stay as they were so the user can change the filter.
        if (listView.getCount() <= 0) {
            if (this.statusFilter == 6) {
                MenuItem sub = menu.findItem(R.id.action_sort_by);
                sub.setEnabled(false);
                sub = menu.findItem(R.id.action_filter_status);
                sub.setEnabled(false);
                return true;
            }
        } else {
            MenuItem sub = menu.findItem(R.id.action_sort_by);
            sub.setEnabled(true);
            sub = menu.findItem(R.id.action_filter_status);
            sub.setEnabled(true);
        }

        // Each sort mode hides the choice that is already active. Register ascending is offered
        // only in mode 2, and status ascending only in mode 4; modes 1 and 3 show the same pair.
        switch (this.sortMode) {
            case 1:
                menu.findItem(R.id.item_sort_register_asc).setVisible(false);
                menu.findItem(R.id.item_sort_register_desc).setVisible(true);
                menu.findItem(R.id.item_sort_status_asc).setVisible(false);
                menu.findItem(R.id.item_sort_status_desc).setVisible(true);
                break;
            case 2:
                menu.findItem(R.id.item_sort_register_asc).setVisible(true);
                menu.findItem(R.id.item_sort_register_desc).setVisible(false);
                menu.findItem(R.id.item_sort_status_asc).setVisible(false);
                menu.findItem(R.id.item_sort_status_desc).setVisible(true);
                break;
            case 3:
                menu.findItem(R.id.item_sort_register_asc).setVisible(false);
                menu.findItem(R.id.item_sort_register_desc).setVisible(true);
                menu.findItem(R.id.item_sort_status_asc).setVisible(false);
                menu.findItem(R.id.item_sort_status_desc).setVisible(true);
                break;
            case 4:
                menu.findItem(R.id.item_sort_register_asc).setVisible(false);
                menu.findItem(R.id.item_sort_register_desc).setVisible(true);
                menu.findItem(R.id.item_sort_status_asc).setVisible(true);
                menu.findItem(R.id.item_sort_status_desc).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The URI is loaded whatever the grant result is. A null pendingUri makes processUri
        // return at once.
        if (requestCode == 100001) {
            this.loadUriInThread(this.pendingUri);
        }

    }

    /**
     * The list is reloaded first. If that fails, dialog 10002 is shown and the intent is left
     * unprocessed, and the dialog finishes the activity when OK is pressed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!this.skipInitialization) {
            ThemeHelper.applyTheme(this);
            SQLiteDatabase db = ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase();
            this.downloadRecordDao = new DownloadDao(db);
            this.contentDao = new ContentDao(db);

            try {
                this.reloadList(true);
            } catch (ContentException e) {
                Log.e("DownloadManagerActivity", e.getLocalizedMessage(), e.getCause());
                showErrorDialog(10002, R.string.error_title_general_error, e.getLocalizedMessage());
                return;
            }

            Intent intent = this.getIntent();
            // Clearing the intent makes each intent take effect only once, so a later resume does
            // not enqueue the same URI again.
            this.setIntent(null);
            if (intent != null) {
                Uri uri = null;
                if ("android.intent.action.VIEW".equals(intent.getAction())) {
                    uri = intent.getData();
                }

                this.pendingUri = uri;
                AppContainer container = AppContainer.getInstance();
                DownloadManager downloadMan = container.getDownloadManager();
                ThumbnailManager thMan = container.getThumbnailManager();
                DownloadNotifier notifier = new DownloadNotifier(this);
                // When this activity did not start the binding, the URI is loaded at once unless
                // requestNotificationPermission returns true; in that case
                // onRequestPermissionsResult loads pendingUri later. When it did start the
                // binding, DownloadCompletionTask waits for the manager, restores its downloads,
                // and then makes the same permission check.
                if (!this.downloadBound) {
                    if (uri != null &&!notifier.requestNotificationPermission(100001)) {
                        this.loadUriInThread(uri);
                    }
                } else {
                    (new Thread(new DownloadCompletionTask(this, downloadMan, uri, notifier))).start();
                }

                thMan.setActivity(this);
            }
        }



    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is removed when there is no pending URI, so a restore never brings back an old
        // one.
        if (this.pendingUri != null) {
            outState.putParcelable("uri", this.pendingUri);
        } else {
            outState.remove("uri");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The error is captured when the row is bound. The dialog shows only its message, and its
     * close button just dismisses it.
     */
    protected View.OnClickListener makeInfoListener(final String origTitle, final String cid, final ErrorInfo error) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(DLSTDownloadManagerActivity.this);
                dialog.setTitle(R.string.title_download_error);
                dialog.setMessage(error.getMessage());
                dialog.setNeutralButton(R.string.txt_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.create().show();
            }
        };
    }

    /**
     * Stores the cid for dialog 20001, which reads selectedCid both when it is built and
     * when it is prepared.
     */
    protected View.OnClickListener makeConfirmDeleteListener(final String cid) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLSTDownloadManagerActivity.setSelectedCid(DLSTDownloadManagerActivity.this, cid);
                DLSTDownloadManagerActivity.this.showDialog(20001);
            }
        };
    }

    /**
     * Pausing also drops the row's holder from taskViews, so late progress callbacks for this cid
     * stop writing into a row that is about to be rebuilt.
     */
    protected View.OnClickListener makePauseListener(final String cid) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContainer.getInstance().getDownloadManager().pauseTask(cid);
                DLSTDownloadManagerActivity.this.taskViews.remove(cid);

                try {
                    DLSTDownloadManagerActivity.this.reloadList(true);
                } catch (ContentException e) {
                    Log.e("DownloadManagerActivity", e.getLocalizedMessage(), e.getCause());
                    DLSTDownloadManagerActivity.this.showErrorDialog(10001, R.string.error_title_general_error, e.getLocalizedMessage());
                }

            }
        };
    }

    protected List queryDownloads() {
        String sortByParam = null;
        // Each sort mode has a secondary key: the creation sorts break ties by status, newest
        // status value first, and the status sorts break ties by newest creation. Any unknown mode
        // falls back to newest first.
        switch (this.sortMode) {
            case 1:
                sortByParam = "created ASC, status DESC";
                break;
            case 2:
            default:
                sortByParam = "created DESC, status DESC";
                break;
            case 3:
                sortByParam = "status ASC, created DESC";
                break;
            case 4:
                sortByParam = "status DESC, created DESC";
        }

        // Menu filter number to stored status value; 0 means no filter
        int filterStatus = 0;
        switch (this.statusFilter) {
            case 1:
                filterStatus = 5;
                break;
            case 2:
                filterStatus = 4;
                break;
            case 3:
                filterStatus = 1;
                break;
            case 4:
                filterStatus = 3;
                break;
            case 5:
                filterStatus = 2;
        }

        List records;
        // A filter of 6, or any number outside 1 to 5, leaves filterStatus at 0 and lists every
        // record.
        if (filterStatus <= 0) {
            records = this.downloadRecordDao.listRecords(sortByParam);
        } else {
            records = this.downloadRecordDao.listByStatusOrdered(filterStatus, sortByParam);
        }

        return records;
    }

    /**
     * Status-5 rows inflate this layout, which has the progress bar, the percent text and the
     * cancel button that getProgressView looks up.
     */
    protected int getProgressLayoutId() {
        return R.layout.download_list_progress_items;
    }

}
