/*
 * Lets the user pick a segment of up to 20 seconds from a recorded video, preview it, and cut it
 * with ffmpeg into a new file that is passed to VideoCutShareActivity. On creation it sets up the
 * duration selector and player from the "info" extra, clears the thumbnail cache once a week, and
 * starts a background task that makes eight thumbnails. Slider callbacks seek the player and
 * refresh the time labels. Pressing cut starts the cut task at once, or, while thumbnails are
 * still being made, flags it so the thumbnail task starts it when it finishes. A timer polls the
 * output file size to show progress during the cut.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.cut.FFmpegcore;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.VideoCutDurationSelect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewForVideoCut;

public class VideoCutActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {

	private static final String TAG = VideoCutActivity.class.getSimpleName();

	private VideoCutDurationSelect mVideoCutDurationSelect;
	private IjkVideoViewForVideoCut mIjkVideoViewForVideoCut;
	private VideoFileInfo mVideoFileInfo;
	private FFmpegcore mFFmpegcore;
	private TextView mTvStartTime, mTvEndTime, mTvCutDuration;
	private long mEstimateCutFileSize;
	private AsyncTask<Void, String, Void> mGetThumbnailsTask;
	private boolean isCutAwait, isGettingThumbNail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_cut);
		initView();
	}

	private void initView() {
		mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
		mCustomActionBar.setHomeButtonEnabled(true);
		mCustomActionBar.setOnMenuClickListener(this);
		mCustomActionBar.setTitle(getResources().getString(R.string.video_cut));

		mVideoFileInfo = getIntent().getParcelableExtra("info");
		mVideoCutDurationSelect = (VideoCutDurationSelect) findViewById(R.id.videocut_duration_select);
		mVideoCutDurationSelect.setSelectSlideListener(mSelectSlideListener);
		// The difference in milliseconds becomes whole seconds by integer division, so 65,400 ms
		// gives 65.
		mVideoCutDurationSelect.setDuration((int) (mVideoFileInfo.getEndtime() - mVideoFileInfo.getStarttime()) / 1000);
		mIjkVideoViewForVideoCut = (IjkVideoViewForVideoCut) findViewById(R.id.ijkvideoview_for_videocut);
		mIjkVideoViewForVideoCut.setVideoInfo(mVideoFileInfo);
		mIjkVideoViewForVideoCut.setVideoPreViewListener(mVideoCutDurationSelect);
		mTvStartTime = (TextView) findViewById(R.id.tv_start_time);
		mTvEndTime = (TextView) findViewById(R.id.tv_end_time);
		mTvCutDuration = (TextView) findViewById(R.id.tv_cut_duration);
		findViewById(R.id.btn_cut_video).setOnClickListener(this);
		// The labels start out covering the whole video, from 0 to its full length in
		// milliseconds.
		setCutTime(0, mVideoFileInfo.getEndtime() - mVideoFileInfo.getStarttime());
		mFFmpegcore = new FFmpegcore();
		clearThumbFile();
		getThumbPic();
	}

	private void clearThumbFile() {
		// 一周清空
		if (System.currentTimeMillis() - PreferenceUtil.getLong("peference_last_clear_video_cut_thumbnail_file", 0) > 1000 * 60 * 60 * 24 * 7) {
			File file = VideoFileInfo.getCutVideoThumbnailCachFile(mContext);
			FileUtils.deleteDirectory(file.getAbsolutePath());
			PreferenceUtil.commitLong("peference_last_clear_video_cut_thumbnail_file", System.currentTimeMillis());
		}
	}

	/** 选择剪辑时间回调 */
	private VideoCutDurationSelect.SelectSlideListener mSelectSlideListener = new VideoCutDurationSelect.SelectSlideListener() {

		@Override
		public void onSelectDuration(int start, int end) {
			GlobalLog.V(TAG, "start:" + start + ";end:" + end);
			// end is the end position in seconds, so the second argument is the length.
			mIjkVideoViewForVideoCut.seekTo(start, end - start);
			// The slider reports seconds, but setCutTime expects milliseconds.
			setCutTime(start * 1000, end * 1000);
		}

		@Override
		public void onSlideFinish() {
			GlobalLog.V(TAG, "onSlideFinish");
			mIjkVideoViewForVideoCut.startPlay();
		}
	};

	/**
	 * Both arguments are in milliseconds. The duration label shows whole seconds, so 3,000 to
	 * 12,500 shows 9.
	 */
	private void setCutTime(long cutStartTime, long cutEndTime) {
		mTvStartTime.setText(formatTime(cutStartTime));
		mTvEndTime.setText(formatTime(cutEndTime));
		mTvCutDuration.setText(String.format(getResources().getString(R.string.videocut_activity_current_cut_duration), (cutEndTime - cutStartTime) / 1000));

	};

	/** 时间格式化为mm:ss形式 */
	private String formatTime(long milliseconds) {
		return TimeUtils.formatTime(milliseconds, "mm:ss");
	}

	@Override
	public void onMenuClick(int menuid) {
		switch (menuid) {
		case R.id.iv_customactionbar_back:
			// Stops playback and cancels the thumbnail task before closing, the same as the system
			// back key.
			cancelTaskOnBackPressed();
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cut_video:
			// Playback is stopped before the cut so the player no longer runs alongside ffmpeg.
			mIjkVideoViewForVideoCut.stopPlay();
			cutvideo();
			break;
		}
	}

	private void cutvideo() {
		final int cutStartTime = mVideoCutDurationSelect.getCutStartTime();
		final int cutDuration = mVideoCutDurationSelect.getCutDuration();
		if (cutDuration > 20) {
			// 剪辑时长大于20秒
			ToastUtils.showMsg(mContext, getResources().getString(R.string.video_cut_rule_notify));
		} else {
			// The expected output size is 145 KiB per second, so 10 seconds gives 1,484,800 bytes.
			// The progress timer divides by this.
			mEstimateCutFileSize = cutDuration * 145 * 1024;
			GlobalLog.V(TAG, "cutStartTime:" + cutStartTime + ";cutDuration:" + cutDuration);
			List<Integer> params = new ArrayList<Integer>();
			params.add(cutStartTime);
			params.add(cutDuration);
			// The cut runs only after the thumbnail task has ended, so the two ffmpeg runs on
			// mFFmpegcore never overlap.
			if (!isGettingThumbNail) {
				// 生成缩略图结束，开始剪辑
				new AsyncTask<List<Integer>, Void, VideoFileInfo>() {
					private String outpath;

					protected void onPreExecute() {
						mProgressDialog.show();
						mProgressDialog.setMessage(String.format(getResources().getString(R.string.cutting), 0));
						// onPreExecute runs before doInBackground, so outpath is set before the
						// command reads it. Any old file at that path is deleted so that the
						// existence check after ffmpeg reflects only this run.
						outpath = VideoFileInfo.getCachFileName(mContext, System.currentTimeMillis() + "");
						File file = new File(outpath);
						if (file.exists())
							file.delete();
						startProgressTimer(outpath);
						super.onPreExecute();
						GlobalLog.V(TAG, "start:" + System.currentTimeMillis());
					};

					@Override
					protected VideoFileInfo doInBackground(List<Integer>... params) {
						List<Integer> list = params[0];
						int startTime = list.get(0);
						int duration = list.get(1);
						GlobalLog.V(TAG, "startTime:" + startTime + ";duration:" + duration);
						String cmd = "ffmpeg -ss " + startTime + " -i " + mVideoFileInfo.getLocalpath() + " -t " + duration + " -r 15 -b:v 1024k " + outpath;
						// The command is split on single spaces into argv, and argc is the number
						// of pieces.
						String[] argv = cmd.split(" ");
						Integer argc = argv.length;
						mFFmpegcore.ffmpegcore(argc, argv);
						VideoFileInfo info = new VideoFileInfo();
						info.setLocalpath(outpath);
						// 起始时间等于视频起始时间＋剪辑额起始时间
						info.setStarttime(mVideoFileInfo.getStarttime() + startTime * 1000);
						info.setEndtime(mVideoFileInfo.getStarttime() + (startTime + duration) * 1000);
						info.setEventtype(mVideoFileInfo.getEventtype());
						info.setFilename(System.currentTimeMillis() + "");
						info.setUid(GlobalUserInfo.getUserInfo().getUserid());
						info.setTimestamp(System.currentTimeMillis());
						info.setStatus(3);
						info.setThumbnail(System.currentTimeMillis() + "");

						File localfile = new File(info.getLocalpath());
						// No record is returned when ffmpeg wrote no file.
						if (!localfile.exists()) {
							return null;
						}
						info.setSize((int) localfile.length());
						return info;
					};

					protected void onPostExecute(VideoFileInfo info) {
						// The dialog and timer are stopped even when the cut fails. A null result
						// leaves the user on this screen.
						mProgressDialog.dismiss();
						cancelProgressTimer();
						GlobalLog.V(TAG, "end  :" + System.currentTimeMillis());
						if (info == null) {
							return;
						}
						Intent intent = new Intent(mContext, VideoCutShareActivity.class);
						intent.putExtra("info", info);
						startActivity(intent);
						finish();
					};

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				mProgressDialog.show();
				mProgressDialog.setMessage(String.format(getResources().getString(R.string.cutting), 0));
				// Only the dialog is shown here. The thumbnail task's onPostExecute sees
				// isCutAwait and calls cutvideo again.
				isCutAwait = true;
			}
		}
	}

	private void startProgressTimer(final String path) {
		// The timer is static, so any earlier timer is cancelled first to keep a single timer
		// running.
		cancelProgressTimer();
		UPDATE_PROGRESS_TIMER = new Timer();
		UPDATE_PROGRESS_TIMER.schedule(new TimerTask() {

			@Override
			public void run() {
				// The timer thread posts to the view so the dialog is updated on the UI thread.
				// The first check comes after 3 s, then once every second.
				mIjkVideoViewForVideoCut.post(new Runnable() {

					@Override
					public void run() {
						File file = new File(path);
						if (file.exists()) {
							long size = file.length();
							// The percentage is the current size over the estimate. 742,400 bytes
							// of a 1,484,800-byte estimate shows 50. It can go past 100 when the
							// real file is larger than the estimate.
							int per = (int) (size * 100 / mEstimateCutFileSize);
							mProgressDialog.setMessage(String.format(getResources().getString(R.string.cutting), per));
						}
					}
				});
			}
		}, 3000, 1000);

	}

	public void getThumbPic() {
		mGetThumbnailsTask = new AsyncTask<Void, String, Void>() {
			@Override
			protected void onPreExecute() {
				isGettingThumbNail = true;
			};

			@Override
			protected Void doInBackground(Void... params) {
				GlobalLog.V(TAG, "start getthumbpic:" + System.currentTimeMillis());
				// The time step between thumbnails is in seconds. A 60,000 ms video gives 7.5, so
				// thumbnail 3 is taken at 22 s after truncation.
				float addtime = (float) ((mVideoFileInfo.getEndtime() - mVideoFileInfo.getStarttime()) * 1.0 / (8 * 1000));
				for (int i = 0; i < 8; i++) {
					// The cancel flag is checked before each thumbnail, so a cancel waits at most
					// for the current ffmpeg call.
					if (isCancelled()) {
						return null;
					}
					String path = VideoFileInfo.getCutVideoThumbnailName(mContext, mVideoFileInfo.getFilename() + i);
					File file = new File(path);
					// Thumbnail names come from the video's file name plus the index, so the same
					// video reuses its cached images until the weekly clear.
					if (file.exists()) {
						publishProgress(i + "", path);
					} else {
						int starttime = (int) (i * addtime);
						String cmd = "ffmpeg -ss " + starttime + " -i " + mVideoFileInfo.getLocalpath() + " -y -f image2 -vframes 1 " + path;
						String[] argv = cmd.split(" ");
						mFFmpegcore.ffmpegcore(argv.length, argv);
						publishProgress(i + "", path);
					}
				}
				GlobalLog.V(TAG, "end   getthumbpic:" + System.currentTimeMillis());
				return null;
			}

			@Override
			protected void onProgressUpdate(String... id) {
				// The first value is the thumbnail index, sent as text, which selects the slot in
				// the selector.
				int progress = Integer.parseInt(id[0]);
				String path = id[1];
				mVideoCutDurationSelect.updateThumbNail(progress, path);
			}

			@Override
			protected void onPostExecute(Void result) {
				// After a cancel, AsyncTask does not call onPostExecute, so a waiting cut is not
				// started once the user has left.
				isGettingThumbNail = false;
				if (isCutAwait)
					cutvideo();
			}
		};
		mGetThumbnailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * This field is shared by all instances of the activity and holds the progress timer that is
	 * currently running.
	 */
	protected static Timer UPDATE_PROGRESS_TIMER;

	private void cancelProgressTimer() {
		if (UPDATE_PROGRESS_TIMER != null)
			UPDATE_PROGRESS_TIMER.cancel();
	}

	@Override
	public void onBackPressed() {
		cancelTaskOnBackPressed();
		super.onBackPressed();
	}

	private void cancelTaskOnBackPressed() {
		mIjkVideoViewForVideoCut.stopPlayback();
		mGetThumbnailsTask.cancel(true);
	}

}
