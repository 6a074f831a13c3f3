/*
 * Keeps one shared manager for downloading video files, backed by the current user's stored
 * records. On creation it loads those records and sets each one's progress from its local file
 * length. Five seconds later, if WifiUtils.isConnectToCar is true, it starts a background task for
 * every record marked as downloading. Each task appends to the local file and reports size,
 * progress, completion or a file gone from the server back to the main thread. The main thread
 * then saves the record and passes the change to registered listeners. Pause, resume, add and
 * delete calls share the record list and the task map, which is keyed by the MD5 of the file name.
 */
package com.prilalio.cartools.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.adapter.DownloadProgressListener;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.bean.VideoInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.CryptoUtils;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.WifiUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the listener interface itself so that each callback can be passed on to every
 * registered listener, skipping null entries.
 */
public class FileDownloadUtils implements DownloadProgressListener {
    private final static String TAG = FileDownloadUtils.class.getSimpleName();
    /**
     * Filled by setListener and emptied by releseListener; a listener added twice is called twice,
     * and remove drops only one copy.
     */
    private List<DownloadProgressListener> mListeners;

    /**
     * Progress is pushed after every 40720 (10180 * 4) bytes written, or on each read once the
     * written bytes come within that amount of the known size.
     */
    private final static int PREFRESS_REFRESH_RATE = 10180 * 4;
    /**
     * Codes sent as the first publishProgress value, telling onProgressUpdate what kind of update
     * the second value carries.
     */
    private final static int PREGRESS_TOTOLA = 1;
    private final static int PREGRESS_DOWLOAD = 2;
    private final static int PREGRESS_FINISH = 3;
    private final static int PREGRESS_PAUSE = 4;
    private final static int PREGRESS_FILE_DELETE = 101;

    /**
     * Stepped on each progress update, cycling 0, 1, ... 31 and back to 0.
     */
    private int mDowloadProgress = 0;

    /**
     * Set by getInstance and reset to null by clear, so the next getInstance builds a new manager
     * that reloads the records.
     */
    private static FileDownloadUtils instance = null;
    // Record saves run one at a time in the order asked, so an older save can't overwrite a newer status.
    private static final Executor SAVES = Executors.newSingleThreadExecutor();
    private Context mContext;
    /**
     * Running download tasks keyed by the MD5 of the file name; a later put for the same name
     * replaces the entry without cancelling the older task.
     */
    private Map<String, AsyncTask<VideoFileInfo, Integer, Void>> mMapTask;
    /**
     * In-memory records, newest first after the load and after addTask; status and size changes
     * are made here first and saved afterwards.
     */
    private List<VideoFileInfo> mVideoFileInfos;

