/*
 * Serves byte ranges of a remote HTTP file by caching the file locally in blocks of 32768 bytes.
 * The constructor fixes the file length, asking the server for it when none is given. readBlock
 * downloads any missing blocks with one Range request, writes them into a temporary file under
 * cacheDir, records their indices in loadedBlocks, and then copies the requested bytes out of that
 * file. Every network call runs on a fresh executor thread while the caller blocks on the result.
 * A 301 or 302 reply rewrites uri, so later reads go to the final URL, and release closes and
 * deletes the cache file.
 */
package com.zaltero.sdk;

import android.net.Uri;

import com.zaltero.sdk.common.fxcrt.FileReaderCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class RemoteFileReader extends FileReaderCallback {
	/**
	 * This constructor leaves uri null, so readBlock always returns false and release does
	 * nothing.
	 */
	public RemoteFileReader() {
		cacheDir = "/mnt/sdcard/ZalteroSDK/AsyncFile/";
	}

	public RemoteFileReader(Uri uri, String filePath, int length) {
		this.uri = uri;

		cacheDir = filePath;
		if (!cacheDir.endsWith("/")) {
			cacheDir += "/";
		}

		// A random UUID file name keeps readers that share one cacheDir from writing into the same
		// cache file.
		cacheFileName = UUID.randomUUID().toString();

		// A length of 0 triggers a blocking size query over the network; if that query fails it
		// also gives 0, and then every readBlock fails its range check.
		if (length == 0)
			length = getRemoteSize(uri.toString());
		fileLength = length;
		// For example, 100000 / 32768 = 3, plus 1 gives 4 blocks (indices 0 to 3); the value is
		// used only as the initial capacity of loadedBlocks.
		blockCount = fileLength / BLOCK_SIZE + 1;

		loadedBlocks = new HashMap<Integer, Object>(blockCount);
	}

	protected int fileLength = 0;
	protected RandomAccessFile cacheFile = null;

	protected void onRedirect(String newUrl) {
	}

	/**
	 * fetchUrlInfo, fetchFileSize and readBlock call this hook after the connection is opened and
	 * before the response code is read, so a subclass can add request headers to every request.
	 */
	protected void onConnectionOpened(HttpURLConnection connection) {
	}

	/**
	 * Follows redirects by recursing on the Location URL. On 200 it fills contentLength and eTag,
	 * with eTag set to the empty string when the header is absent. Any other status or any
	 * exception returns the UrlInfo exactly as constructed.
	 */
	private UrlInfo fetchUrlInfo(final String url) {
		HttpURLConnection connection = null;
		UrlInfo info = new UrlInfo();

		try {
			URL urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setConnectTimeout(15000);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept-Encoding", "identity");
			onConnectionOpened(connection);
			int contentLength = 0;
			String eTag = null;
			int response = connection.getResponseCode();
			// getContentLength returns -1 when the server sends no Content-Length header.
			if (response == HttpURLConnection.HTTP_OK) {
				contentLength = connection.getContentLength();
				eTag = connection.getHeaderField("etag");
				if (eTag == null)
					eTag = "";

				info.contentLength = contentLength;
				info.eTag = eTag;

			} else if (response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP) {
				String realurl = connection.getHeaderField("Location");
				if (realurl == null)
					realurl = connection.getHeaderField("location");

				if (!(realurl.startsWith("http://") || realurl.startsWith("https://"))) { // relative Location, resolve against the original host
					URL urlObj2 = new URL(url);
					realurl = urlObj2.getProtocol() + "://" + urlObj2.getAuthority() + realurl;
				}
				// Storing the redirected URL here makes every later readBlock request it directly.
				uri = Uri.parse(realurl);
				onRedirect(realurl);
				return fetchUrlInfo(realurl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return info;
	}

	/**
	 * Works like fetchUrlInfo but keeps only the length; on a redirect it re-enters through
	 * getRemoteSize, which starts another executor for the new URL.
	 */
	private int fetchFileSize(final String url) {
		HttpURLConnection connection = null;
		int fileSize = 0;
		try {
			URL urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setConnectTimeout(15000);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept-Encoding", "identity");
			onConnectionOpened(connection);
			int response = connection.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				fileSize = connection.getContentLength();
			} else if (response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP) {
				String realurl = connection.getHeaderField("Location");
				if (realurl == null)
					realurl = connection.getHeaderField("location");
				if (!(realurl.startsWith("http://") || realurl.startsWith("https://"))) { // relative Location, resolve against the original host
					URL urlObj2 = new URL(url);
					realurl = urlObj2.getProtocol() + "://" + urlObj2.getAuthority() + realurl;
				}
				uri = Uri.parse(realurl);
				return getRemoteSize(realurl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return fileSize;
	}

	/**
	 * Runs the size request on a worker thread, but the caller still waits for it. If the wait is
	 * interrupted or the task fails, the result is 0.
	 */
	protected int getRemoteSize(final String url) {
		ExecutorService executorService = Executors.newCachedThreadPool();
		Future<Integer> result = executorService.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return fetchFileSize(url);
			}
		});

		int fileSize = 0;
		try {
			fileSize = result.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		executorService.shutdown();

		return fileSize;
	}

	/**
	 * If the worker fails or the wait is interrupted, a freshly built UrlInfo is returned in place
	 * of the fetched one.
	 */
	public UrlInfo getUrlInfo(final String url) {
		ExecutorService executorService = Executors.newCachedThreadPool();
		Future<UrlInfo> result = executorService.submit(new Callable<UrlInfo>() {
			@Override
			public UrlInfo call() throws Exception {
				return fetchUrlInfo(url);
			}
		});

		UrlInfo urlInfo = new UrlInfo();
		try {
			urlInfo = result.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		executorService.shutdown();
		return urlInfo;
	}

	@Override
	public int getSize() {
		return fileLength;
	}

	protected final int BLOCK_SIZE = 32768;
	private int blockCount = 0;
	/**
	 * The keys are the indices of blocks already written to cacheFile; the values are always null.
	 */
	private HashMap<Integer, Object> loadedBlocks = null;
	private String cacheDir = "/mnt/sdcard/ZalteroSDK/AsyncFile/";
	private String cacheFileName = null;
	private Uri uri = null;

	@Override
	public boolean readBlock(final byte[] buffer, final int offset, final long size) {
		if (uri == null)
			return false;
		// For example, with fileLength 1000, offset 900 and size 200 give 1100 > 1000, so the
		// request is refused before any network work.
		if (offset < 0 || offset >= fileLength || size <= 0 || size > fileLength || (offset + size) > fileLength)
			return false;

		boolean fetchSucceed = true;
		ExecutorService executorService = Executors.newCachedThreadPool();
		Future<Boolean> result = executorService.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				boolean fetchSucceed = true;
				HttpURLConnection connection = null;
				try {
					URL urlObj = new URL(uri.toString());
					connection = (HttpURLConnection) urlObj.openConnection();
					connection.setConnectTimeout(15000);
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Accept-Encoding", "identity");
					onConnectionOpened(connection);

					// For example, offset 40000 and size 30000 give startBlock 40000 / 32768 = 1
					// and endBlock 70000 / 32768 = 2.
					int startBlock = offset / BLOCK_SIZE;
					int endBlock = (int) ((offset + size) / BLOCK_SIZE);

					// The cache file is opened on the first read; mode "rwd" writes content
					// synchronously to storage, and loadedBlocks is cleared because a new file holds
					// no blocks.
					if (cacheFile == null) {
						File cacheDirectory = new File(cacheDir);
						if (!cacheDirectory.exists() || !cacheDirectory.isDirectory()) {
							cacheDirectory.mkdirs();
						}
						cacheFile = new RandomAccessFile(cacheDir + cacheFileName, "rwd");
						loadedBlocks.clear();
					}
					// load missing cache, force load whole blocks
					boolean hasMissingBlock = false;
					// Only the first missing block is searched for. The download then runs
					// contiguously from that block through endBlock, so loaded blocks after it are
					// fetched again.
					for (int i = startBlock; i <= endBlock; ++i) {
						if (!loadedBlocks.containsKey(i)) {
							hasMissingBlock = true;
							startBlock = i;
							break;
						}
					}
					if (hasMissingBlock) {
						// Continuing the example, startBlock 1 and endBlock 2 give newOffset
						// 32768, newSize 65536 and end 98303; the header caps the end at
						// fileLength.
						int newOffset = startBlock * BLOCK_SIZE;
						int newSize = (endBlock - startBlock + 1) * BLOCK_SIZE;
						int end = newOffset + newSize - 1;

						connection.setRequestProperty("Range",
								"bytes=" + newOffset + "-" + (end > fileLength ? fileLength : end));
						int response = connection.getResponseCode();
						// Bytes reach the cache only on 206 Partial Content and are written
						// starting at newOffset, so each block sits at its own file position. Any
						// other answer fails the read and leaves the blocks to be fetched again.
						if (response == HttpURLConnection.HTTP_PARTIAL) {
							InputStream is = connection.getInputStream();
							cacheFile.seek(newOffset);
							int byteCount;
							byte[] readBuffer = new byte[1024];
							while ((byteCount = is.read(readBuffer)) != -1) {
								cacheFile.write(readBuffer, 0, byteCount);
							}
							is.close();
						} else {
							return false;
						}
						for (int i = startBlock; i <= endBlock; ++i) {
							loadedBlocks.put(i, null);
						}
					}
					cacheFile.seek(offset);
					cacheFile.read(buffer, 0, (int) size);
				} catch (Exception e) {
					fetchSucceed = false;
					e.printStackTrace();
				} finally {
					if (connection != null)
						connection.disconnect();
				}
				return fetchSucceed;
			}
		});

		// The calling thread waits here until the download finishes; interruption or a task
		// exception turns into a false result.
		try {
			fetchSucceed = result.get();
		} catch (InterruptedException e) {
			fetchSucceed = false;
			e.printStackTrace();
		} catch (ExecutionException e) {
			fetchSucceed = false;
			e.printStackTrace();
		}
		executorService.shutdown();
		return fetchSucceed;
	}

	@Override
	public void release() {
		if (uri == null)
			return;
		try {
			if (cacheFile != null) {
				cacheFile.close();
				cacheFile = null;
			}
			File f = new File(cacheDir + cacheFileName);
			f.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
