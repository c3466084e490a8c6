/*
 * Decorator Drawable that passes drawing, sizing, state, level, visibility, alpha, filter, tint,
 * mirroring and hotspot calls to a wrapped Drawable. It sets itself as that Drawable's callback,
 * so invalidation and scheduling requests from the inner Drawable become the wrapper's own and
 * reach whatever holds the wrapper. The class is abstract, so it is used through a subclass, which
 * may override any of the forwards.
 */
package graphics.wrap;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public abstract class WrappedDrawable
        extends Drawable
        implements Drawable.Callback {

    /**
     * Every forwarding method dereferences this field, so it must be non-null whenever the wrapper
     * is drawn or configured.
     */
    private Drawable drawable;

    /**
     * デコレータ対象のDrawableを設定する
     *
     * @param drawable Drawable
     */
    public WrappedDrawable(Drawable drawable) {
        setDrawable(drawable);
    }

    /**
     * Clearing the old drawable's callback stops its invalidate and schedule requests from still
     * reaching this wrapper after it is replaced. Passing null is accepted, but later forwarded
     * calls would then throw NullPointerException.
     */
    public void setDrawable(Drawable drawable) {
        if (this.drawable != null) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
    }

    //----------------------------------------------------------------------
    // Drawable
    //----------------------------------------------------------------------

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return drawable.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        return drawable.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return drawable.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return drawable.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    /**
     * Reports the inner drawable's state set, not the state stored on the wrapper itself.
     */
    @Override
    public int[] getState() {
        return drawable.getState();
    }

    @Override
    public Region getTransparentRegion() {
        return drawable.getTransparentRegion();
    }

    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        drawable.jumpToCurrentState();
    }

    /**
     * Applying the wrapper's new bounds to the inner drawable makes it draw in the same rectangle.
     * Drawable.setBounds calls this when the bounds change.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    /**
     * The inner drawable's answer is returned, which tells Drawable.setLevel whether the
     * appearance changed and a redraw is needed.
     */
    @Override
    protected boolean onLevelChange(int level) {
        return drawable.setLevel(level);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        drawable.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        drawable.setColorFilter(cf);
    }

    @Override
    public boolean setState(int[] stateSet) {
        return drawable.setState(stateSet);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The non-short-circuit | makes sure both calls run. With ||, a true result from super
        // would skip updating the inner drawable. The result is true if either one changed.
        return super.setVisible(visible, restart) |
                drawable.setVisible(visible, restart);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        drawable.setFilterBitmap(filter);
    }

    @Override
    public void setDither(boolean dither) {
        drawable.setDither(dither);
    }

    /**
     * From here on calls go through DrawableCompat; these Drawable methods were added in later API
     * levels than the plain forwards above.
     */
    @Override
    public boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(drawable);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(drawable, mirrored);
    }

    @Override
    public void setTint(int tintColor) {
        DrawableCompat.setTint(drawable, tintColor);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        DrawableCompat.setTintList(drawable, tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(drawable, tintMode);
    }

    @Override
    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(drawable, x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(drawable, left, top, right, bottom);
    }

    //----------------------------------------------------------------------
    // Callback
    //----------------------------------------------------------------------

    @Override
    public void invalidateDrawable(Drawable who) {
        // The argument is ignored: any invalidation from the inner drawable invalidates the
        // wrapper, and that goes on to the wrapper's own callback.
        this.invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // Scheduling goes through the wrapper's callback, so the runnable is tied to the wrapper
        // rather than the inner drawable.
        this.scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        this.unscheduleSelf(what);
    }
}
