package com.renlalio.common;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class FileDownloader {
	/**
	 * Supplies the target directory and receives each progress report. shouldContinue is checked
	 * after every chunk, and false ends the download early without an error.
	 */
	public interface DownloadListener {
		String getLocalRoot();
		void onProgress(String file, long total, long progress);
		boolean shouldContinue();
	}

	private DownloadListener listener;
	private long downloaded = 0;
	private long totalLength = 0;
	private String fileName;
	private String filePath;
	private String tempPath;
	/**
	 * Each time a sidecar is read, this becomes one more than the value stored in it, and
	 * saveProgress writes it back unchanged.
	 */
	private long checkpoint = 0;
	
	public FileDownloader(Context context, DownloadListener listener)
	{
		this.listener = listener;
	}

	public String getFilePath() {
		return filePath;
	}
	
	private long resolveResumeOffset(String url) throws Exception
	{
		long resumeOffset = 0;
		long curCheckpoint = 0;
		long curTotalLength = 0;
		long curDownloaded = 0;
		fileName = url.substring(url.lastIndexOf('/') + 1);
		if (fileName == null || fileName.length() == 0)
			throw new Exception("cannot parse url");

		filePath = listener.getLocalRoot() + "/" + fileName;
		tempPath = filePath + ".tmp";
		try {
			// A missing sidecar, fewer than three lines or a non-numeric line all zero total and
			// downloaded, so any existing file is then deleted.
			BufferedReader reader = new BufferedReader(new FileReader(tempPath));
			curTotalLength = Long.valueOf(reader.readLine());
			curDownloaded = Long.valueOf(reader.readLine());
			curCheckpoint = Long.valueOf(reader.readLine()) + 1;
		} catch (Exception e)
		{
			curTotalLength = 0;
			curDownloaded = 0;
		}
		
		try {
			File file = new File(filePath);
			if (file.exists())
			{
				if (curDownloaded > 0)
				{
					long length = file.length();
					if (length < curDownloaded 
							|| length > curTotalLength)
						file.delete();
					else
						resumeOffset = length;
				} else
					file.delete();
			}
		} catch (Exception e)
		{
			curTotalLength = 0;
			curCheckpoint = 0;			
		}
		
		downloaded = resumeOffset;
		totalLength = curTotalLength;
		checkpoint = curCheckpoint;
		return downloaded;
	}
	
	private void saveProgress(long total, long progress) throws Exception
	{
		// Once progress reaches the total, the sidecar is removed. If writing it throws, the
		// listener is not called.
		if (progress == total)
		{
			try {
				new File(tempPath).delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(tempPath));
			writer.write(String.valueOf(total));
			writer.newLine();
			writer.write(String.valueOf(progress));
			writer.newLine();
			writer.write(String.valueOf(checkpoint));
			writer.close();
		}
			
		listener.onProgress(fileName, total, progress);
	}
	
	/**
	 * Appends when resuming, so new bytes follow the kept prefix. Otherwise the file is truncated.
	 */
	private FileOutputStream openOutput() throws Exception
	{
		if (downloaded > 0)
		{
			return new FileOutputStream(filePath, true);
		}
		else
		{
			return new FileOutputStream(filePath, false);
		}
	}
	
	/**
	 * Returns true on completion or on a stop asked for by the listener. Every failure, including
	 * a bad HTTP status, is rethrown as "download error".
	 */
	public boolean download(String url) throws Exception 
	{
		try {
			long gotProgress = resolveResumeOffset(url);
			if (gotProgress < 0) return true;
			
			HttpGet httpGet = new HttpGet(url);
			// For example, a 450-byte prefix sends "Range: bytes=450-".
			if (gotProgress > 0)
				httpGet.addHeader("Range", "bytes=" + gotProgress + "-");

			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("com.example.common.HttpClient");
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			int code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK && code != HttpStatus.SC_PARTIAL_CONTENT)
			{
				httpClient.close();
				throw new Exception("HTTP " + code);
			}
			// A server that ignores the Range header sends the whole file, written from its start.
			if (gotProgress > 0 && code == HttpStatus.SC_OK)
				gotProgress = downloaded = 0;
			// Only a fresh download takes the total from the response. A resumed one keeps the
			// sidecar total, because a ranged response's length covers only the remainder. A reply
			// without a length (chunked) is read to its end, which then gives the total.
			if (gotProgress == 0)
			{
				// Long.MAX_VALUE stands for an unknown length, so the loop bound never stops the
				// read early. The sidecar is written before any bytes arrive.
				totalLength = entity.getContentLength() < 0 ? Long.MAX_VALUE : entity.getContentLength();
				saveProgress(totalLength, 0);
			}
			
			FileOutputStream output = openOutput();
			InputStream input = entity.getContent();
			byte[] buf = new byte[32768];
			
			int i = 0;
			int count = 0;
			// The loop stops at the total, at end of stream, or on a listener stop. With
			// 32768-byte buffers and a save every tenth chunk, the sidecar trails the file by at
			// most 327680 bytes.
			while (gotProgress < totalLength && (count = input.read(buf)) > 0)
			{
				output.write(buf, 0, count);
				gotProgress += count;
				i++;
				if (i % 10 == 0)
				{
					saveProgress(totalLength, gotProgress);
				}

				if (!listener.shouldContinue())
					break;
			}
			// At the end of an unknown-length stream, the bytes received become the total, so the
			// final saveProgress deletes the sidecar.
			if (count < 0 && totalLength == Long.MAX_VALUE)
				totalLength = gotProgress;
			
			output.close();
			httpClient.close();
			saveProgress(totalLength, gotProgress);
			// A stream that ends short is an error unless the listener asked to stop, in which
			// case the sidecar stays for a later resume.
			if (gotProgress < totalLength && listener.shouldContinue())
				throw new Exception("connection closed");
		}
		catch (Exception e) {
			throw new Exception("download error");
		}
		return true;
	}
}