    /**
     * The first call's context is kept for the life of the instance; later calls ignore their
     * argument.
     */
    public static FileDownloadUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (FileDownloadUtils.class) {
                if (instance == null) {
                    instance = new FileDownloadUtils(context);
                }
            }
        }
        return instance;
    }

    /**
     * Registers with EventBus so that onEvent receives Wi-Fi events, then starts the asynchronous
     * load; the record list stays empty until the load posts its result.
     */
    private FileDownloadUtils(Context context) {
        mContext = context;
        mMapTask = new HashMap<String, AsyncTask<VideoFileInfo, Integer, Void>>();
        mVideoFileInfos = new ArrayList<VideoFileInfo>();
        mListeners = new ArrayList<>();
        EventBus.getDefault().register(this);
        loadData();
    }

    public void setListener(DownloadProgressListener listener) {
        mListeners.add(listener);
    }


    public void releseListener(DownloadProgressListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Runs the query off the main thread and swaps the result in on it.
     */
    private void loadData() {
        new AsyncTask<Void, Void, List<VideoFileInfo>>() {
            @Override
            protected List<VideoFileInfo> doInBackground(Void... params) {
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                List<VideoFileInfo> lists = null;
                try {
                    // Only rows whose uid equals the current user's id, highest id first.
                    lists = dao.queryBuilder().orderBy("id", false).where()
                            .eq("uid", GlobalUserInfo.getUserInfo().getUserid()).query();

                    if (lists != null) {
                        for (int i = 0; i < lists.size(); i++) {
                            VideoFileInfo info = lists.get(i);
                            // Replaces the stored progress with the bytes already on disk, so a
                            // 5000-byte file resumes at 5000 whatever value was saved; a missing
                            // file keeps the stored value.
                            File file = new File(info.getLocalpath());
                            if (file.exists()) {
                                info.setCurrentsize((int) file.length());
                            }

                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return lists;
            }

            @Override
            protected void onPostExecute(List<VideoFileInfo> videoFileInfos) {
                // Replaces rather than appends, so a second load does not duplicate records.
                mVideoFileInfos.clear();
                mVideoFileInfos.addAll(videoFileInfos);
                // The Handler is created in onPostExecute on the main thread, so startTask runs
                // there after five seconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTask();
                    }
                }, 5000);
            }
        }.execute();
    }

    /**
     * Does nothing unless WifiUtils.isConnectToCar is true; records in any status other than
     * downloading are left alone.
     */
    public void startTask() {
        if (WifiUtils.isConnectToCar(mContext)) {
            GlobalLog.V(TAG, "startTask");
            // Cancels and forgets all running tasks first, so a repeat call does not leave earlier
            // tasks writing the same files.
            stopTask();
            for (int i = 0; i < mVideoFileInfos.size(); i++) {
                VideoFileInfo info = mVideoFileInfos.get(i);
                if (info.getStatus() == VideoFileInfo.DOWLOAD_STATUS_DOWNLOAD) {
                    AsyncTask<VideoFileInfo, Integer, Void> task = getDownloadAsyncTask();
                    mMapTask.put(CryptoUtils.MD5Encode(info.getFilename()), task);
                    // Runs on the shared thread pool, so several files download at once instead of
                    // queuing on AsyncTask's serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,info);
                    GlobalLog.V(TAG, "download:" + info.getFilename());
                }
            }
        }
    }

    /**
     * Builds a fresh single-use task; each task holds its own connection and record, and
     * onProgressUpdate reads that record on the main thread.
     */
    private AsyncTask<VideoFileInfo, Integer, Void> getDownloadAsyncTask() {
        AsyncTask<VideoFileInfo, Integer, Void> task = new AsyncTask<VideoFileInfo, Integer, Void>() {

            HttpURLConnection conn = null;
            VideoFileInfo info = null;

            @Override
            protected Void doInBackground(VideoFileInfo... params) {
                info = params[0];
                try {
                    // The record's server path is appended to the fixed host prefix.
                    URL url = new URL(NetworkUrls.CAR_HTTP_HOST_FILE + info.getOrgpath());
                    conn = (HttpURLConnection) url.openConnection();

                    // Mode rw creates the file if it is absent; the current size is taken from its
                    // length, and writing continues at its end.
                    RandomAccessFile oSavedFile = new RandomAccessFile(info.getLocalpath(),
                            "rw");
                    info.setCurrentsize((int) oSavedFile.length());
                    oSavedFile.seek(info.getCurrentsize());

                    // With no known size, the length is read from the response, which opens the
                    // connection, so no range header can follow; the size reaches the record only
                    // when onProgressUpdate runs.
                    if (info.getSize() == 0) {//检查服务器文件大小
                        int fileLength = conn.getContentLength();
                        if (fileLength >= 0) {
                            publishProgress(PREGRESS_TOTOLA, fileLength);
                        }
                    } else {
                        // With a known size, asks for the bytes from the current size onward; with
                        // 40720 bytes on disk this sends bytes=40720-.
                        conn.setRequestProperty("range", "bytes=" + info.getCurrentsize() + "-");
                    }

                    // An HTTP 500 is treated as the file having been removed from the server, and
                    // nothing is written.
                    if (conn.getResponseCode() == 500) {//判断如果文件已经被删除
                        conn.disconnect();
                        publishProgress(PREGRESS_FILE_DELETE,null);
                        return null;
                    }
                    // A full body (200 instead of 206) means no range was sent or it was ignored,
                    // so any partial bytes are discarded and the file is rewritten from the start.
                    if (info.getCurrentsize() > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        oSavedFile.setLength(0);
                        oSavedFile.seek(0);
                        info.setCurrentsize(0);
                    }

                    InputStream input = conn.getInputStream();
                    byte[] b = new byte[1024];
                    int nRead;
                    int sumread = 0;
                    // Reads up to 1024 bytes at a time; bytes are counted in sumread and added to
                    // the record's current size only when progress is published.
                    while ((nRead = input.read(b, 0, 1024)) > 0) {
                        // Pause, delete and stopTask cancel the task, and the cancel is seen here
                        // between reads; the partial file stays on disk for a later resume.
                        if (isCancelled()) {
                            conn.disconnect();
                            if (input != null) {
                                input.close();
                            }
                            if (oSavedFile != null) {
                                oSavedFile.close();
                            }
                            return null;
                        }

                        oSavedFile.write(b, 0, nRead);
                        sumread += nRead;
                        // With size 1000000 and 950000 recorded, 950000 + sumread + 40720 already
                        // reaches the size, so every chunk near the end is published; while the
                        // size is still 0 every chunk is published too.
                        if (sumread >= PREFRESS_REFRESH_RATE || (info.getCurrentsize() + sumread + PREFRESS_REFRESH_RATE) >= info.getSize()) {
                            info.setCurrentsize(info.getCurrentsize() + sumread);
                            sumread = 0;
                            publishProgress(PREGRESS_DOWLOAD, info.getCurrentsize());
                        }
                    }
                    conn.disconnect();
                    if (input != null) {
                        input.close();
                    }
                    if (oSavedFile != null) {
                        oSavedFile.close();
                    }

                    // Sent only when the stream ends without a cancel or an exception; an
                    // IOException is only printed and leaves the status at downloading, so the
                    // next startTask starts that file again.
                    publishProgress(PREGRESS_FINISH, 0);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (values[0] == PREGRESS_TOTOLA) {
                    // Saves the size read from the response and tells the listeners.
                    info.setSize(values[1]);
                    updateVideoFileInfo(info);
                    setFileSize(info.getFilename(), info.getSize());
                } else if (values[0] == PREGRESS_DOWLOAD) {
                    // Takes the size from the record, which the worker thread keeps advancing,
                    // rather than from the published value.
                    onDownloadProgress(info.getFilename(), info.getCurrentsize());
                    if (mDowloadProgress > 30) {
                        mDowloadProgress = 0;
                    } else {
                        mDowloadProgress++;
                    }

                } else if (values[0] == PREGRESS_FINISH) {
                    String filemd5 = CryptoUtils.MD5Encode(info.getFilename());
                    // Removes this file's own task from the map; other downloads keep running.
                    AsyncTask<VideoFileInfo, Integer, Void> task2 = mMapTask.get(filemd5);
                    if (task2 != null) {
                        task2.cancel(true);
                        mMapTask.remove(filemd5);
                    }
                    // The completion time is stored with the finished status and saved before
                    // listeners and EventBus subscribers are told.
                    info.setTimestamp(System.currentTimeMillis());
                    info.setStatus(VideoFileInfo.DOWLOAD_STATUS_FINISHED);

                    updateVideoFileInfo(info);
                    setDownloadStatus(info.getFilename(), info.getStatus());

                    EventBus.getDefault().post(new MessageEvent("event_message_download_file_success", info));

                } else if (values[0] == PREGRESS_FILE_DELETE) {//文件已经删除
                    // Same clean-up as completion, but ends in the deleted status and posts no
                    // event.
                    String filemd5 = CryptoUtils.MD5Encode(info.getFilename());
                    AsyncTask<VideoFileInfo, Integer, Void> task2 = mMapTask.get(filemd5);
                    if (task2 != null) {
                        task2.cancel(true);
                        mMapTask.remove(filemd5);
                    }
                    info.setTimestamp(System.currentTimeMillis());
                    info.setStatus(VideoFileInfo.DOWLOAD_STATUS_FILE_DELETED);

                    updateVideoFileInfo(info);
                    setDownloadStatus(info.getFilename(), info.getStatus());
                }
            }
        };
        return task;
    }

    @Override
    public void setFileSize(String filename, int size) {
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i)!=null) {
                mListeners.get(i).setFileSize(filename,size);
            }
        }
    }

    @Override
    public void onDownloadProgress(String filename, int progress) {
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i)!=null) {
                mListeners.get(i).onDownloadProgress(filename,progress);
            }
        }
    }

    @Override
    public void setDownloadStatus(String filename, int status) {
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i)!=null) {
                mListeners.get(i).setDownloadStatus(filename, status);
            }
        }
    }

    @Override
    public void onDeleteDownload(List<String> fileName) {
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i)!=null) {
                mListeners.get(i).onDeleteDownload(fileName);
            }
        }
    }

    /**
     * Removes the records, local files and thumbnails for the given names; names without a record
     * still reach the listeners.
     */
    public void deleteDownload(final List<String> fileName){
        new AsyncTask<List<String>, Void, List<String>>() {
            // Filled on the main thread, where the record list and task map are used.
            List<VideoFileInfo> lists = new ArrayList<VideoFileInfo>();

            @Override
            protected void onPreExecute() {
                for (int i = 0; i < fileName.size(); i++) {
                    String name = fileName.get(i);
                    VideoFileInfo info = getCurrentVideoFileInfo(name);
                    if (info != null) {
                        lists.add(info);
                    }

                    String filemd5 = CryptoUtils.MD5Encode(name);
                    AsyncTask<VideoFileInfo, Integer, Void> task2 = mMapTask.get(filemd5);
                    if (task2 != null) {
                        task2.cancel(true);
                        mMapTask.remove(filemd5);
                    }
                }
            }

            @Override
            protected List<String> doInBackground(List<String>... params) {
                List<String> filename = params[0];
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                for (int i = 0; i < lists.size(); i++) {
                    try {
                        // Each row is deleted before its files; if the row delete throws, that
                        // record's files are kept.
                        dao.delete(lists.get(i));
                        File file = new File(lists.get(i).getLocalpath());
                        if (file.exists()) {
                            file.delete();
                        }
                        if (!TextUtils.isEmpty(lists.get(i).getLocalthumbnail())) {
                            File filelocalthumbnail = new File(lists.get(i).getLocalthumbnail());
                            if (filelocalthumbnail.exists()) {
                                filelocalthumbnail.delete();
                            }
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                return filename;
            }

            @Override
            protected void onPostExecute(List<String> filename) {
                // The in-memory list changes only after the background deletes, and the listeners
                // then receive the original names.
                mVideoFileInfos.removeAll(lists);
                onDeleteDownload(filename);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,fileName);
    }

    /**
     * Saves asynchronously, in order, and callers do not wait, so the in-memory record is ahead of
     * the database until the write completes.
     */
    private void updateVideoFileInfo(final VideoFileInfo info) {
        // The record object itself is passed, so each save writes whatever fields it holds when
        // the single save thread reaches it.
        new AsyncTask<VideoFileInfo, Void, Void>() {
            @Override
            protected Void doInBackground(VideoFileInfo... params) {
                VideoFileInfo info = params[0];
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                try {
                    dao.update(info);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(SAVES, info);
    }

    /**
     * Toggles one record: downloading becomes paused and its task is cancelled; paused becomes
     * downloading with a new task that resumes from the file's length. Other statuses and unknown
     * names do nothing.
     */
    public void onDownLoad(String fileName) {
        VideoFileInfo info = getCurrentVideoFileInfo(fileName);
        if (info != null) {
            if (info.getStatus() == VideoFileInfo.DOWLOAD_STATUS_DOWNLOAD) {//点击暂停
                String filemd5 = CryptoUtils.MD5Encode(fileName);
                // The paused status is saved and shown to listeners before the task is cancelled.
                info.setStatus(VideoFileInfo.DOWLOAD_STATUS_PAUSE);
                updateVideoFileInfo(info);
                setDownloadStatus(info.getFilename(), info.getStatus());
                AsyncTask<VideoFileInfo, Integer, Void> task = mMapTask.get(filemd5);
                if (task != null) {
                    task.cancel(true);
                    mMapTask.remove(filemd5);
                }
            } else if (info.getStatus() == VideoFileInfo.DOWLOAD_STATUS_PAUSE) {//点击下载
                if (info != null) {
                    info.setStatus(VideoFileInfo.DOWLOAD_STATUS_DOWNLOAD);
                    String filemd5 = CryptoUtils.MD5Encode(fileName);
                    updateVideoFileInfo(info);
                    setDownloadStatus(info.getFilename(), info.getStatus());
                    // Unlike startTask, resuming does not check the Wi-Fi connection.
                    AsyncTask<VideoFileInfo, Integer, Void> task = getDownloadAsyncTask();
                    mMapTask.put(CryptoUtils.MD5Encode(info.getFilename()), task);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,info);
                }
            } else if (info.getStatus() == VideoFileInfo.DOWLOAD_STATUS_FINISHED) {//下载成功

            } else if (info.getStatus() == VideoFileInfo.DOWLOAD_STATUS_UNDOWNLOAD) {//点击下载 等待开始

            } else if (info.getStatus() == VideoFileInfo.DOWLOAD_STATUS_FILE_DELETED) {//文件已经被删除
            }
        }
    }

    /**
     * 添加下载任务
     */
    public void addTask(VideoFileInfo info) {
        mVideoFileInfos.add(0, info);
        AsyncTask<VideoFileInfo, Integer, Void> task = getDownloadAsyncTask();
        mMapTask.put(CryptoUtils.MD5Encode(info.getFilename()), task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,info);
        setDownloadStatus(info.getFilename(), 1);
        EventBus.getDefault().post(new MessageEvent(
                "event_message_new_download_file", info));
    }

    /**
     * Deletes one record from the database and the list and cancels its task, leaving the local
     * file in place; listeners are sent the downloading status that is set just before.
     */
    public void delete(String fileName) {
        VideoFileInfo info = getCurrentVideoFileInfo(fileName);
        if (info != null) {
            info.setStatus(VideoFileInfo.DOWLOAD_STATUS_DOWNLOAD);
            final String filemd5 = CryptoUtils.MD5Encode(fileName);
            new AsyncTask<VideoFileInfo, Void, Void>() {
                @Override
                protected Void doInBackground(VideoFileInfo... params) {
                    VideoFileInfo info = params[0];
                    Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                    try {
                        dao.delete(info);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,info);
            setDownloadStatus(info.getFilename(), info.getStatus());
            mVideoFileInfos.remove(info);
            AsyncTask<VideoFileInfo, Integer, Void> task2 = mMapTask.get(filemd5);
            if (task2 != null) {
                task2.cancel(true);
                mMapTask.remove(filemd5);
            }
        }
    }

    /**
     * Linear scan that returns the first record with an equal name, or null.
     */
    private VideoFileInfo getCurrentVideoFileInfo(String fileName) {
        VideoFileInfo info = null;
        for (int i = 0; i < mVideoFileInfos.size(); i++) {
            if (mVideoFileInfos.get(i).getFilename().equals(fileName)) {
                info = mVideoFileInfos.get(i);
                break;
            }
        }
        return info;
    }

    /**
     * Cancels with interruption, and each task exits at its next check between reads; records keep
     * their status, so a later startTask resumes them.
     */
    public void stopTask() {
        Iterator<Map.Entry<String, AsyncTask<VideoFileInfo, Integer, Void>>> iter = mMapTask
                .entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, AsyncTask<VideoFileInfo, Integer, Void>> entry = (Map.Entry<String, AsyncTask<VideoFileInfo, Integer, Void>>) iter.next();
            AsyncTask<VideoFileInfo, Integer, Void> task = (AsyncTask<VideoFileInfo, Integer, Void>) entry.getValue();
            task.cancel(true);
        }
        mMapTask.clear();
    }

    /**
     * Afterwards this object gets no EventBus events, and getInstance builds a new manager.
     */
    public void clear() {
        stopTask();
        mVideoFileInfos.clear();
        instance = null;
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        if (event.message.equals("event_message_delete_download_file")) {
        } else if (event.message.equals("event_message_connect_wifi_success")) {
            startTask();
        }
    }

    /**
     * Copies status, local path and sizes from each record with the same name into the given item;
     * the loop does not stop at a match, so the last match wins.
     */
    public void setVideoFileStatus(VideoInfo info) {
        for (int i = 0; i < mVideoFileInfos.size(); i++) {
            if (info.getFilename().equals(mVideoFileInfos.get(i).getFilename())) {
                VideoFileInfo temp = mVideoFileInfos.get(i);
                info.setStatus(temp.getStatus());
                info.setLocalpath(temp.getLocalpath());
                info.setSize(temp.getSize());
                info.setCurrentsize(temp.getCurrentsize());
            }

        }
    }

    /**
     * Same copy for another record object, without the local path.
     */
    public void setVideoFileStatus(VideoFileInfo info) {
        for (int i = 0; i < mVideoFileInfos.size(); i++) {
            if (info.getFilename().equals(mVideoFileInfos.get(i).getFilename())) {
                VideoFileInfo temp = mVideoFileInfos.get(i);
                info.setStatus(temp.getStatus());
                info.setSize(temp.getSize());
                info.setCurrentsize(temp.getCurrentsize());
            }

        }
    }

    /**
     * Same copy into an event item, so it shows the download state.
     */
    public void setEventFileStatus(EventInfo info) {
        for (int i = 0; i < mVideoFileInfos.size(); i++) {
            if (info.getFilename().equals(mVideoFileInfos.get(i).getFilename())) {
                VideoFileInfo temp = mVideoFileInfos.get(i);
                info.setStatus(temp.getStatus());
                info.setSize(temp.getSize());
                info.setCurrentsize(temp.getCurrentsize());
            }

        }
    }

}
