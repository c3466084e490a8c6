package jp.co.zalsavel.viewer.view;

public interface ViewerCallback {
    public void setProgress(int progress);
    /**
     * The maximum comes before the minimum.
     */
    public void setProgressRange(int max, int min);
    public void setSelected(boolean selected);
    public void setStatus(String message, int textSize);
}
