/*
 * Downloads one URL into a local file over HTTP and resumes from a byte count saved under key "1"
 * of a progress map when the target file already exists. startSingle runs a RangeDownloader on the
 * calling thread, and startThreaded runs one on a new thread through ThreadDownloader; both first
 * call prepare, which can abort with a cancel reason or report the saved percentage. The worker
 * writes the shared fields fileSize, status and errorMessage and keeps its own byte count. It
 * posts outcome codes to a Handler on the main looper, which builds a progress map from the tasks
 * and calls the Listener, following each outcome with onFinish. cancel() sets the status that the
 * read loop polls, so the loop stops and the result is reported as a pause.
 */
package com.renlalio.common.utils;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * 提供HTTP下载和断点续传功能
 */
public class DownloadManager {
	/**
	 * Keys of the map built by getProgressMap, next to the per-task byte counts keyed "1", "2" and
	 * so on; prepare reads PROGRESS_KEY back as the resume percentage.
	 */
	public static final String PROGRESS_KEY = "progress";
	public static final String FILESIZE_KEY = "filesize";
	public static final String DOWNLOADSIZE_KEY = "downloadsize";

	/**
	 * Every method is a no-op by default. A non-null getCancelReason stops the download before any
	 * request, onResume runs on the thread that starts the download, onDone runs on the
	 * downloading thread, and the rest run on the main thread.
	 */
	public static abstract class Listener {
		public String getCancelReason() {
			return null;
		}

		public void onDone() {
		}

		public void onError(String errorMessage, Map<String, String> progress) {
		}

		public void onFinish(Map<String, String> progress) {
		}

		public void onCancel(String cancelReason) {
		}

		public void onPaused(Map<String, String> progress) {
		}

		public void onProgress(Map<String, String> progress) {
		}

		public void onResume(long progress) {
		}

		public void onSuccess(Map<String, String> progress) {
		}
	}

	/**
	 * 下载任务接口
	 */
	private static interface Task {
		public void download(); // 放在当前Thread里面下载文件

		/**
		 * 获取下载进度
		 */
		public long getDownloaded();

		public boolean isDone();// 是否下载完成
	}

	/**
	 * Runs a RangeDownloader in run() and reads progress and completion from it, so another thread
	 * can poll the work.
	 */
	private class ThreadDownloader extends Thread implements Task {
		private RangeDownloader worker = new RangeDownloader();

		@Override
		public void run() {
			worker.download();
		}

		@Override
		public void download() {
		}

		@Override
		public long getDownloaded() {
			return worker.downloaded;
		}

		@Override
		public boolean isDone() {
			return worker.finished;
		}
	}

	/**
	 * 分段下载
	 */
	private class RangeDownloader implements Task {
		/**
		 * finished is set only at the very end, whatever the outcome. downloaded counts bytes of
		 * this range including resumed ones, and rangeStart begins at 0.
		 */
		public boolean finished;
		public long downloaded;
		public long rangeStart;// 分段下载的起始位置在文件中的偏移量

