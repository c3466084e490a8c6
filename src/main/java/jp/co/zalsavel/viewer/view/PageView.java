package jp.co.zalsavel.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.document.Document;
import app.document.PageRenderer;
import app.error.ContentException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * PageView is a View for page image.
 */
public class PageView extends ImageView
{
	/**
	 * PageView.DrawListener is an interface for informing load events.
	 */
	public interface DrawListener
	{
		/**
		 * the method called when load process start.
		 * @param view the PageView
		 */
		void onLoadStart(PageView view);
		/**
		 * the method called when load process finish.
		 * @param view the PageView
		 */
		void onLoadFinish(PageView view);
		/**
		 * the method called when exception fired in load process.
		 * @param ex the Exception fired
		 */
		void onError(final Exception ex);
	}

	/**
	 * BitmapLoadThread is a Thread for drawing
	 */
	class BitmapLoadThread extends Thread
	{
		final boolean async; //whether load images to memory in main thread

		/**
		 * Constructor.
		 * @param async
		 */
		BitmapLoadThread(final boolean async)
		{
			this.async = async;
		}

		@Override
		public void run()
		{
			if (this.async)
			{
				if (PageView.this.renderer == null)
					return;
				try
				{
					// run() is reached through handler.post in renderPage, so in async mode the
					// page is rendered on the main thread here.
					PageView.this.bitmap =
							PageView.this.renderer.renderPage(PageView.this.renderScale);
				}
				catch (final ContentException ex)
				{
					PageView.this.drawListener.onError(ex);
					return;
				}
			}
			//this method could be called only in main thread
			PageView.this.setImageBitmap(PageView.this.bitmap);
			PageView.this.refreshDrawableState();
			// Cleared only after the first bitmap is shown; until then setScale ignores every
			// call.
			PageView.this.layoutPending = false;
			// Lets onDraw render again from the renderer if the bitmap is later found recycled.
			PageView.this.loaded = true;
		}
	}

	/**
	 * PageLoadTask internal task for scheduling.
	 */
	class PageLoadTask implements Runnable
	{
		long delayMs = 0;
		final boolean async; //whether load images to memory asynchronously

		PageLoadTask(final boolean async)
		{
			this.async = async;
		}

