/*
 * Downloads photos for the current user and keeps their records in sync across an ORMLite table,
 * an in-memory list and files on disk. On construction, the user's records are loaded in the
 * background into mDatalist. Each record still in the downloading state then gets its own
 * AsyncTask, tracked in mMapTask by the MD5 of its source path. Each task resumes from the local
 * file's length with an HTTP range request, saves the final status and size to the database, and
 * reports back on the main thread, where it leaves the map and tells listeners. download,
 * deleteDownload and deleteLocal add or remove records, rows, files and tasks, and an EventBus
 * message restarts pending downloads.
 */
package com.prilalio.cartools.download;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.CryptoUtils;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A singleton: getInstance builds it once, and after clear the next getInstance builds a fresh
 * instance that reloads its data and registers with EventBus again.
 */
public class PhotoDownloadUtils {
    private Context mContext;
    /**
     * Running tasks keyed by the MD5 of the source path; an entry leaves on finish, on the
     * file-deleted outcome, on deleteDownload, or when stopTask empties the map.
     */
    private Map<String, AsyncTask<PhotoInfo, Integer, Void>> mMapTask;

    /**
     * Called from onProgressUpdate and onPostExecute, so every notification arrives on the main
     * thread.
     */
    private List<PhotoDownloadListener> mListeners = new ArrayList<>();
    /**
     * These are not percentages but markers sent as the first publishProgress value: 100 for a
     * completed download, 101 when the server answered 500.
     */
    private static final Integer PREGRESS_FINISH=100;
    private static final Integer PREGRESS_FILE_DELETE=101;

    /**
     * loadData is asynchronous, so mDatalist stays empty until its onPostExecute runs; the
     * EventBus registration is what lets onEvent receive Wi-Fi messages.
     */
    private PhotoDownloadUtils(Context context) {
        mContext = context;
        mMapTask = new HashMap<>();
        loadData();
        EventBus.getDefault().register(this);
    }
    /**
     * The in-memory copy of the records: filled by loadData and download, pruned by deleteDownload
     * and deleteLocal, and read by compareDownloadStatus.
     */
    private List<PhotoInfo> mDatalist = new ArrayList<>();

