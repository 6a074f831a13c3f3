package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * ijkplayer 的替身：不解码、不出画面。prepare 用 Debian 的 ffprobe 读出路径或 URL 上媒体的真实
 * 时长和画面大小（读不出则 onError）；播放时位置随时钟前进，到时长即 onCompletion。回调都在
 * 主线程。http URL 经 http.proxyHost/http.proxyPort 设定的代理读取。
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private long duration;
    private int width;
    private int height;
    /** 不在播放时的位置；播放时为 startedAt 那一刻的位置 */
    private long position;
    private long startedAt;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnBufferingUpdateListener onBufferingUpdate;

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            if (onCompletion != null) {
                onCompletion.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    /** 没有本地库要加载 */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * Empty in this stub, whereas ijkplayer's profiling hooks call into its native library.
     * native_profileEnd below is empty in the same way.
     */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) {
        // Only stores the path and never checks it, whereas ijkplayer's setDataSource can throw
        // for a bad source. Here an unreadable path shows up only when probe fails during prepare
        // or prepareAsync.
        this.path = path;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void prepare() throws IOException {
        probe();
        prepared = true;
        prepared();
    }

    @Override
    public void prepareAsync() {
        new Thread() {
            @Override
            public void run() {
                try {
                    probe();
                    prepared();
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!released && onError != null) {
                                onError.onError(IjkMediaPlayer.this, 1, 0);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /** ffprobe 输出 width=、height=（有画面时）和 duration= 各一行 */
    private void probe() throws IOException {
        ProcessBuilder pb = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:format=duration", "-of", "default=nw=1", String.valueOf(path));
        String proxy = System.getProperty("http.proxyHost");
        if (proxy != null) {
            pb.environment().put("http_proxy", "http://" + proxy + ":" + System.getProperty("http.proxyPort", "80"));
            pb.environment().put("no_proxy", "127.0.0.1,localhost");
        }
        Process p = pb.redirectErrorStream(true).start();
        long d = -1;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] kv = line.split("=", 2);
                if (kv.length < 2) {
                    continue;
                }
                try {
                    if (kv[0].equals("duration")) {
                        d = Math.round(Double.parseDouble(kv[1]) * 1000);
                    } else if (kv[0].equals("width")) {
                        width = Integer.parseInt(kv[1]);
                    } else if (kv[0].equals("height")) {
                        height = Integer.parseInt(kv[1]);
                    }
                } catch (NumberFormatException e) {
                    // N/A
                }
            }
            if (p.waitFor() != 0 || d < 0) {
                throw new IOException("ffprobe cannot read " + path);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        duration = d;
        position = 0;
    }

    private void prepared() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                prepared = true;
                if (onPrepared != null) {
                    onPrepared.onPrepared(IjkMediaPlayer.this);
                }
                // Sends one fixed 100 percent update right after preparing, whereas ijkplayer
                // reports buffering progress repeatedly while it loads.
                if (onBufferingUpdate != null) {
                    onBufferingUpdate.onBufferingUpdate(IjkMediaPlayer.this, 100);
                }
            }
        });
    }

    @Override
    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (position >= duration) {
            position = 0;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(complete, duration - position);
    }

    @Override
    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(complete);
        }
    }

    @Override
    public void stop() {
        pause();
        prepared = false;
    }

    @Override
    public void release() {
        stop();
        released = true;
    }

    @Override
    public void seekTo(long msec) {
        if (!prepared) {
            return;
        }
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(msec, duration));
        if (wasPlaying) {
            start();
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getDuration() {
        return prepared ? duration : 0;
    }

    @Override
    public long getCurrentPosition() {
        return playing ? Math.min(duration, position + SystemClock.uptimeMillis() - startedAt) : position;
    }

    @Override
    public int getVideoWidth() {
        return width;
    }

    @Override
    public int getVideoHeight() {
        return height;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    /** 替身不缓冲，没有 info 要报 */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }
}