		@Override
		public void download() {
			// Restores the resume count, requests the remaining bytes, writes them at the matching
			// file offset, then reports pause, error or success through messageHandler.
			long bytesCopied = 0;
			AndroidHttpClient client = null;
			InputStream is = null;
			RandomAccessFile raf = null;
			try {
				File destFile = new File(filePath);
				if (!destFile.getParentFile().exists())
					destFile.getParentFile().mkdirs();

				// Key "1" matches the key getProgressMap gives tasks[0].
				int threadIndex = 1; // 线程编号
				/*
				 * 获取线程已经下载的字节数
				 */
				if (destFile.exists() && savedProgress != null) {
					// Saved progress is used only if the file still exists; with {"1":"1000"} the
					// count starts at 1000, and a missing or non-numeric value restarts at 0.
					String progressStr = savedProgress.get(String.valueOf(threadIndex));
					if (progressStr == null) {
						downloaded = 0;
					} else {
						try {
							downloaded = (int) Long.parseLong(progressStr);
						} catch (NumberFormatException e) {
							downloaded = 0;
						}
					}
				} else {
					downloaded = 0;
				}

				// With 1000 bytes kept, this sends "Range: bytes=1000-".
				rangeStart += downloaded;// 实际起始位置要加上已下载的字节数
				HttpGet get = new HttpGet(url);
				if (rangeStart > 0)
					get.addHeader("Range", "bytes=" + rangeStart + "-");
				client = AndroidHttpClient.newInstance("com.renlalio.cloudapp.HttpClient"); // 创建HttpClient
				HttpResponse response = client.execute(get); // 获取响应
				HttpEntity entity = response.getEntity(); // 获得响应实体内容
				int code = response.getStatusLine().getStatusCode();
				// Any other status, such as 416, becomes an IOException and is reported through
				// the error path below.
				if (code != HttpStatus.SC_OK && code != HttpStatus.SC_PARTIAL_CONTENT)
					throw new IOException("HTTP " + code);
				// A server that ignores the Range header sends the whole file, written from its start.
				if (code == HttpStatus.SC_OK)
					rangeStart = downloaded = 0;

				// Content-Length covers only the requested range, so the resumed offset is added
				// back. With 1000 bytes saved and 500 remaining, fileSize becomes 1500. A reply
				// without a length (chunked) is read to its end.
				long length = entity.getContentLength();
				// An unknown length makes fileSize Long.MAX_VALUE, so only the end of the stream
				// stops the loop.
				fileSize = (length < 0) ? Long.MAX_VALUE : length + rangeStart;

				raf = new RandomAccessFile(destFile, "rw");
				// After a 200 reply rangeStart is 0, so the whole body overwrites the file from
				// its start.
				raf.seek(rangeStart); // 设置文件写指针位置的偏移量
				is = entity.getContent();// 获取InputStream
				byte[] buffer = new byte[1024];

				int bytesRead = 0;
				bytesCopied = 0;
				while (downloaded < fileSize) {
					// The pause flag is checked once per 1024-byte chunk, so cancel() takes effect
					// after at most one more chunk.
					if ((bytesRead = is.read(buffer)) <= 0 || status == STATUS_PAUSED)
						break;

					raf.write(buffer, 0, bytesRead);
					downloaded += bytesRead;
					LogUtils.logDebug("lpf", Thread.currentThread().getId() + ": has downloaded bytes：" + downloaded);

					if (listener != null) {
						bytesCopied += bytesRead;
						// A message goes out after each 1% of the file: with fileSize 200000, 1%
						// is 2000 bytes, so every second 1024-byte read. With fileSize at
						// Long.MAX_VALUE the ratio stays below 1.
						if ((bytesCopied * 100.0 / fileSize) >= 1) {
							messageHandler.sendEmptyMessage(MSG_PROGRESS);
							bytesCopied = 0;
						}
					}
				}
				// A read of -1 on a reply of unknown length means the body ended, so its real size
				// becomes fileSize.
				if (length < 0 && bytesRead < 0)
					fileSize = downloaded;
				// A short body without a pause is an error, such as a stream closed at 1200 of
				// 1500 bytes.
				if (status != STATUS_PAUSED && downloaded < fileSize)
					throw new IOException("connection closed after " + downloaded + " of " + fileSize + " bytes");

			} catch (Exception e) {
				e.printStackTrace();
				// Set for every exception here, including the HTTP status check; errorMessage
				// becomes the text passed to onError.
				status = STATUS_ERROR;
				errorMessage = e.toString();
			} finally {
				if (client != null)
					client.close();
				StreamUtils.closeAll(is, raf);
			}

			// Without a listener nothing is posted, but finished is still set.
			if (listener != null) {
				if (status != STATUS_PAUSED)
					listener.onDone();

				// A pause wins over everything else; any status other than paused or error is
				// reported as success.
				if (status == STATUS_PAUSED)
					messageHandler.sendEmptyMessage(MSG_PAUSED);
				else if (status == STATUS_ERROR)
					messageHandler.obtainMessage(MSG_ERROR, errorMessage).sendToTarget();
				else
					messageHandler.sendEmptyMessage(MSG_SUCCESS);
			}

			finished = true;
		}

		@Override
		public long getDownloaded() {
			return downloaded;
		}

		@Override
		public boolean isDone() {
			return finished;
		}
	}

	private final int STATUS_RUNNING = 1;

	/**
	 * Values of msg.what for messageHandler.
	 */
	private final int MSG_ERROR = 0;
	private final int MSG_SUCCESS = 1;
	private final int MSG_PAUSED = 2;
	private final int MSG_PROGRESS = 3;
	private final int MSG_CANCEL = 4;

	private final int STATUS_PAUSED = 2;
	private final int STATUS_ERROR = 3;

	/**
	 * Set by the worker from the response; it stays 0 until a reply arrives.
	 */
	private long fileSize;
	/**
	 * Written by cancel() and by the worker, and read by the worker's loop and its report.
	 */
	private int status;
	private int threadCount;
	private String url;
	private String filePath;
	private String errorMessage;
	private Listener listener;
	private Task[] tasks;
	/**
	 * Runs on the main looper, so listener callbacks land on the main thread. Each message builds
	 * a fresh progress map, so the values are those at handling time, not at posting time.
	 */
	private Handler messageHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Map<String, String> progressMap = getProgressMap();