		//load page as image
		private void renderPage()
		{
			final Document doc = PageView.this.document;
			if (PageView.this.renderer == null)
			{
				try
				{
					// The renderer is fetched once and kept across loads until recycle() clears
					// it. IllegalState and IllegalArgument exceptions end the load without telling
					// the listener.
					PageView.this.renderer = doc.getPage(PageView.this.pageNum);
				}
				catch (final ContentException ex)
				{
					PageView.this.drawListener.onError(ex);
					return;
				}
				catch (IllegalStateException | IllegalArgumentException ex)
				{
					return;
				}
			}
			if (PageView.this.renderer == null)
				return;
			// Read on the worker thread and captured for the posted layout step.
			final int orientation = getContext().getResources().getConfiguration().orientation;
			float scaleX;
			try
			{
				final float renderWidth = PageView.this.renderer.getPageWidth();
				final float renderHeight = PageView.this.renderer.getPageHeight();
				// Fit-inside scale, where the smaller ratio wins. Example: view 1080x1920 and page
				// 600x800 give 1.8 and 2.4, so 1.8 is used and the page renders at 1080x1440.
				scaleX = PageView.this.pageWidth / renderWidth;
				final float scaleY = PageView.this.pageHeight / renderHeight;
				scaleX = scaleX < scaleY ? scaleX : scaleY;
			}
			catch (final ContentException ex)
			{
				PageView.this.drawListener.onError(ex);
				return;
			}
			// Multiplying by the viewing scale makes the render resolution follow zoom. At scale 1
			// it equals the fit scale.
			final float fitScale = scaleX * PageView.this.scale;
			if (PageView.this.layoutPending)
			{
				// Layout params may only be changed on the main thread, so the first layout is
				// posted. It runs independently of the delay below.
				PageView.this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Fetched again because recycle() may have cleared the renderer before
						// this runs.
						if (PageView.this.renderer == null)
						{
							try
							{
								PageView.this.renderer = doc.getPage(PageView.this.pageNum);
							}
							catch (final ContentException ex)
							{
								PageView.this.drawListener.onError(ex);
								return;
							}
						}
						int pageWidth = PageView.this.pageWidth;
						int pageHeight = PageView.this.pageHeight;
						// In landscape the width shrinks to the page's fitted width, while the
						// height stays the full view height.
						if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
						{
							try
							{
								pageWidth = (int) (PageView.this.renderer.getPageWidth() * fitScale);
							}
							catch (final ContentException ex)
							{
								PageView.this.drawListener.onError(ex);
								return;
							}
						}
						final ViewGroup.LayoutParams params = getLayoutParams();
						params.width = pageWidth;
						params.height = pageHeight;
						if (PageView.this.twoPageMode)
						{
							// The parent's layout params must be MarginLayoutParams, else this
							// cast throws.
							final ViewGroup.MarginLayoutParams marginParam =
									(ViewGroup.MarginLayoutParams) params;
							// At scale 1, a margin as wide as the page fills the other half of the
							// spread. Zoomed views drop it.
							if (PageView.this.scale == 1)
							{
								if (PageView.this.twoPageIndex == 1)
									marginParam
											.setMargins(0, 0, marginParam.width, 0);
								else
									marginParam
											.setMargins(marginParam.width, 0, 0, 0);
							}
							else
								marginParam.setMargins(0, 0, 0, 0);
						}
						requestLayout();
						if (PageView.this.scale == 1)
						{
							// The base size is recorded once, and setScale derives every later
							// size from it.
							if (PageView.this.viewWidth == 0)
								PageView.this.viewWidth = pageWidth;
							if (PageView.this.viewHeight == 0)
								PageView.this.viewHeight = pageHeight;
						}
					}
				});
			}
			try
			{
				// Interrupting the worker during the delay ends the load. onLoadFinish still fires
				// from run().
				Thread.sleep(this.delayMs);
			}
			catch (final InterruptedException e)
			{
				Log.e("PageView", e.getLocalizedMessage(), e.getCause());
				return;
			}
			// Checked after the delay, so a view recycled while waiting renders nothing.
			if (PageView.this.recycled)
				return;
			if (PageView.this.loaderThread != null)
			{
				if (PageView.this.loaderThread.isAlive())
				{
					PageView.this.loaderThread.interrupt();
					PageView.this.loaderThread = null;
				}
			}
			// Kept so onDraw can render again at the same scale.
			PageView.this.renderScale = fitScale;
			if (this.async)
			{
				PageView.this.loaderThread = new BitmapLoadThread(true);
			}
			else
			{
				try
				{
					PageView.this.bitmap =
							PageView.this.renderer.renderPage(PageView.this.renderScale);
				}
				catch (final ContentException ex)
				{
					PageView.this.drawListener.onError(ex);
					return;
				}
				// The sync path renders on this worker thread, and the posted step only installs
				// the bitmap.
				PageView.this.loaderThread = new BitmapLoadThread(false);
			}
			PageView.this.handler.post(PageView.this.loaderThread);
		}

		@Override
		public void run()
		{
			// Both listener calls come from the executor thread. The finally pairs every
			// onLoadStart with an onLoadFinish, also on early return.
			if (PageView.this.drawListener != null)
				PageView.this.drawListener.onLoadStart(PageView.this);
			try
			{
				renderPage();
			}
			finally
			{
				if (PageView.this.drawListener != null)
					PageView.this.drawListener.onLoadFinish(PageView.this);
			}
		}
	}

	private int pageNum;

	private int pageWidth;
	private int pageHeight;

	private Handler handler; //main thread handler
	private Document document;
	private PageRenderer renderer;
	private Bitmap bitmap;

	private int viewWidth; //view width at scale 1
	private int viewHeight; //view height at scale 1

	private int twoPageIndex; //side of the blank margin in two-page mode

	private float renderScale; //page scale on bitmap rendering
	private float scale = (float) 1.0; //scale for viewing

	private boolean layoutPending = true; //layout has not been set yet
	private boolean twoPageMode; //this page is single image in two-page mode
	private boolean loaded; //this page is loaded completely
	private boolean recycled; //resources are recycled

	private ExecutorService executor; //for scheduling page load

	private BitmapLoadThread loaderThread = null;

	private DrawListener drawListener; //the event listener for internal work

	/**
	 * Constructor.
	 * @param context
	 * @param doc
	 * @param pageNum
	 * @param image
	 * @param title
	 * @param width
	 * @param height
	 */
	public PageView(final Context context, final Document doc, final int pageNum,
			final Bitmap image, final String title,
			final int width, final int height)
	{
		super(context);
		// The no-argument Handler binds to the calling thread's Looper, so the view must be built
		// on the main thread for posted work to run there.
		this.handler = new Handler(); //for drawing in main thread
		// One worker and a queue of one: at most one load runs and one waits. A further
		// scheduleLoad while both are taken is rejected and only logged.
		this.executor = new ThreadPoolExecutor(1, 1,
				0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1));
		this.document = doc;
		this.pageNum = pageNum;
		this.twoPageMode = false;
		this.pageWidth = width;
		this.pageHeight = height;
		this.scale = (float) 1.0;
		if (image == null)
			return;
		this.bitmap = image;
		return;
	}

	/**
	 * Constructor.
	 * @param context
	 * @param doc
	 * @param pageNum
	 * @param title
	 * @param width
	 * @param height
	 */
	public PageView(final Context context, final Document doc, final int pageNum,
			final String title, final int width, final int height)
	{
		this(context, doc, pageNum, null, title, width, height);
	}

	/**
	 * load the page with delay.
	 * @param delay
	 * @param async
	 */
	public void scheduleLoad(final long delay, final boolean async)
	{
		// Reset so onDraw does not render from the old state while the new load is pending.
		this.loaded = false;
		this.recycled = false;
		final PageLoadTask task = new PageLoadTask(async);
		task.delayMs = delay;
		try
		{
			this.executor.execute(task);
		}
		catch (final RejectedExecutionException ex)
		{
			Log.e("PageView", ex.getLocalizedMessage(), ex.getCause());
		}
		return;
	}

	/**
	 * load the page.
	 * @param async
	 */
	public void loadPage(final boolean async)
	{
		scheduleLoad(0, async);
	}

	/**
	 * check this page is completed to load
	 * @return load completed if true.
	 */
	public boolean isLoaded()
	{
		return this.loaded;
	}

	/**
	 * set view scale
	 * @param scale the scale for this view.
	 */
	public void setScale(final float scale)
	{
		// Sizes come from the scale-1 base, so scales do not compound: a base of 1000x1500 at 1.5
		// gives 1500x2250.
		if (scale == this.scale || this.layoutPending) //no need to do scaling
			return;
		final ViewGroup.LayoutParams params = getLayoutParams();
		params.width = (int) (this.viewWidth * scale);
		params.height = (int) (this.viewHeight * scale);
		requestLayout();
		this.scale = scale;
		return;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Stops the worker thread once the view is collected.
		this.executor.shutdown();
		super.finalize();
	}

	/**
	 * get page number
	 * @return page number
	 */
	public int getPageNum()
	{
		return this.pageNum;
	}

	/**
	 * get view scale
	 * @return view scale value
	 */
	public float getScale()
	{
		return this.scale;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (this.loaded)
		{
			// A recycled or dropped bitmap is rendered again at the last renderScale.
			if ((this.bitmap == null) || this.bitmap.isRecycled())
			{
				try
				{
					this.bitmap = this.renderer.renderPage(this.renderScale);
				}
				catch (final ContentException ex)
				{
					if (this.drawListener != null)
						this.drawListener.onError(ex);
					return;
				}
				setImageBitmap(this.bitmap);
				refreshDrawableState();
			}
		}
		super.onDraw(canvas);
		return;
	}

	/**
	 * set loader listener.
	 * @param listener the DrawListener
	 */
	public void setDrawListener(final DrawListener listener)
	{
		this.drawListener = listener;
		return;
	}

	/**
	 * special method for single page-image under 2-page-mode.
	 * @param param 1 to put a margin of the page width on the right side, else the margin is on the left side.
	 */
	public void setTwoPageAtSingleImage(final int param)
	{
		this.twoPageMode = true;
		this.twoPageIndex = param;
		return;
	}

	/**
	 * recycle resources
	 */
	public void recycle()
	{
		// Set first, so a load waiting in its delay stops before rendering.
		this.recycled = true; //in case of draw after loaded.
		this.loaded = false;
		if (this.bitmap != null)
		{
			if (!(this.bitmap.isRecycled()))
				this.bitmap.recycle();
			this.bitmap = null;
		}
		if (this.renderer != null)
		{
			try
			{
				// Failures are ignored. The renderer is cleared anyway, so the next load fetches a
				// fresh one from the document.
				this.renderer.dispose();
			}
			catch (final ContentException ex)
			{
			}
			this.renderer = null;
		}
		return;
	}
}
