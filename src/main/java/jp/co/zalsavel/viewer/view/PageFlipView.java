/*
 * Shows a paged document as a horizontal strip of up to three PageSpreadView containers (previous,
 * current and next), each one view wide, and moves between them by scrolling this layout. Setters
 * supply the document, page layout, direction and window metrics. layoutAtTargetPage or
 * layoutAtCurrentPage then rebuild the strip. Each flip makes a neighbour current, drops the
 * container on the far side, adds a fresh neighbour and animates the scroll with a Scroller that
 * computeScroll reads back. Touch events go first to a GestureDetector for drags, flings and
 * double taps; the remaining events drive pinch zoom and half-width swipe flips. Auto-flip tasks
 * repost themselves on a Handler, and listeners are told of page, scale, error and auto-flip
 * changes.
 */
package jp.co.zalsavel.viewer.view;

import app.document.Document;
import app.drm.DrmFile;
import app.error.ContentException;
import app.viewer.AppLog;
import util.ToastHelper;
import util2.OrientationUtils;

import jp.co.zalsavel.viewer.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Registers itself as the listener of every container it creates, so drawing progress, removals
 * and errors come back through onDrawn, onPageRemoved and onError.
 */
public class PageFlipView extends LinearLayout implements PageSpreadView.PageSpreadListener {

    /*
     * File Info
     */
    // 컨텐츠 ID
    private String contentId;
    // 처리할 컨텐츠 파일
    private Document contentFile;
    /**
     * Cached from the document in setContentFile. Every page range check here (1..pageCount) reads
     * this value, so the document must be set before any layout or flip.
     */
    private int pageCount;
    private int pageLayout;
    private int direction;

    /*
     * Display Info
     */
    // 화면 크기 등의 디스플레이 정보 (SDK 30 미만에서만 사용)
    private DisplayMetrics displayMetrics  = null;
    // 화면 크기 등의 윈도우 정보 (SDK 30 이상에서만 사용)
    private WindowMetrics windowMetrics = null;

    // 이동할 타겟 페이지
    private int targetPage = 1;
    // 화면에 보여지고 있는 중앙의 현재 페이지
    private int currentPage = 1;

    /*
     * Container Scroll Info
     */
    //  화면에 보여지고 있는 중앙의 현재 페이지 컨테이너 뷰
    private PageSpreadView currentContainer;

    /**
     * DISPLAY_STATE_ZOOM is entered by zoomTo and left by resetZoom or jumpToPage. While zoomed,
     * drags pan the page and swipe flips are not checked.
     */
    private static final int DISPLAY_STATE_FLIP = 1;
    private static final int DISPLAY_STATE_ZOOM = 2;
    private int displayState = DISPLAY_STATE_FLIP;
    /**
     * Starts at 0, which matches none of the constants below. A second pointer going down sets
     * TOUCH_STATE_ZOOM, and every up event sets TOUCH_STATE_FLIP.
     */
    private int touchState;
    private static final int TOUCH_STATE_NORMAL = 1;
    private static final int TOUCH_STATE_ZOOM = 2;
    private static final int TOUCH_STATE_FLIP = 3;

    /**
     * Recorded on ACTION_DOWN only while not zoomed; ACTION_UP measures the horizontal swipe
     * distance from it.
     */
    private PointF touchDownPoint = new PointF();
    private PointF lastTouchPoint = new PointF();
    /**
     * Set when a fling has already flipped the page, so the ACTION_UP ending the same gesture does
     * not flip a second time. It is cleared on each down and each flip-state up.
     */
    private boolean flipPending = false;

    // 페이지 이동 애니메이션용 Scroller
    private Scroller scroller;

    /*
     * Flick
     */
    private static final int FLICK_THRESHOLD = 300;

    /*
     * Pinch Zoom
     */
    public static final float[] ZOOM_LEVELS = { 1.5f, 2.0f };
    /**
     * Public so callers can read the applied scale. The pinch handler clamps it to 1.0..2.0.
     */
    public float zoomScale = 1.0f;
    /**
     * Pixels of change in finger distance per 1.0 of scale: a pinch that widens by 175 px adds
     * 0.5.
     */
    private float zoomSensitivity = 350.0f;
    /**
     * Finger distance when the second pointer touched down; each pinch move is measured against
     * it.
     */
    private float pinchStartDistance = 0;

    /**
     * Bound to the looper of the constructing thread. Auto-flip tasks post themselves here, and
     * their stop methods remove pending posts.
     */
    private Handler flipHandler;
    private AutoFlipTask autoFlipTask;
    /**
     * True from a task's flipStep until its stop. While it is set, onTouchEvent refuses input and
     * the neighbour lookups may return the current container.
     */
    private boolean autoFlipping;

    // PageSpreadView를 그리는 중인 리스트
    private final List drawingContainers;
    /**
     * Gets every event first. onTouchEvent runs its own switch only for multi-pointer events or
     * events the detector does not consume.
     */
    private GestureDetector gestureDetector;

    private DrawListener drawListener = null;
    private AutoFlipListener autoFlipListener = null;
    private PageSyncListener pageSyncListener = null;

    /**
     * 가로 뷰에서 double page 표시할지?
     */
    private boolean twoPageForLandscape = true;
    /**
     * 가로 뷰에서 커버 표지를 변경할지
     */
    private boolean changeCoverView = true;

    /**
     * onReset is called at the start of each full layout. onContainerDetached is called when the
     * shown container reports its removal. onError relays container errors.
     */
    public interface DrawListener {
        void onError(Exception error);
        void onContainerDetached(PageSpreadView container);
        void onReset();
    }

    public interface AutoFlipListener {
        void onAutoFlipStart();
        void onAutoFlipStop();
    }

    /**
     * onPageChanged receives the requested target page and the page numbers of the current
     * container after each flip or layout. onScaleChanged receives every applied zoom scale.
     */
    public interface PageSyncListener {
        void onPageChanged(int mainPage, int[] subPages);
        void onScaleChanged(float scale);
    }

    public void setDrawListener(DrawListener listener) {
        drawListener = listener;
    }

    public void setAutoFlipListener(AutoFlipListener listener) {
        autoFlipListener = listener;
    }