			switch (msg.what) {
			case MSG_PAUSED:
				listener.onPaused(progressMap);
				listener.onFinish(progressMap);
				break;
			case MSG_SUCCESS:
				listener.onSuccess(progressMap);
				listener.onFinish(progressMap);
				break;
			case MSG_CANCEL:
				listener.onCancel((String) msg.obj);
				listener.onFinish(progressMap);
				break;

			case MSG_ERROR:
				listener.onError((String) msg.obj, progressMap);
				listener.onFinish(progressMap);
				break;
			case MSG_PROGRESS:
				listener.onProgress(progressMap);
				break;
			}
			return true;
		}
	});

	/**
	 * The caller's map: getProgressMap writes into it directly, so the caller sees the updated
	 * counts.
	 */
	private Map<String, String> savedProgress;

	public DownloadManager(String url, String filePath) {
		this.url = url;
		this.threadCount = 1;
		this.tasks = new Task[1];
		this.filePath = filePath;
	}

	public DownloadManager(String url, String filePath, int threadCount) {
		this.url = url;
		// A count of 0 or less becomes 1. The start methods fill only tasks[0], and getProgressMap
		// and isComplete skip the null slots.
		this.threadCount = (threadCount < 1) ? 1 : threadCount;
		this.tasks = new Task[this.threadCount];
		this.filePath = filePath;
	}

	public DownloadManager(String url, String filePath, int threadCount, Map<String, String> savedProgress) {
		this(url, filePath, threadCount);
		this.savedProgress = savedProgress;
	}

	public DownloadManager(String url, String filePath, Map<String, String> savedProgress) {
		this(url, filePath);
		this.savedProgress = savedProgress;
	}

	private void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * 在新线程中启动下载
	 * 
	 * @param listener
	 *            下载监听
	 */
	public void startThreaded(Listener listener) {
		// Returns right after starting the thread; the outcome arrives only through the listener.
		setListener(listener);
		if (!prepare())
			return;
		tasks[0] = new ThreadDownloader();
		((ThreadDownloader) tasks[0]).start();
	}

	/**
	 * 在当前线程中启动下载
	 * 
	 * @param listener
	 *            下载监听
	 */
	public void startSingle(Listener listener) {
		// Blocks until the download ends. The callbacks still go through the main looper, so a
		// caller on the main thread receives them only after this returns.
		setListener(listener);
		if (!prepare())
			return;
		tasks[0] = new RangeDownloader();
		tasks[0].download();
	}

	private boolean prepare() {
		if (listener != null) {
			String cancelReason = listener.getCancelReason();
			if (cancelReason != null) {
				// A cancel reason posts MSG_CANCEL, which leads to onCancel and then onFinish, and
				// no task is created.
				messageHandler.obtainMessage(MSG_CANCEL, cancelReason).sendToTarget();
				return false;
			}
			long progress = 0;
			if (savedProgress != null) {
				// A missing key makes parseLong throw NumberFormatException, so onResume gets 0.
				String progressStr = savedProgress.get(PROGRESS_KEY);

				try {
					progress = Long.parseLong(progressStr);
				} catch (NumberFormatException e) {
					progress = 0;
				}
			}
			listener.onResume(progress);
		}
		return true;
	}

	public void cancel() {
		// Pauses rather than discards: the file and the counts stay, so a new manager built with
		// the progress map resumes from there.
		status = STATUS_PAUSED;
	}

	/**
	 * 返回下载进度信息，包括每个线程的下载进度，以线程序号为key，下载字节数为value。<br>
	 * 另外有一个键值对，其key为PROGRESS_KEY，值为文件下载百分比
	 */
	public Map<String, String> getProgressMap() {
		// With one task at 750 bytes and fileSize 1500 the map holds "1"=750, progress=50,
		// filesize=1500 and downloadsize=750; the percentage is truncated.
		Map<String, String> progressMap = (savedProgress != null) ? savedProgress : (new HashMap<String, String>());
		long downloaded = 0;
		for (int i = 0; i < threadCount; i++) {
			if (tasks[i] == null)
				continue;

			long threadDownloaded = tasks[i].getDownloaded();
			downloaded += threadDownloaded;
			progressMap.put(String.valueOf(i + 1), String.valueOf(threadDownloaded));
		}

		progressMap.put(DownloadManager.PROGRESS_KEY, String.valueOf((long) (downloaded * 100.0 / fileSize)));
		progressMap.put(DownloadManager.FILESIZE_KEY, String.valueOf(fileSize));
		progressMap.put(DownloadManager.DOWNLOADSIZE_KEY, String.valueOf(downloaded));
		return progressMap;
	}

	/**
	 * 获取文件的下载总进度
	 * 
	 * @return 总的下载百分比
	 */
	public int getProgress() {
		String progressStr = getProgressMap().get(PROGRESS_KEY);
		int progress = 0;
		try {
			// The stored value is a long string; a value outside int range, or a missing one,
			// gives 0.
			progress = Integer.parseInt(progressStr);
		} catch (NumberFormatException e) {
			progress = 0;
		}
		return progress;
	}

	/**
	 * 检查所有线程是否完成下载
	 */
	public boolean isComplete() {
		// Null slots are skipped, so this returns true before any download has started.
		for (int i = 0; i < threadCount; i++) {
			if (tasks[i] == null)
				continue;

			if (!tasks[i].isDone())
				return false;
		}
		return true;
	}
}
