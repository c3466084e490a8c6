/*
 * Declares callbacks to report progress, selection and a colored status given as text or a
 * resource id.
 */
package jp.co.zalsavel.viewer.view;

public interface ViewerCallback {
    public void setProgress(int progress);
    public void setStatusResource(int descriptionResId, int color);
    public void setSelected(boolean selected);
    public void setStatus(String text, int color);
}