    private void loadData() {
        new AsyncTask<Void, Void, List<PhotoInfo>>() {
            @Override
            protected List<PhotoInfo> doInBackground(Void... params) {
                Dao<PhotoInfo, Integer> dao = PhotoInfo.getDao();
                List<PhotoInfo> infos = new ArrayList<>();
                try {
                    // Newest rows first (id descending), limited to the logged-in user's uid.
                    infos = dao.queryBuilder()
                            .orderBy("id", false)
                            .where()
                            .eq("uid", GlobalUserInfo.getUserInfo().getUserid())
                            .query();

                    if (infos != null) {
                        for (int i=0;i<infos.size();i++) {
                            PhotoInfo info = infos.get(i);
                            // The size on disk overrides the stored currentsize, so partly
                            // downloaded files show their real progress; a missing file keeps the
                            // stored value.
                            File file = new File(info.getLocalpath());
                            if (file.exists()) {
                                info.setCurrentsize((int) file.length());
                            }
                        }
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return infos;
            }

            @Override
            protected void onPostExecute(List<PhotoInfo> photoInfos) {
                mDatalist.addAll(photoInfos);
                // Starting here rather than in the constructor means resumption waits until the
                // records are known.
                startTask();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startTask() {
        // Nothing starts unless WifiUtils.isConnectToCar is true; the Wi-Fi success event calls
        // this method again later.
        if (WifiUtils.isConnectToCar(mContext)) {
            // Cancelling and clearing first makes sure each downloading record gets exactly one
            // fresh task, and it leaves the map empty, so the skip check in startTask(List) does
            // not fire on this path.
            stopTask();
            startTask(mDatalist);
        }
    }

    private void startTask(List<PhotoInfo> infos) {
        for (int i=0;i<infos.size();i++) {
            PhotoInfo info = infos.get(i);
            if (info.getStatus()==PhotoInfo.DOWNLOAD_DOWNLOADING) {
                // Tasks are keyed by the MD5 of the source path. A path whose earlier task has
                // not finished yet is skipped, so the same file is never written twice at once.
                String key = CryptoUtils.MD5Encode(info.getSrcPath());
                AsyncTask<PhotoInfo, Integer, Void> running = mMapTask.get(key);
                if (running != null && running.getStatus() != AsyncTask.Status.FINISHED) {
                    continue;
                }
                // A new AsyncTask is made each time because an AsyncTask instance can be executed
                // only once.
                AsyncTask<PhotoInfo, Integer, Void> task =  getDownloadAsyncTask();
                mMapTask.put(key, task);
                // The thread pool executor lets several files download in parallel instead of one
                // after another on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,info);
            }
        }
    }

    private void stopTask() {
        Iterator<Map.Entry<String,AsyncTask<PhotoInfo,Integer,Void>>> it = mMapTask.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,AsyncTask<PhotoInfo,Integer,Void>> entry = it.next();
            // cancel(true) sets isCancelled, which the read loop checks between chunks; the
            // partial file stays on disk so a later task can resume it.
            entry.getValue().cancel(true);
        }
        mMapTask.clear();
    }

    public void clear() {
        stopTask();
        mDatalist.clear();
        instance = null;
        EventBus.getDefault().unregister(this);
    }

    private static PhotoDownloadUtils instance;

    /**
     * Double-checked creation; only the first caller's context is kept, and later contexts are
     * ignored.
     */
    public static PhotoDownloadUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (PhotoDownloadUtils.class) {
                if (instance == null) {
                    instance = new PhotoDownloadUtils(context);
                }
            }
        }
        return instance;
    }

    private AsyncTask<PhotoInfo,Integer,Void> getDownloadAsyncTask() {
        AsyncTask<PhotoInfo,Integer,Void> task =  new AsyncTask<PhotoInfo, Integer, Void>() {
            // Per-task state, set in doInBackground and read later by updatePhotoInfoInDB and
            // onProgressUpdate.
            RandomAccessFile oSavedFile;
            HttpURLConnection conn = null;
            PhotoInfo info = null;

            @Override
            protected Void doInBackground(PhotoInfo... params) {
                info = params[0];
                try {
                    // A path containing "http" is used as a full URL; any other path is appended
                    // to NetworkUrls.CAR_HTTP_HOST_FILE.
                    if (info.getSrcPath().contains("http")) {
                        conn = (HttpURLConnection) new URL(info.getSrcPath()).openConnection();
                    } else {
                        conn = (HttpURLConnection) new URL(NetworkUrls.CAR_HTTP_HOST_FILE + info.getSrcPath()).openConnection();
                    }

                    // "rw" creates the file if it is missing, and its length is the resume point;
                    // for example, 40960 bytes on disk gives a seek to 40960 and the header
                    // "bytes=40960-".
                    oSavedFile = new RandomAccessFile(info.getLocalpath(), "rw");
                    info.setCurrentsize((int) oSavedFile.length());
                    oSavedFile.seek(info.getCurrentsize());
                    // This has to be set before getResponseCode opens the connection.
                    conn.setRequestProperty("range", "bytes=" + info.getCurrentsize() + "-");

                    // A 500 is taken to mean the file no longer exists on the server; the status
                    // is saved and the map entry is dropped through the 101 marker.
                    if (conn.getResponseCode() == 500) {
                        conn.disconnect();
                        info.setStatus(PhotoInfo.DOWNLOAD_FILE_DELETED);
                        updatePhotoInfoInDB();
                        publishProgress(PREGRESS_FILE_DELETE, 0);
                        return null;
                    }
                    // A full body (200 instead of 206) means the range was ignored, so the file
                    // is rewritten from the start.
                    if (info.getCurrentsize() > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        oSavedFile.setLength(0);
                        oSavedFile.seek(0);
                        info.setCurrentsize(0);
                    }
                    InputStream input = conn.getInputStream();
                    byte[] b = new byte[1024];
                    int nRead;
                    // Each chunk of up to 1024 bytes is appended at the file pointer, and
                    // currentsize grows with it so it keeps matching the file length.
                    while ((nRead = input.read(b, 0, 1024)) > 0) {
                        // A cancelled task returns without touching the status, so the record
                        // stays downloading and can resume from the bytes already written.
                        if (isCancelled()) {
                            conn.disconnect();
                            if (input!=null) {
                                input.close();
                            }
                            if (oSavedFile != null) {
                                oSavedFile.close();
                            }
                            return null;
                        }
                        oSavedFile.write(b, 0, nRead);
                        info.setCurrentsize(info.getCurrentsize()+nRead);
                    }
                    conn.disconnect();
                    if (input!=null) {
                        input.close();
                    }
                    if (oSavedFile != null) {
                        oSavedFile.close();
                    }
                    // The status is written to the database before the 100 marker is published, so
                    // listeners are told only after the change is saved.
                    info.setStatus(PhotoInfo.DOWNLOAD_FINISH);
                    updatePhotoInfoInDB();
                    publishProgress(PREGRESS_FINISH, 0);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (oSavedFile!=null) {
                        try {
                            oSavedFile.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                return null;
            }

            // Updates only status and fileSize on the row matching the current uid and srcPath;
            // fileSize comes from the file length when the file exists, otherwise from the value
            // already on info.
            private void updatePhotoInfoInDB() {
                Dao<PhotoInfo, Integer> dao = PhotoInfo.getDao();
                try {
                    UpdateBuilder<PhotoInfo, Integer> updatebuilder = dao.updateBuilder();
                    File file = new File(info.getLocalpath());
                    if (file.exists()) {
                        info.setFileSize(file.length());
                    }
                    updatebuilder.where().eq("uid", GlobalUserInfo.getUserInfo().getUserid()).and().eq("srcPath",info.getSrcPath());
                    updatebuilder.updateColumnValue("status",info.getStatus());
                    updatebuilder.updateColumnValue("fileSize",info.getFileSize());
                    updatebuilder.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

                // This runs on the main thread; removing the entry lets a later startTask or
                // download begin a new task for the same path.
                if (values[0]==PREGRESS_FINISH) {
                    String key = CryptoUtils.MD5Encode(info.getSrcPath());
                    AsyncTask<PhotoInfo, Integer, Void> task = mMapTask.get(key);
                    if (task!=null) {
                        mMapTask.remove(key);
                    }
                    for (int i=0;i<mListeners.size();i++) {
                        mListeners.get(i).downloadSuccess(info);
                    }
                }else if (values[0]==PREGRESS_FILE_DELETE) {
                    String key = CryptoUtils.MD5Encode(info.getSrcPath());
                    AsyncTask<PhotoInfo, Integer, Void> task = mMapTask.get(key);
                    if (task!=null) {
                        mMapTask.remove(key);
                    }
                }
            }
        };
        return task;
    }


    /**
     * Uses EventBus's default posting thread mode, so startTask runs on whatever thread posted the
     * event; only this exact message string triggers it.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        if (event.message.equals("event_message_connect_wifi_success")) {
            startTask();
        }
    }

    /**
     * Copies the cached status onto each item whose srcPath matches, taking the first match; items
     * with no match keep their own status.
     */
    public void compareDownloadStatus(List<PhotoInfo> infos) {
        for (int i=0;i<infos.size();i++) {
            PhotoInfo info = infos.get(i);
            for (int j=0;j<mDatalist.size();j++) {
                PhotoInfo temp = mDatalist.get(j);
                if (temp.getSrcPath().equals(info.getSrcPath())) {
                    info.setStatus(temp.getStatus());
                    break;
                }
            }
        }
    }



    /**
     * createIfNotExists skips items whose id already exists in the table, so re-queuing a known
     * record adds no new row.
     */
    public void download(List<PhotoInfo> infos) {
        new AsyncTask<List<PhotoInfo>,Void,List<PhotoInfo>>() {
            @Override
            protected List<PhotoInfo> doInBackground(List<PhotoInfo>... params) {
                List<PhotoInfo> infos = params[0];
                Dao<PhotoInfo,Integer> dao = PhotoInfo.getDao();
                for (int i=0;i<infos.size();i++) {
                    PhotoInfo info = infos.get(i);
                    try {
                        dao.createIfNotExists(info);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                return infos;
            }

            @Override
            protected void onPostExecute(List<PhotoInfo> photoInfos) {
                // This calls startTask(List) directly, which has no Wi-Fi check, so these
                // downloads begin even when isConnectToCar is false.
                startTask(photoInfos);
                mDatalist.addAll(photoInfos);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, infos);
    }

    /**
     * Tasks are cancelled and unmapped on the calling thread before the background deletion
     * starts; a cached entry is dropped only if its status is not DOWNLOAD_FINISH.
     */
    public void deleteDownload(List<PhotoInfo> infos) {
        for (int i=0;i<infos.size();i++) {
            PhotoInfo info = infos.get(i);
            String key = CryptoUtils.MD5Encode(info.getSrcPath());
            AsyncTask<PhotoInfo,Integer,Void> task = mMapTask.get(key);
            if (task!=null) {
                task.cancel(true);
                mMapTask.remove(key);
            }
            for (int j=0;j<mDatalist.size();j++) {
                PhotoInfo temp = mDatalist.get(j);
                if (info.getSrcPath().equals(temp.getSrcPath())) {
                    if (temp.getStatus()!=PhotoInfo.DOWNLOAD_FINISH) {
                        // Breaking straight after the removal avoids iterating over the shifted
                        // indices; only the first match goes.
                        mDatalist.remove(temp);
                        break;
                    }
                }
            }
        }

        new AsyncTask<List<PhotoInfo>, Void, Void>() {
            @Override
            protected Void doInBackground(List<PhotoInfo>... params) {

                List<PhotoInfo> infos = params[0];
                Dao<PhotoInfo, Integer> dao = PhotoInfo.getDao();

                for (int i=0;i<infos.size();i++) {
                    PhotoInfo info = infos.get(i);
                    // The status checked here is the one on the item passed in, so finished items
                    // keep both their row and their file.
                    if (info.getStatus()==PhotoInfo.DOWNLOAD_DOWNLOADING) {
                        DeleteBuilder<PhotoInfo,Integer> deletebuilder = dao.deleteBuilder();
                        try {
                            deletebuilder.where().eq("uid", GlobalUserInfo.getUserInfo().getUserid()).and().eq("srcPath",info.getSrcPath());
                            deletebuilder.delete();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        File file = new File(info.getLocalpath());
                        file.delete();
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, infos);

    }

    /**
     * Removes the matching cached entry, the database row and the file for every
     * item, whatever its status. Listeners are told afterwards on the main thread.
     */
    public void deleteLocal(List<PhotoInfo> infos) {
        // Unlike deleteDownload, this removes the first cached match whatever its status, with no
        // task cancellation.
        for (int i=0;i<infos.size();i++) {
            PhotoInfo info = infos.get(i);
            for (int j=0;j<mDatalist.size();j++) {
                PhotoInfo temp = mDatalist.get(j);
                if (info.getSrcPath().equals(temp.getSrcPath())) {
                    mDatalist.remove(temp);
                    break;
                }
            }
        }

        new AsyncTask<List<PhotoInfo>,Void,List<PhotoInfo>>() {
            @Override
            protected List<PhotoInfo> doInBackground(List<PhotoInfo>... params) {
                List<PhotoInfo> infos = params[0];
                Dao<PhotoInfo,Integer> dao = PhotoInfo.getDao();
                for (int i=0;i<infos.size();i++) {
                    PhotoInfo info = infos.get(i);
                    // A new DeleteBuilder for each item keeps the where clauses from piling up
                    // across iterations.
                    DeleteBuilder<PhotoInfo,Integer> deletebuilder = dao.deleteBuilder();
                    try {
                        deletebuilder.where().eq("uid", GlobalUserInfo.getUserInfo().getUserid()).and().eq("srcPath",info.getSrcPath());
                        deletebuilder.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    File file = new File(info.getLocalpath());
                    // File.delete just returns false for a missing file, and the result is
                    // ignored, so an absent file is not an error.
                    file.delete();
                }

                return infos;
            }

            @Override
            protected void onPostExecute(List<PhotoInfo> photoInfos) {
                // Listeners receive the same list that was passed to deleteLocal.
                for (int i=0;i<mListeners.size();i++) {
                    mListeners.get(i).deleteLocal(photoInfos);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, infos);
    }

    public void registerListener(PhotoDownloadListener listener) {
        // There is no duplicate check, so a listener added twice is called twice.
        mListeners.add(listener);
    }

    public void unRegisterListener(PhotoDownloadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * downloadSuccess fires once for each completed task, and deleteLocal once for each
     * deleteLocal call, after its deletions have run.
     */
    public interface PhotoDownloadListener {
        public void downloadSuccess(PhotoInfo info);
        public void deleteLocal(List<PhotoInfo> infos);
    }

}
