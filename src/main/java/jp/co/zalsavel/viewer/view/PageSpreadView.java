package jp.co.zalsavel.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link PageSpreadView} displays either a single page or two pages
 * side by side.
 *
 */
public class PageSpreadView extends LinearLayout implements PageView.DrawListener {

    private PageSpreadListener listener;
    private PageView firstPage;
    private PageView secondPage;
    /**
     * Holds the pages whose load has not yet finished. onLoadFinish modifies it under its own
     * lock.
     */
    private List pendingPages = new ArrayList();
    private boolean paused;
    /**
     * Only ever set to true, so onDrawn fires at most once in this view's lifetime, even across
     * setPages calls.
     */
    private AtomicBoolean drawNotified = new AtomicBoolean(false);

    public PageSpreadView(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(Color.WHITE);
    }

    public interface PageSpreadListener {
        void onDrawn(final PageSpreadView pageSpreadView);
        void onPageRemoved(final PageSpreadView pageSpreadView);
        void onError(Exception ex);
    }

    @Override
    public void onError(Exception ex) {
        if(listener != null) {
            listener.onError(ex);
        }
    }
    /**
     * Whichever page starts loading first triggers onDrawn.
     */
    @Override
    public void onLoadStart(PageView view) {
        if( listener != null && !drawNotified.getAndSet(true)) {
            listener.onDrawn(this);
        }
    }

    /**
     * Removing a page that is not in the list changes nothing, so only tracked pages bring the
     * count down. onPageRemoved fires each time a finish leaves the count at zero.
     */
    @Override
    public void onLoadFinish(PageView pageView) {
        int remainingPendingCount = 0;
        // The size is read inside the lock so it matches the removal just made.
        synchronized(pendingPages)
        {
            pendingPages.remove(pageView);
            remainingPendingCount = pendingPages.size();
        }
        if(listener != null && remainingPendingCount <= 0) { // 最後のPageViewが読み込み解放になったら
            listener.onPageRemoved(this);
        }
    }

    /**
     * False while paused, or while any present page has not been measured to a positive width.
     */
    public boolean isLaidOut() {
        if(paused) {
            return false;
        } else if(firstPage != null && firstPage.getWidth() <= 0) {
            return false;
        } else if(secondPage != null && secondPage.getWidth() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Releases any loaded pages.
     */
    public void pauseDrawing() {
        // Paused is set before recycling so isLaidOut reports false while the pages are being
        // released. Every child must be a PageView.
        paused = true;
        for(int i=0; i< getChildCount(); i++) {
            PageView pv = (PageView)getChildAt(i);
            pv.recycle();
        }
    }

    /**
     * Reloads the displayed pages.
     */
    public void resumeDrawing(boolean async) {
        for(int i=0; i< getChildCount(); i++) {
            PageView pv = (PageView)getChildAt(i);
            pv.loadPage(async);
        }
        // Cleared only after all pages have been asked to load.
        paused = false;
    }

    /**
     * Return the start page number of the display (or the only
     * page if only one is displayed).
     */
    public int getFirstPageNum() {
        // setPages or setPage must have run first, or firstPage is null.
        return firstPage.getPageNum();
    }

    /**
     * Return the end page number of the display (or the only
     * page if only one is displayed).
     */
    public int getLastPageNum() {
        if (secondPage != null) {
            return secondPage.getPageNum();
        }
        return firstPage.getPageNum();
    }

    /**
     * Return an array containing the page numbers that this view is
     * currently showing.
     *
     * @return the pages that this view is currently showing
     */
    public int[] getPages() {
        // Goes by the number of attached children, not by whether secondPage is set.
        if (hasTwoPages()) {
            return new int[] {
                    firstPage.getPageNum(), secondPage.getPageNum()
            };
        } else {
            return new int[] {
                    firstPage.getPageNum()
            };
        }
    }

    public float getScale() {
        return firstPage.getScale();
    }

    /**
     * Return true when the selected pages (either one or two of them) have been
     * rendered.
     */
    public boolean isRendered() {
        return firstPage.isLoaded() && (secondPage == null || secondPage.isLoaded());
    }
    /**
     * Removes any existing {@link PageView}s from this {@link PageSpreadView} and adds
     * the {@link PageView}s passed in to it. With orientation 1 the first page is
     * added first, otherwise the second page is added first.
     * @param left the first {@link PageView}.
     * @param right the second {@link PageView}, or null.
     * @param orientation the order in which the pages are added.
     */
    public void setPages(PageView left, PageView right, int orientation) {
        // This also pauses drawing, and nothing here unpauses it, so callers need resumeDrawing
        // afterwards.
        removeAllViews();
        // Recycles pages from the previous spread that have not finished loading, before the list
        // is reset.
        synchronized(pendingPages)
        {
            for(Iterator i = pendingPages.iterator()
                ; i.hasNext()
                    ; ) {
                ((PageView)i.next()).recycle();
            }
            pendingPages.clear();
            firstPage = left;
            firstPage.setDrawListener(this);
            pendingPages.add(firstPage);
            if(right != null) {
                this.secondPage = right;
                this.secondPage.setDrawListener(this);
                pendingPages.add(this.secondPage);
            } else {
                this.secondPage = null;
            }
        }
        // With orientation 1 the first page sits on the left. With any other value the second page
        // comes first, so the first page ends up on the right.
        if(orientation == 1) {
            addView(firstPage);
            if(right != null) {
                addView(secondPage);
            }
        } else {
            if(right != null) {
                addView(secondPage);
            }
            addView(firstPage);
        }
    }

    public void applyScale(float scale, int contentWidth, int contentHeight) {
        firstPage.setScale(scale);
        if(secondPage != null) {
            secondPage.setScale(scale);
        }
        // The parent must supply LinearLayout.LayoutParams, otherwise this cast fails. The width
        // and height are in pixels.
        LinearLayout.LayoutParams l = (LayoutParams)this.getLayoutParams();
        l.width = contentWidth;
        l.height = contentHeight;
        requestLayout();
    }

    /**
     * Returns true if this {@link PageSpreadView} is displaying two pages.
     * @return true if this {@link PageSpreadView} is displaying two pages.
     */
    public boolean hasTwoPages() {
        return getChildCount() == 2;
    }

    /**
     * Children are recycled before they are detached, so they release their loaded pages.
     */
    @Override
    public void removeAllViews() {
        pauseDrawing();
        super.removeAllViews();
    }

    public void setDrawListener(PageSpreadListener listener) {
        this.listener = listener;
    }

    public void setPage(PageView left) {
        // With no second page, setPages clears secondPage, so getLastPageNum and isRendered look at
        // the single page only.
        setPages(left, null, 1);
    }
}
