package jp.co.zalsavel.viewer.service;

import android.app.Service;
import android.os.IBinder;

/**
 * Base for services driven through cancelTask that report to a TaskListener; the listener stays null
 * until set.
 */
abstract public class BaseDownloadService extends Service {

    public interface TaskListener{
        void cancel();
        void onFinish(String errorMessage);
        void onProgress(Integer... params);
    }

    protected TaskListener listener = null;
    protected IBinder binder;

    public void setListener(TaskListener listener){
        this.listener = listener;
    }

    abstract public void cancelTask();
}