    public void setPageSyncListener(PageSyncListener listener) {
        pageSyncListener = listener;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * Must come before any layout, because the page count is read here once; a null document fails
     * here.
     */
    public void setContentFile(Document contentFile) {
        this.contentFile = contentFile;
        this.pageCount = contentFile.getPageCount();
    }

    public void setPageLayout(int pageLayout) {
        this.pageLayout = pageLayout;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Read only below API 30, by getViewWidth and getViewHeight.
     */
    public void setMetrics(DisplayMetrics metrics) {
        this.displayMetrics = metrics;
    }

    /**
     * Read only on API 30 and above, where it must be set before any layout because the size
     * getters dereference it.
     */
    public void setWindowMetrics(WindowMetrics windowMetrics) {
        this.windowMetrics = windowMetrics;
    }

    public void setIsTwoPageForLandscape(boolean isTwoPageForLandscape) {
        this.twoPageForLandscape = isTwoPageForLandscape;
    }

    public void setIsChangeCoverView(boolean isChangeCoverView) {
        this.changeCoverView = isChangeCoverView;
    }

    /**
     * The gesture listener field initialiser runs before this body, although it is declared at the
     * end of the class, so the detector gets a non-null listener.
     */
    public PageFlipView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.flipHandler = new Handler();
        this.drawingContainers = new ArrayList();
        this.gestureDetector = new GestureDetector(gestureListener);
        this.scroller = new Scroller(getContext(), new DecelerateInterpolator());
    }

    /**
     * Returns the pinch focus. With two or more pointers it is the average of the first two, e.g.
     * (100,200) and (300,400) give (200,300). With one pointer it is that pointer. With none it is
     * (0,0), and a log entry is written.
     */
    private PointF getMidPoint(MotionEvent motionEvent) {
        PointF pointF = new PointF();
        int pointerCount = motionEvent.getPointerCount();
        if (pointerCount >= 2) {
            pointF.x = (motionEvent.getX(0) + motionEvent.getX(1)) * 0.5F;
            pointF.y = (motionEvent.getY(0) + motionEvent.getY(1)) * 0.5F;
        } else if (pointerCount == 1) {
            pointF.x = motionEvent.getX(0);
            pointF.y = motionEvent.getY(0);
        } else {
            AppLog.logWithClass(this, "MotionEvent PointerCount = 0");
            pointF.x = 0.0F;
            pointF.y = 0.0F;
        }
        return pointF;
    }

    /**
     * A null container counts as neither first nor last, so the flip guards in onTouchEvent and
     * onFling let a flip through when the current container is missing.
     */
    private boolean isFirstPage(PageSpreadView container) {
        return container == null ? false : container.getFirstPageNum() <= 1;
    }

    /**
     * The last page shown is first+1 for a spread. For example, in a 10-page document a spread
     * starting at 9 counts as last, while a single page 9 does not.
     */
    private boolean isLastPage(PageSpreadView container) {
        return container == null ? false : (container.hasTwoPages() ? container.getFirstPageNum() + 1 :
                container.getFirstPageNum()) >= this.pageCount;
    }

    /**
     * Scrolling by one view width shows the second child and scrolling to 0 shows the first, so
     * this picks the offset that puts the current container on screen for the neighbours present.
     */
    private void alignToCurrent(int viewWidth) {
        if (this.currentContainer == null) {
            invalidate();
            return;
        }
        // Not at the end: in direction 1 the only layout with no previous container before the
        // current one is page 1 with two children.
        if ((this.currentContainer.getLastPageNum() != this.pageCount) && (this.pageCount != 1)) {
            if (this.direction == 1) {
                if ((this.currentPage == 1) && (getChildCount() == 2))
                    scrollTo(0, 0);
                else
                    scrollTo(viewWidth, 0);
            } else {
                scrollTo(viewWidth, 0);
            }
        } else {
            // At the end: direction 2 keeps next containers at index 0, so with no next one and
            // fewer than three children the current container is the first child.
            if ((this.direction != 1) && (getChildCount() != 3)) {
                scrollTo(0, 0);
            } else {
                scrollTo(viewWidth, 0);
            }
        }
        invalidate();
    }

    /**
     * Reads the size under the list's lock; releaseContainers polls this.
     */
    private int getDrawingContainerListSize() {
        synchronized (this.drawingContainers) {
            return this.drawingContainers.size();
        }
    }

    /**
     * Direction 2 keeps next containers at index 0, and the other direction keeps them at the end.
     * This returns null when that slot holds the current container, meaning there is no neighbour
     * on that side. During auto-flip the current container itself is returned instead.
     */
    private PageSpreadView getNextContainerView() {
        PageSpreadView container = (this.direction == 2) ?
                (PageSpreadView) getChildAt(0) : (PageSpreadView) getChildAt(getChildCount() - 1);

        if ((container == this.currentContainer && !isAutoFlipping())) {
            return null;
        }
        return container;
    }

    /**
     * Mirror of getNextContainerView for the opposite end of the child list.
     */
    private PageSpreadView getPrevContainerView() {
        PageSpreadView container = this.direction == 2 ?
                (PageSpreadView) getChildAt(getChildCount() - 1)
                : (PageSpreadView) getChildAt(0);

        if ((container == this.currentContainer && !isAutoFlipping())) {
            return null;
        }
        return container;
    }

    // pinch zoom 용 두 손가락 사이 거리 계산
    private float getPinchDistance(MotionEvent motionEvent) {
        // Straight-line distance between the first two pointers. With fewer than two pointers both
        // offsets stay 0, so the result is 0.
        float _X = 0.0f;
        float _Y = 0.0f;
        if (motionEvent.getPointerCount() >= 2) {
            _X = motionEvent.getX(0) - motionEvent.getX(1);
            _Y = motionEvent.getY(0) - motionEvent.getY(1);
        }
        return (float) Math.sqrt((_X * _X) + (_Y * _Y));
    }

    /**
     * Usable height. On API 30+ it is the window bounds less the top and bottom system insets;
     * below that it comes from the visible display frame.
     */
    private int getViewHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets windowInsets = this.windowMetrics.getWindowInsets();
            return this.windowMetrics.getBounds().height() - windowInsets.getSystemWindowInsetTop() - windowInsets.getSystemWindowInsetBottom();
        } else {
            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            // When the frame's top is under 150 px, the height runs from that top to the full
            // display height; otherwise the frame's own height is used.
            if (rect.top < 150) {
                return this.displayMetrics.heightPixels - rect.top;
            }
            return rect.height();
        }
    }

    /**
     * Width of one container slot; every scroll offset and container width in this class is built
     * from it. Below API 30 it is the full display width.
     */
    private int getViewWidth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets windowInsets = this.windowMetrics.getWindowInsets();
            return this.windowMetrics.getBounds().width() - windowInsets.getSystemWindowInsetLeft() - windowInsets.getSystemWindowInsetRight();
        } else {
            return this.displayMetrics.widthPixels;
        }
    }

    /**
     * Replaces the next neighbour with a container starting at firstPageNum. Nothing changes if
     * the neighbour already starts there, and with no neighbour one is simply added.
     */
    private void setNext(int firstPageNum) {
        PageSpreadView container = getNextContainerView();
        if (container != null) {
            if (container.getFirstPageNum() == firstPageNum) return;
            container.pauseDrawing();
            removeView(container);
        }
        addNextPage(firstPageNum);
    }

    /**
     * Drops the previous neighbour only when all three slots are filled, then adds the new one.
     * addPrevPage adds nothing for pages outside 1..pageCount.
     */
    private void setPrev(int firstPageNum) {
        if (getChildCount() >= 3) {
            PageSpreadView container = getPrevContainerView();
            if (container != null) {
                container.pauseDrawing();
                removeView(container);
            }
        }
        addPrevPage(firstPageNum);
    }

    /**
     * 한장/스프레드 중 하나를 표시해야할 페이지를
     * 스프레드 단위(좌,우)로 구성된 페이지로 조정
     * @param page 조정을 원하는 대상 페이지
     * @return  스프레드 뷰용으로 적합한 페이지
     */
    private int adjustToSpread(int page) {
        // Only a landscape two-page view changes the page, moving it to the first page of its
        // spread. DRM with cover change, and non-DRM pageLayout 2, pair 2-3 and 4-5: page 5
        // becomes 4 and page 1 stays. DRM without cover change, and other non-DRM layouts, pair
        // 1-2 and 3-4: page 4 becomes 3.
        if(OrientationUtils.isLandscape(getContext()) && this.twoPageForLandscape) {
            if(contentFile instanceof DrmFile ) {
                if (this.changeCoverView) {
                    if (page % 2 == 1 && page != 1) page--;
                } else {
                    if (page % 2 == 0 && page != 1) page--;
                }
            } else {
                if(pageLayout == 2) {
                    // 1페이지를 제외한 홀수페이지는 한 장 앞으로
                    if(page % 2 == 1 && page != 1) page--;
                } else {
                    // 짝수페이지는 한 장 앞으로
                    if(page % 2 == 0) page--;
                }
            }
        }
        return page;
    }

    /**
     * For DRM content in a landscape two-page view, any page but 1 is handled here. With cover
     * change, an odd page steps back one (7 to 6). Without it, a previous-slot page always steps
     * back one (6 to 5). A current-slot even page moves forward one unless it is the last page:
     * with 10 pages, 4 becomes 5 and 10 becomes 9. All other cases use adjustToSpread.
     */
    private int adjustForLayout(int page, boolean isNext) {
        if(OrientationUtils.isLandscape(getContext()) && this.twoPageForLandscape && contentFile instanceof DrmFile && page != 1 ) {
            if (this.changeCoverView) {
                if (page % 2 == 1) {
                    page--;
                }
            } else {
                if (!isNext) {
                    page--;
                } else {
                    // 짝수 페이지는 마지막 페이지면 -1, 그 앞이면 +1 보정
                    if (page % 2 == 0) {
                        if (page == pageCount) {
                            page--;
                        } else if (page < pageCount) {
                            page++;
                        }
                    }
                }
            }
        } else {
            page = adjustToSpread(page);
        }
        return page;
    }

    /**
     * Returns null for pages outside 1..pageCount, so the second half of a spread past the
     * document end comes back null.
     */
    private PageView createPageView(int page, int viewWidth, int viewHeight) {
        return (page <= 0 || page > this.pageCount) ?
        null : new PageView(getContext(), this.contentFile, page, this.contentId, viewWidth, viewHeight);
    }

    /**
     * Builds one slot's container, or returns null for an out-of-range page. The container is
     * drawn at viewWidth by viewHeight, either as one page or as two half-width pages.
     */
    private PageSpreadView createContainer(int page, int viewWidth, int viewHeight) {
        if (page <= 0 || page > this.pageCount) {
            return null;
        }

        PageSpreadView container = new PageSpreadView(getContext());
        container.setDrawListener(this);

        // Portrait, or landscape with two-page view off, always shows one full-width page. In
        // landscape two-page view, page 1 stays single and full width under pageLayout 2, or under
        // DRM with cover change.
        boolean showSinglePage = true;

        // 가로 화면이고 이미지 2장 보여주기 옵션값이 true 일 때 플로우 진입
        if (OrientationUtils.isLandscape(getContext()) && this.twoPageForLandscape) {
            showSinglePage = false;

            // pageLayout 2 의 첫 페이지는 1장 보여주기
            if (this.pageLayout == 2 && page == 1) showSinglePage = true;

            // 커버 표지 변경 true 일때도 DRM 에서는 1장씩 보여줄 수 있도록
            if (this.changeCoverView && this.contentFile instanceof DrmFile && page == 1) showSinglePage = true;
        }

        if (showSinglePage) {
            container.setPage(createPageView(page, viewWidth, viewHeight));
            return container;
        }

        // double page 표시

        int pageSingleWidth = viewWidth / 2;
        // A lone half-width page is used when the last page would start a spread with no partner:
        // an even last page under pageLayout 2, or an odd one under pageLayout 1, e.g. page 9 of 9
        // under layout 1.
        boolean pageSingleLayout =  (page == this.pageCount) ?
                ((this.pageLayout == 2 && page % 2 == 0) ||
                        (this.pageLayout == 1 && page % 2 == 1))
                : false;

        if (pageSingleLayout) {
            PageView pageView = createPageView(page, pageSingleWidth, viewHeight);
            pageView.setTwoPageAtSingleImage(this.direction);
            container.setPage(pageView);
        } else {
            // When page+1 is past the end, createPageView returns null for the second half.
            container.setPages(createPageView(page, pageSingleWidth, viewHeight), createPageView(page + 1, pageSingleWidth, viewHeight), this.direction);
        }

        return container;
    }

    public int getCurrentpageNum() {
        return this.currentPage;
    }

    /**
     * Keeps at most three children: with three present, the next neighbour is dropped before a new
     * previous one is added. Called after the previous neighbour has become current.
     */
    private void recycleAndAddPrev(int page){
        if (getChildCount() == 3) {
            PageSpreadView nextContainer = getNextContainerView();
            nextContainer.pauseDrawing();
            removeView(nextContainer);
        }
        addPrevPage(page);
    }

    /**
     * Keeps at most three children: with three present, the previous neighbour is dropped before a
     * new next one is added. Called after the next neighbour has become current.
     */
    private void recycleAndAddNext(int page){
        if (getChildCount() == 3) {
            PageSpreadView prevContainer = getPrevContainerView();
            prevContainer.pauseDrawing();
            removeView(prevContainer);
        }
        addNextPage(page);
    }

    /**
     * Starts the snap animation from startX by dx. In the arrangements where alignToCurrent would
     * scroll to 0, a zero dx starts an empty scroll at 0 instead; every other case starts the same
     * scroll. invalidate leads to computeScroll, which steps the animation.
     */
    private void startScroll(int startX, int dx){
        if (this.currentContainer.getLastPageNum() == this.contentFile.getPageCount() || this.contentFile.getPageCount() == 1) {
            if (this.direction != 1 && getChildCount() != 3){
                if (dx != 0) this.scroller.startScroll(startX, 0, dx, 0);
                else this.scroller.startScroll(0, 0, 0, 0);
            }else {
                this.scroller.startScroll(startX, 0, dx, 0);
            }
        } else {
            if (this.direction == 1) {
                if ((this.currentPage == 1) && (getChildCount() == 2)) {
                    if (dx != 0) {
                        this.scroller.startScroll(startX, 0, dx, 0);
                    } else {
                        this.scroller.startScroll(0, 0, 0, 0);
                    }
                } else {
                    this.scroller.startScroll(startX, 0, dx, 0);
                }
            } else {
                this.scroller.startScroll(startX, 0, dx, 0);
            }
        }

        invalidate();
    }

    public boolean isAutoFlipping() { return this.autoFlipping; }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // 자동 넘김 중일 때
        if (isAutoFlipping()) return false;
        // Events the detector consumes, such as drags handled in onScroll, end here as handled. A
        // multi-pointer event always reaches the switch, so pinches are seen.
        if (motionEvent.getPointerCount() > 1 || !this.gestureDetector.onTouchEvent(motionEvent)) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (this.displayState == DISPLAY_STATE_FLIP) {
                        this.touchDownPoint.set(motionEvent.getX(), motionEvent.getY());
                        this.flipPending = false;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // A pinch starts only once the current container is laid out; otherwise
                    // touchState is left unchanged and later moves are not treated as zoom.
                    if (this.currentContainer.isLaidOut()) {
                        this.touchState = TOUCH_STATE_ZOOM;
                        this.pinchStartDistance = getPinchDistance(motionEvent);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.touchState == TOUCH_STATE_ZOOM) {
                        PointF pinchPoint = getMidPoint(motionEvent);
                        // The scale offset is the change in finger distance since the pinch began,
                        // divided by zoomSensitivity, added to the scale already applied. Going
                        // from 200 px to 375 px at scale 1.0 gives 1.5.
                        float diff = (getPinchDistance(motionEvent) - this.pinchStartDistance) / this.zoomSensitivity;
                        float zoomScale = this.zoomScale + diff;
                        if (zoomScale != this.zoomScale) {
                            // Clamped to 1.0..2.0 before applying; the first zoomTo call also
                            // enters zoom state and hides the neighbours.
                            zoomTo(zoomScale <= 1.0f ? 1.0f : (zoomScale > 2.0f ? 2.0f : zoomScale), pinchPoint.x, pinchPoint.y);
                        }
                    } else {
                        // Single-finger moves outside a pinch are left to the detector, and the
                        // event is reported as unhandled.
                        this.touchState = TOUCH_STATE_NORMAL;
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_UP:
                    if (this.displayState == DISPLAY_STATE_FLIP) {
                        // A fling in this gesture has already flipped, so the swipe check is
                        // skipped.
                        if (!this.flipPending) {
                            // Positive when the finger moved left. A swipe must cover more than
                            // half the view width to flip, e.g. over 540 px on a 1080 px view;
                            // shorter swipes snap back through alignToCurrent.
                            float moveX = this.touchDownPoint.x - motionEvent.getX();
                            if ((Math.abs(moveX) > ((float) (getViewWidth() / 2)))) {
                                // A leftward swipe flips forward in direction 1 and backward in
                                // direction 2. At the first or last page it snaps back instead.
                                if (moveX > 0.0f) {
                                    if (this.direction == 1 && !isLastPage(this.currentContainer)) {
                                        try {
                                            flipForward();
                                        }catch(ContentException e) {
                                            Log.e("PageFlipView",e.getLocalizedMessage(),e.getCause());
                                            ToastHelper.showOnMainThread(Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT));
                                            return true;
                                        }
                                    } else if (this.direction == 2 && !isFirstPage(this.currentContainer)) {
                                        try {
                                            flipBackward();
                                        }catch(ContentException e) {
                                            Log.e("PageFlipView",e.getLocalizedMessage(),e.getCause());
                                            ToastHelper.showOnMainThread(Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT));
                                            return true;
                                        }
                                    } else {
                                        alignToCurrent(getViewWidth());
                                    }
                                } else if (moveX < 0.0f) {
                                    if (this.direction == 2 && !isLastPage(this.currentContainer)) {
                                        try {
                                            flipForward();
                                        }catch(ContentException e) {
                                            Log.e("PageFlipView",e.getLocalizedMessage(),e.getCause());
                                            ToastHelper.showOnMainThread(Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT));
                                            return true;
                                        }
                                    } else if (this.direction == 1 && !isFirstPage(this.currentContainer)) {
                                        try {
                                            flipBackward();
                                        }catch(ContentException e) {
                                            Log.e("PageFlipView",e.getLocalizedMessage(),e.getCause());
                                            ToastHelper.showOnMainThread(Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT));
                                            return true;
                                        }
                                    } else {
                                        alignToCurrent(getViewWidth());
                                    }
                                }
                            } else {
                                alignToCurrent(getViewWidth());
                            }
                        }
                        this.flipPending = false;
                    } else {
                        // Ending a zoomed pinch leaves zoom state when the scale is at or below
                        // 1.0. The current container is told to redraw either way.
                        if (this.touchState == TOUCH_STATE_ZOOM) {
                            if (this.zoomScale <= 1.0f) {
                                resetZoom();
                            }
                            this.currentContainer.resumeDrawing(true);
                        }
                    }
                    // Every up event, zoomed or not, ends the pinch state.
                    this.touchState = TOUCH_STATE_FLIP;
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Each animation frame applies the Scroller's x; the vertical offset is set to 0.
     */
    @Override
    public void computeScroll() {
        if(this.scroller.computeScrollOffset()) {
            scrollTo(this.scroller.getCurrX(),0);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Before the children go, this waits for containers still drawing and pauses all of them, so
     * the layout methods rebuild from idle containers.
     */
    @Override
    public void removeAllViews() {
        releaseContainers();
        super.removeAllViews();
    }

    /**
     * drawListener must be set before containers start drawing, since errors are relayed to it.
     */
    @Override
    public void onError(Exception exception) {
        this.drawListener.onError(exception);
    }

    /**
     * A container adds itself when it reports drawing; the contains check keeps duplicates out.
     */
    @Override
    public void onDrawn(PageSpreadView container) {
        synchronized (this.drawingContainers) {
            if (!this.drawingContainers.contains(container)) this.drawingContainers.add(container);
        }
    }

    /**
     * A container leaves the drawing list when it reports removal. If it was the one being shown,
     * drawListener is told.
     */
    @Override
    public void onPageRemoved(PageSpreadView container) {
        synchronized (this.drawingContainers) {
            this.drawingContainers.remove(container);
        }
        if (container == this.currentContainer && this.drawListener != null) {
            this.drawListener.onContainerDetached(container);
        }
    }

    /**
     * Picks the task by comparing option with string resources. Any other value, including an
     * unknown one, gives forward flipping.
     */
    protected AutoFlipTask createAutoFlipTask(String option, long interval, boolean loop) {
        Context context = getContext();
        if(option.equals(context.getString(R.string.flip_reverse))) {
            return new BackwardFlipTask(option,interval,loop);
        } else if(option.equals(context.getString(R.string.flip_random))){
            return new RandomFlipTask(option,interval,loop);
        } else {
            return new ForwardFlipTask(option,interval,loop);
        }
    }

    /**
     * Blocks the calling thread while the drawing list is non-empty, for at most 5 waits of 100
     * ms. It then pauses drawing in every child whether or not the list has emptied; an interrupt
     * only cuts one wait short.
     */
    public void releaseContainers() {
        int pendingCount = 0;
        while ((getDrawingContainerListSize() > 0) && (pendingCount < 5)) {
            pendingCount++;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException localInterruptedException) {
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            ((PageSpreadView) getChildAt(i)).pauseDrawing();
        }
    }

    /**
     * targetPage 기준 레이아웃
     */
    public void layoutAtTargetPage() {
        if (this.contentFile == null) return;

        // drawListener must be set; it is told before the old containers are removed.
        this.drawListener.onReset();
        removeAllViews();

        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        // The current slot starts at the spread holding the target, e.g. target 4 in non-DRM
        // landscape layout 1 gives 3.
        this.currentPage = adjustToSpread(this.targetPage);
        this.currentContainer = createContainer(this.currentPage, viewWidth, viewHeight);
        if (this.currentContainer != null) {
            this.currentContainer.resumeDrawing(false);
            // Added first, so the previous and next containers added after it land on either side
            // of it.
            addNextContainer(this.currentContainer, viewWidth, viewHeight);
            resetZoom();
        }
        // The previous spread start comes from adjusting the page just before the current one,
        // e.g. current 3 gives 2, adjusted to 1. A result below 1 leaves the previous slot empty.
        int prevPage = adjustToSpread(this.currentPage - 1);
        if (prevPage >= 1) {
            PageSpreadView mPrevContainer = createContainer(prevPage, viewWidth, viewHeight);
            if (mPrevContainer != null) {
                mPrevContainer.resumeDrawing(false);
                addPrevContainer(mPrevContainer, viewWidth, viewHeight);
            }
        }
        // The next spread begins after the current one's pages: 3-4 gives 5, and a single page 5
        // gives 6. The current container must exist here, so the target must lie within
        // 1..pageCount.
        int nextPage = this.currentPage + (this.currentContainer.hasTwoPages() ? 2 : 1);
        if (nextPage <= this.pageCount) {
            PageSpreadView nextContainer = createContainer(nextPage, viewWidth, viewHeight);
            if (nextContainer != null) {
                nextContainer.resumeDrawing(false);
                addNextContainer(nextContainer, viewWidth, viewHeight);
            }
        }

        // The strip is one view wide per child, e.g. three children on a 1080 px view need 3240
        // px.
        setMinimumWidth(viewWidth * getChildCount());
        alignToCurrent(viewWidth);

        // Reports targetPage, which can differ from currentPage after spread adjustment;
        // pageSyncListener must be set.
        this.pageSyncListener.onPageChanged(this.targetPage, this.currentContainer.getPages());
    }

    /**
     * 현재 컨테이너 기준 레이아웃
     */
    public void layoutAtCurrentPage() {
        if (this.contentFile == null) return;

        this.drawListener.onReset();
        removeAllViews();

        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();

        // Uses adjustForLayout instead of adjustToSpread, so DRM spreads follow the rules there;
        // the rest matches layoutAtTargetPage.
        this.currentPage = adjustForLayout(this.targetPage, true);
        // 현재 컨테이너 세팅
        this.currentContainer = createContainer(this.currentPage, viewWidth, viewHeight);
        if (this.currentContainer != null) {
            this.currentContainer.resumeDrawing(false);
            addNextContainer(this.currentContainer, viewWidth, viewHeight);
            resetZoom();
        }

        // 이전 컨테이너 1장/2장 판별해서 세팅
        int prevPage = adjustForLayout(this.currentPage - 1, false);
        if (prevPage >= 1) {
            PageSpreadView mPrevContainer = createContainer(prevPage, viewWidth, viewHeight);
            if (mPrevContainer != null) {
                mPrevContainer.resumeDrawing(false);
                addPrevContainer(mPrevContainer, viewWidth, viewHeight);
            }
        }

        // 이후 컨테이너 1장/2장 판별해서 세팅
        int nextPage = this.currentPage + (this.currentContainer.hasTwoPages() ? 2 : 1);
        if (nextPage <= this.pageCount) {
            PageSpreadView nextContainer = createContainer(nextPage, viewWidth, viewHeight);
            if (nextContainer != null) {
                nextContainer.resumeDrawing(false);
                addNextContainer(nextContainer, viewWidth, viewHeight);
            }
        }

        // layout 전체 크기 설정
        setMinimumWidth(viewWidth * getChildCount());
        alignToCurrent(viewWidth);

        this.pageSyncListener.onPageChanged(this.targetPage, this.currentContainer.getPages());
    }

    public void flipBackward() { flipToPrevPage(false); }

    /**
     * Non-looping: when the next neighbour reaches the end, the page handed on is -1, and
     * addNextPage adds nothing for it.
     */
    public void flipForward() { flipToNextPage(false); }

    /**
     * Makes the next neighbour current and adds a new next container starting at firstPageNum,
     * which is skipped if outside 1..pageCount. A next neighbour must exist. While it is still
     * rendering, nothing changes.
     */
    public void flipToNextContainer(int firstPageNum) {
        PageSpreadView nextContainer = getNextContainerView();
        if(!nextContainer.isRendered()) return;
        boolean wasFirstPage = isFirstPage(this.currentContainer);
        int countPages = getChildCount();
        this.currentContainer = nextContainer;
        int viewWidth = getViewWidth();
        // Flips move the target to the new current page.
        this.targetPage = this.currentPage = nextContainer.getFirstPageNum();
        // Removing a child shifts the remaining ones while the scroll offset stays put, so the
        // start offsets below make up for that shift.
        recycleAndAddNext(firstPageNum);
        int fullWidth = getScrollX();
        int pageWidth = viewWidth;
        if (this.direction == 1) {
            // currentScrollX rounds the offset down to a whole slot. For example, with width 1000
            // and a mid-drag offset of 1300 with three children, the old previous at index 0 is
            // removed. The animation then runs from 300 by 700 and ends at 1000, where the new
            // current sits.
            int currentScrollX = (fullWidth / pageWidth) * pageWidth;
            // Leaving page 1 with only two children removes nothing, so the animation starts at
            // the unchanged offset, e.g. from 200 by 800 to 1000.
            if (wasFirstPage && countPages <= 2) {
                startScroll(fullWidth,(pageWidth - (fullWidth - currentScrollX)));
            } else {
                startScroll((fullWidth - pageWidth),(pageWidth - (fullWidth - currentScrollX)));
            }
        } else {
            // Direction 2 inserts the new next at index 0, pushing the children one slot right.
            // With width 1000 and offset 1000, the old current now sits at 2000, so the animation
            // runs from 2000 by -1000. From a drag offset of 700 it runs from 1700 by -700. Both
            // end at 1000.
            int currentScrollX = (fullWidth / pageWidth + 1) * pageWidth;
            boolean isCurrentLastPage = isLastPage(this.currentContainer);
            // Landing on the last page with two children adds no new next, so the strip does not
            // shift, and both branches end at 0, where the current container is.
            if (isCurrentLastPage && getChildCount() <= 2) {
                if (fullWidth >= pageWidth) {
                    startScroll(pageWidth, (- pageWidth));
                } else {
                    startScroll(fullWidth,(pageWidth - (currentScrollX + fullWidth)));
                }
            } else if (fullWidth >= pageWidth) {
                startScroll((pageWidth * 2), (- pageWidth));
            } else {
                startScroll((pageWidth + fullWidth),(pageWidth - (currentScrollX + fullWidth)));
            }
        }

        // The listener hears of the new page as the animation starts, not when it ends.
        this.pageSyncListener.onPageChanged(this.targetPage, this.currentContainer.getPages());
    }

    /**
     * 최종페이지일경우 loop 타입에 맞게 처리하는 메서드
     * true-> 1로 세팅
     * false-> int값 -1 전달
     * @param isLoop 마지막 페이지에서 처음으로 돌아갈지 여부
     */
    public void flipToNextPage(boolean isLoop) {
        // The next neighbour must exist. The page for the container beyond it is its first page
        // plus its page count, e.g. 5-6 gives 7. If it already reaches the last page, the page is
        // 1 when looping and -1 otherwise.
        PageSpreadView nextContainer = getNextContainerView();
        int nextPage = nextContainer.getLastPageNum() >= this.pageCount ? (isLoop ? 1 : -1)
                : nextContainer.getFirstPageNum() + (nextContainer.hasTwoPages() ? 2 : 1);
        flipToNextContainer(nextPage);
    }

    /**
     * 지정 페이지로 이동
     * @param page 이동할 페이지
     */
    public void setCurrentPage(int page) {
        // Rebuilds the whole strip around page instead of animating, and the rebuild resets the
        // zoom.
        this.targetPage = page;
        this.currentPage = adjustToSpread(page);
        layoutAtTargetPage();
    }

    /**
     * Mirror of flipToNextContainer toward the previous neighbour, adding a new previous container
     * starting at firstPageNum.
     */
    public void flipToPrevContainer(int firstPageNum) {
        PageSpreadView prevContainer = getPrevContainerView();
        if(!prevContainer.isRendered()) return;
        boolean wasLastPage = isLastPage(this.currentContainer);
        int countPages = getChildCount();
        this.currentContainer = prevContainer;
        int viewWidth = getViewWidth();
        this.targetPage = this.currentPage = prevContainer.getFirstPageNum();
        recycleAndAddPrev(firstPageNum);
        int fullWidth = getScrollX();
        int pageWidth = viewWidth;
        if (this.direction == 1) {
            // Direction 1 inserts the new previous at index 0 and shifts the children right. As in
            // the direction 2 forward case, an offset of 1000 animates from 2000 by -1000 to 1000.
            // Landing on page 1 with two children ends at 0.
            int currentScrollX = (fullWidth / pageWidth + 1) * pageWidth;
            boolean isCurrentFirstPage = isFirstPage(this.currentContainer);
            if (isCurrentFirstPage && getChildCount() <= 2) {
                if (fullWidth >= pageWidth) {
                    startScroll(pageWidth, (- pageWidth));
                } else {
                    startScroll(fullWidth,(pageWidth - (currentScrollX + fullWidth)));
                }
            } else if (fullWidth >= pageWidth) {
                startScroll((pageWidth * 2), (- pageWidth));
            } else {
                startScroll((pageWidth + fullWidth),(pageWidth - (currentScrollX + fullWidth)));
            }
        } else {
            // Direction 2 removes the old next at index 0 and shifts the children left, so the
            // animation starts one slot lower. Coming from the last page with two children removes
            // nothing.
            int currentScrollX = (fullWidth / pageWidth) * pageWidth;
            if (wasLastPage && countPages <= 2) {
                startScroll(fullWidth,(pageWidth - (fullWidth - currentScrollX)));
            } else {
                startScroll((fullWidth - pageWidth),(pageWidth - (fullWidth - currentScrollX)));
            }
        }

        this.pageSyncListener.onPageChanged(this.targetPage, this.currentContainer.getPages());
    }

    /**
     * 첫페이지일경우 loop 타입에 맞게 처리하는 메서드
     * true-> 마지막 페이지(스프레드 보정)로 세팅
     * false-> int값 -1 전달
     * @param isLoop 첫 페이지에서 마지막으로 돌아갈지 여부
     */
    public void flipToPrevPage(boolean isLoop) {
        PageSpreadView prevContainer = getPrevContainerView();
        // The previous neighbour must exist. The page before it is its last page less its page
        // count, moved to a spread start: 3-4 gives 2, then 1 in layout 1. At page 1 it is the
        // spread holding the last page when looping, and -1 otherwise.
        int prevPage = prevContainer.getFirstPageNum() <= 1  ? (isLoop ? adjustToSpread(this.pageCount) : -1)
                : adjustToSpread(prevContainer.getLastPageNum() - (prevContainer.hasTwoPages() ? 2 : 1));

        flipToPrevContainer(prevPage);
    }

    /**
     * Zoom is cleared first; flipStep then posts the first run one interval later and marks
     * auto-flip as running.
     */
    public void startAutoFlip(String shOption, long playInterval, boolean isloop) {
        resetZoom();
        this.autoFlipTask = createAutoFlipTask(shOption, playInterval, isloop);
        this.autoFlipTask.flipStep();
    }

    /**
     * Only valid after startAutoFlip has created a task.
     */
    public void stopAutoFlip(){
        this.autoFlipTask.stop();
    }

    /**
     * The first call hides both neighbours, leaving the current container as the only visible
     * child, then scales it to the view size times scale.
     */
    public void zoomTo(float scale, float focusX, float focusY) {
        if (this.displayState == DISPLAY_STATE_FLIP) {
            this.displayState = DISPLAY_STATE_ZOOM;
            View nextContainerView = getNextContainerView();
            if(nextContainerView != null) {
                nextContainerView.setVisibility(GONE);
            }
            View prevContainerView = getPrevContainerView();
            if(prevContainerView != null) {
                prevContainerView.setVisibility(GONE);
            }
        }
        this.zoomScale = scale;
        this.currentContainer.applyScale(this.zoomScale, (int)(getViewWidth() * scale), (int)(getViewHeight() * scale));
        this.pageSyncListener.onScaleChanged(scale);
        // Scrolls so the focus point keeps its place: scale 1.5 at focus (400, 600) scrolls to
        // (200, 300).
        scrollTo((int)(((scale - 1) * focusX)), (int)((scale - 1) * focusY));
    }

    /**
     * Steps to the first level above the container's scale: 1.0 goes to 1.5 and 1.5 goes to 2.0.
     * At 2.0 or more nothing changes.
     */
    public void zoomToNextLevel(float focusX, float focusY) {

        float currentScale = this.currentContainer.getScale();

        for (float zoomLevel : ZOOM_LEVELS) {
            if (currentScale < zoomLevel) {
                zoomTo(zoomLevel, focusX, focusY);
                break;
            }
        }
    }

    /**
     * Leaves zoom state and shows the neighbours again, then scales the current container back to
     * 1.0. Realigning the strip also clears any vertical offset left by zooming.
     */
    public void resetZoom() {
        if (this.displayState == DISPLAY_STATE_ZOOM) {
            this.displayState = DISPLAY_STATE_FLIP;
            View nextContainerView = getNextContainerView();
            if(nextContainerView != null) {
                nextContainerView.setVisibility(VISIBLE);
            }
            View prevContainerView = getPrevContainerView();
            if(prevContainerView != null) {
                prevContainerView.setVisibility(VISIBLE);
            }
        }
        this.zoomScale = 1.0f;
        this.currentContainer.applyScale(this.zoomScale, (int)(getViewWidth() * this.zoomScale), (int)(getViewHeight() * this.zoomScale));
        this.pageSyncListener.onScaleChanged(this.zoomScale);
        alignToCurrent(getViewWidth());
    }

    /**
     * Leaves zoom state, then rebuilds the strip at targetPage; the rebuild applies scale 1.0 to
     * the new current container.
     */
    public void jumpToPage(int layoutAtCurrent) {
        if (this.displayState == DISPLAY_STATE_ZOOM) {
            this.displayState = DISPLAY_STATE_FLIP;
            View nextContainerView = getNextContainerView();
            if(nextContainerView != null) {
                nextContainerView.setVisibility(VISIBLE);
            }
            View nextContainerView2 = getNextContainerView();
            if(nextContainerView2 != null) {
                nextContainerView2.setVisibility(VISIBLE);
            }
        }
        this.currentPage = adjustToSpread(this.targetPage);
        this.zoomScale = 1.0f;

        layoutAtTargetPage();
    }

    public boolean isChangeCoverView() { return this.changeCoverView; }

    /**
     * Each task is both the Runnable posted to flipHandler and the controller that starts and
     * stops that posting; subclasses differ in the page they flip to.
     */
    abstract class AutoFlipTask implements Runnable {
        protected String mode;

        protected long interval;

        /**
         * When set, reaching an end continues from the other end instead of stopping.
         */
        protected boolean wrap;

        public abstract void flipStep();

        public abstract void stop();

        public AutoFlipTask(String mode, long interval, boolean isLoop) {
            this.mode = mode;
            this.wrap = isLoop;
            this.interval = interval;
        }
    }

    class ForwardFlipTask extends AutoFlipTask {
        public ForwardFlipTask(String mode, long interval, boolean isLoop) {
            super(mode, interval, isLoop);
        }

        @Override
        public void flipStep() {
            // Already at the end when started: without looping it stops at once. With looping, the
            // next slot is replaced by a page-1 container so the first run wraps around.
            if (currentContainer.getLastPageNum() >= pageCount) {
                if (!this.wrap) {
                    stop();
                    return;
                }
                setNext(1);
                alignToCurrent(getViewWidth());
            }
            // The first flip runs one interval later.
            flipHandler.postDelayed(this, this.interval);
            autoFlipping = true;
            autoFlipListener.onAutoFlipStart();
        }

        @Override
        public void stop() {
            // The context must be an Activity; its keep-screen-on flag is cleared here.
            Activity parent = (Activity) getContext();
            parent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            flipHandler.removeCallbacks(this);
            autoFlipping = false;
            // With looping and three children, the previous neighbour is dropped when page 1 is
            // shown, or the next one when the last page is shown, so the strip no longer joins the
            // two ends.
            if (this.wrap && getChildCount() >= 3) {
                if (currentContainer.getFirstPageNum() == 1) {
                    PageSpreadView prevContainer = getPrevContainerView();
                    prevContainer.pauseDrawing();
                    removeView(prevContainer);
                } else if (currentContainer.getLastPageNum() == pageCount) {
                    PageSpreadView nextContainer = getNextContainerView();
                    nextContainer.pauseDrawing();
                    removeView(nextContainer);
                }
            }
            alignToCurrent(getViewWidth());
            autoFlipListener.onAutoFlipStop();
        }

        @Override
        public void run() {
            PageSpreadView nextContainer = getNextContainerView();
            // A next container still rendering delays the flip by one second, and the run is
            // retried.
            if (nextContainer != null && !nextContainer.isRendered()) {
                flipHandler.postDelayed(this, 1000L);
                return;
            }
            try {
                flipToNextPage(this.wrap);
            }catch(ContentException e) {
                Log.e("PageFlipView",e.getLocalizedMessage(),e.getCause());
                ToastHelper.showOnMainThread(Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT));
                stop();
                return;
            }
            // Stops once the last page is shown without looping; otherwise the next run is posted.
            if (currentContainer.getLastPageNum() >= pageCount && !this.wrap) {
                stop();
                return;
            }
            flipHandler.postDelayed(this, this.interval);
        }
    }

    /**
     * Flips backward one container per interval, mirroring ForwardFlipTask.
     */
    class BackwardFlipTask extends AutoFlipTask {
        public BackwardFlipTask(String mode, long interval, boolean isLoop) { super(mode, interval, isLoop); }

        @Override
        public void flipStep() {
            if (currentContainer.getFirstPageNum() <= 1) {
                if (!this.wrap) {
                    stop();
                    return;
                }
                // At page 1 with looping, a container starting at pageCount fills the previous
                // slot, so the first run wraps to the end.
                setPrev(pageCount);
                alignToCurrent(getViewWidth());
            }
            flipHandler.postDelayed(this, interval);
            autoFlipping = true;
            autoFlipListener.onAutoFlipStart();
        }

        @Override
        public void stop() {
            Activity parent = (Activity) getContext();
            parent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            flipHandler.removeCallbacks(this);
            autoFlipping = false;
            if (this.wrap && getChildCount() >= 3) {
                if (currentContainer.getFirstPageNum() == 1) {
                    PageSpreadView prevContainer = getPrevContainerView();
                    prevContainer.pauseDrawing();
                    removeView(prevContainer);
                } else if (currentContainer.getLastPageNum() == pageCount) {
                    PageSpreadView nextContainer = getNextContainerView();
                    nextContainer.pauseDrawing();
                    removeView(nextContainer);
                }
            }
            alignToCurrent(getViewWidth());
            autoFlipListener.onAutoFlipStop();
        }

        @Override
        public void run() {
            // Waits one second for a previous container that is still rendering.
            PageSpreadView prevContainer = getPrevContainerView();
            if (prevContainer != null && !prevContainer.isRendered()) {
                flipHandler.postDelayed(this, 1000L);
                return;
            }
            try {
                flipToPrevPage(this.wrap);
            }catch(ContentException e) {
                Log.e("PageFlipView",e.getLocalizedMessage(),e.getCause());
                ToastHelper.showOnMainThread(Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT));
                stop();
                return;
            }
            if (currentContainer.getFirstPageNum() <= 1 && !this.wrap) {
                stop();
                return;
            }
            flipHandler.postDelayed(this, this.interval);
        }
    }

    /**
     * Shows containers in random order, each chosen from pages not yet shown. When none remain it
     * flips forward once, then either starts a new round when looping or stops.
     */
    class RandomFlipTask extends AutoFlipTask {
        /**
         * Page numbers not yet shown. Removals pass Integer objects, so List.remove drops by value
         * rather than by index.
         */
        private ArrayList remainingPages;
        private Random random;
        /**
         * Set when no pages remain, so the next run makes a plain forward flip instead of a random
         * jump.
         */
        private boolean forwardNext;

        public RandomFlipTask(String mode, long interval, boolean isLoop) {
            super(mode, interval, isLoop);
            this.random = new Random();
        }

        private ArrayList buildPageList() {
            ArrayList pageList = new ArrayList();
            for (int i = 1; i <= PageFlipView.this.pageCount; i++) {
                pageList.add(i);
            }
            return pageList;
        }

        /**
         * Picks a remaining page at random and moves it to its spread start, e.g. picking 5 in
         * layout 2 gives spread 4-5. The list must not be empty.
         */
        private int pickRandomPage() {
            return adjustToSpread((int) this.remainingPages.get(this.random.nextInt(this.remainingPages.size())));
        }

        /**
         * Strikes the shown container's pages off the remaining list, both of them for a spread.
         */
        private void removeCurrentPages() {
            Integer firstPage = currentContainer.getFirstPageNum();
            this.remainingPages.remove(firstPage);
            if (currentContainer.hasTwoPages()) {
                Integer lastPage = currentContainer.getLastPageNum();
                this.remainingPages.remove(lastPage);
            }
        }

        /**
         * Does the same for the next neighbour, if any, since it has already been chosen.
         */
        private void removeNextPages() {
            PageSpreadView nextContainer = getNextContainerView();
            if (nextContainer != null) {
                Integer firstPage = nextContainer.getFirstPageNum();
                this.remainingPages.remove(firstPage);
                if (nextContainer.hasTwoPages()) {
                    Integer lastPage = nextContainer.getLastPageNum();
                    this.remainingPages.remove(lastPage);
                }
            }
        }

        @Override
        public void flipStep() {
            // Each start begins a new round: all pages, less those on screen and the random next
            // chosen here.
            this.remainingPages = buildPageList();
            removeCurrentPages();
            if (this.remainingPages.size() > 0) setNext(pickRandomPage());
            removeNextPages();
            // If every page is already on screen, the first run goes straight to a forward flip.
            this.forwardNext = this.remainingPages.size() <= 0;
            flipHandler.postDelayed(this, interval);
            autoFlipping = true;
            autoFlipListener.onAutoFlipStart();
        }

        /**
         * Replaces the random neighbours with the ordinary ones around the current container. At
         * page 1 it sets a next at last+1 and drops the previous. At the last page it sets a
         * previous and drops the next. Elsewhere it replaces both, when three children exist.
         */
        @Override
        public void stop() {
            Activity parent = (Activity) getContext();
            parent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            flipHandler.removeCallbacks(this);
            autoFlipping = false;
            if (currentContainer.getFirstPageNum() == 1) {
                setNext(currentContainer.getLastPageNum() + 1);
                if (getChildCount() >= 3) {
                    PageSpreadView prevContainer = getPrevContainerView();
                    prevContainer.pauseDrawing();
                    removeView(prevContainer);
                }
            } else if (currentContainer.getLastPageNum() == pageCount) {
                // The previous start is the current first page less its page count, e.g. a spread
                // starting at 9 gives 7.
                setPrev(currentContainer.getFirstPageNum() - (currentContainer.hasTwoPages() ? 2 : 1));
                if (getChildCount() >= 3) {
                    PageSpreadView nextContainer = getNextContainerView();
                    nextContainer.pauseDrawing();
                    removeView(nextContainer);
                }
            } else if (getChildCount() >= 3) {
                setNext(currentContainer.getLastPageNum() + 1);
                setPrev(currentContainer.getFirstPageNum() - (currentContainer.hasTwoPages() ? 2 : 1));
            }
            alignToCurrent(getViewWidth());
            autoFlipListener.onAutoFlipStop();
        }

        @Override
        public void run() {
            PageSpreadView nextContainer = getNextContainerView();
            if (nextContainer != null && !nextContainer.isRendered()) {
                flipHandler.postDelayed(this, 1000L);
                return;
            }
            // forwardNext was decided at the end of the previous run.
            if (this.forwardNext) {
                try {
                    flipForward();
                }catch(ContentException e) {
                    Log.e("PageFlipView",e.getLocalizedMessage(),e.getCause());
                    ToastHelper.showOnMainThread(Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT));
                    stop();
                    return;
                }
            } else {
                try {
                    // Moves to the random next already on screen and adds another random container
                    // beyond it, whose pages are then struck off.
                    flipToNextContainer(pickRandomPage());
                }catch(ContentException e) {
                    Log.e("PageFlipView",e.getLocalizedMessage(),e.getCause());
                    ToastHelper.showOnMainThread(Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT));
                    stop();
                    return;
                }
                removeNextPages();
            }
            // After the forward flip that closes a round, looping refills the list with every
            // page, including those now on screen.
            if (this.forwardNext) {
                if (this.wrap) {
                    this.remainingPages = buildPageList();
                    this.forwardNext = false;
                } else {
                    stop();
                    return;
                }
            }
            // An empty list makes the following run the closing forward flip.
            if (this.remainingPages.size() <= 0) {
                this.forwardNext = true;
            }
            flipHandler.postDelayed(this, this.interval);
        }
    }

    /**
     * Pages outside 1..pageCount, such as the -1 from a non-looping flip at the end, add nothing.
     */
    private void addNextPage(int page){
        if (page >= 1 && page <= this.pageCount) {
            int viewWidth = getViewWidth();
            int viewHeight = getViewHeight();
            PageSpreadView nextContainer = createContainer(page,viewWidth,viewHeight);
            if (nextContainer != null) {
                nextContainer.resumeDrawing(false);
                addNextContainer(nextContainer,viewWidth,viewHeight);
            }
        }
    }

    /**
     * Direction 2 puts next containers at the start of the child list, and any other direction at
     * the end; each child gets one view's width and height.
     */
    private void addNextContainer(PageSpreadView nextContainer, int viewWidth, int viewHeight) {
        if (this.direction == 2) {
            super.addView(nextContainer, 0, new LinearLayout.LayoutParams(viewWidth,viewHeight));
        } else {
            super.addView(nextContainer, new LinearLayout.LayoutParams(viewWidth,viewHeight));
        }
    }

    private void addPrevPage(int page){
        if (page >= 1 && page <= this.pageCount) {
            int viewWidth = getViewWidth();
            int viewHeight = getViewHeight();
            PageSpreadView prevContainer = createContainer(page,viewWidth,viewHeight);
            if (prevContainer != null) {
                prevContainer.resumeDrawing(false);
                addPrevContainer(prevContainer,viewWidth,viewHeight);
            }
        }
    }

    /**
     * Opposite placement to addNextContainer, so previous containers sit on the other side of the
     * current one.
     */
    private void addPrevContainer(PageSpreadView prevContainer, int viewWidth, int viewHeight) {
        if (this.direction == 2) {
            super.addView(prevContainer, new LinearLayout.LayoutParams(viewWidth,viewHeight));
        } else {
            super.addView(prevContainer, 0, new LinearLayout.LayoutParams(viewWidth,viewHeight));
        }
    }

    /**
     * Assigned in a field initialiser, so it exists before the constructor builds the
     * GestureDetector.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Returning the default false leaves ACTION_DOWN unconsumed, so onTouchEvent still records
        // the down point.
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // 이벤트 시작점 저장
            lastTouchPoint.set(motionEvent.getX(), motionEvent.getY());
            return super.onDown(motionEvent);
        }

        // In flip state, drags move the strip by the scroll distance, but only when neither
        // neighbour is still rendering; dy is not used.
        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float dx, float dy) {
            if (displayState == DISPLAY_STATE_FLIP) {
                PageSpreadView nextContainer = getNextContainerView();
                PageSpreadView prevContainer = getPrevContainerView();
                boolean isNextView = true;
                boolean isPrevView = true;

                if(nextContainer != null && !nextContainer.isRendered()) {
                    isNextView = false;
                }

                if(prevContainer != null && !prevContainer.isRendered()) {
                    isPrevView = false;
                }

                // 이전/다음 컨테이너가 렌더링 완료된 경우에만 가로 스크롤
                if (isNextView && isPrevView) {
                    PageFlipView.this.scrollBy((int)dx, 0);
                }
            } else { // 줌 상태
                // Zoomed: pans in both axes, then clamps to the scaled page, e.g. width 1000 at
                // scale 1.5 allows x from 0 to 500.
                scrollBy((int)dx, (int)dy);

                int scrollX = getScrollX();
                int scrollY = getScrollY();

                int maxScrollX = (int)(getViewWidth() * (zoomScale - 1));
                int maxScrollY = (int)(getViewHeight() * (zoomScale - 1));
                // 범위를 넘어가는 경우 0 ~ 최대치로 제한
                if (scrollX < 0 || scrollX > maxScrollX || scrollY < 0 || scrollY > maxScrollY) {
                    if (scrollX < 0) scrollX = 0;
                    if (scrollX > maxScrollX) scrollX = maxScrollX;
                    if (scrollY < 0) scrollY = 0;
                    if (scrollY > maxScrollY) scrollY = maxScrollY;
                    PageFlipView.this.scrollTo(scrollX, scrollY);
                }
                // 이동 결과로 터치지점이 갱신되도록 함
                lastTouchPoint.set(motionEvent2.getX(), motionEvent2.getY());
            }
            return true;
        }

        // velocityX is in pixels per second. Beyond 300 either way the flip happens here, and
        // flipPending stops ACTION_UP from flipping again. A rightward fling flips forward in
        // direction 2 and back in direction 1; a leftward one does the reverse.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (displayState == DISPLAY_STATE_FLIP) {
                    if (velocityX > (float) FLICK_THRESHOLD) {
                        if (direction == 2 && !isLastPage(currentContainer)) {
                            flipForward();
                            flipPending = true;
                        } else if (direction == 1) {
                            if (!isFirstPage(currentContainer)) {
                                flipBackward();
                                flipPending = true;
                            }
                        }
                    } else if (velocityX < (float) (- FLICK_THRESHOLD)) {
                        if (direction == 1 && !isLastPage(currentContainer)) {
                            flipForward();
                            flipPending = true;
                        } else if (direction == 2) {
                            if (!isFirstPage(currentContainer)) {
                                flipBackward();
                                flipPending = true;
                            }
                        }
                    }
                }
            }catch (ContentException e) {
                Log.e("PageFlipView",e.getLocalizedMessage(),e.getCause());
                ToastHelper.showOnMainThread(Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT));
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        // Acts only once the current container is laid out. It steps up a zoom level until 2.0,
        // and a double tap at 2.0 or above while zoomed resets. Any running snap animation is
        // stopped so computeScroll does not move the zoomed view.
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            if (currentContainer.isLaidOut()) {
                if (displayState == DISPLAY_STATE_FLIP || zoomScale < 2f) {
                    zoomToNextLevel(motionEvent.getX(), motionEvent.getY());
                } else {
                    resetZoom();
                }
                currentContainer.resumeDrawing(true);
                scroller.forceFinished(true);
            }
            return super.onDoubleTap(motionEvent);
        }
    };

}
