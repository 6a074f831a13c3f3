/*
 * Display states a playback controller must render: loading, playing, paused, completed, error,
 * buffering.
 */
package tv.danmaku.ijk.media.example.widget.media;

/**
 * MediaController显示状态接口
 *
 */

public interface MediaControllerViewStatus {

    void onLoadingStatus();

    void onPlayingStatus();

    void onPauseStatus();

    void onPlayCompleteStatus();

    void onErrorStatus();

    void onBufferingStart();

}
