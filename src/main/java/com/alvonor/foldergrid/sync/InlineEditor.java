/*
 * Lets a signed-in user open a remote file in the local default program and sends each saved
 * change back as a new revision. openFile downloads the content into a per-file folder, named by
 * the file id, under the session folder. It then sets the local write bit from the server's
 * permission headers, registers that folder with the shared WatchService and launches the editor.
 * run drains pending watch keys and turns each ENTRY_MODIFY on a non-excluded name into
 * uploadFileRevision, then opens every file id queued in the IPC file. The watch-key map is shared
 * with the caller, and status, warnings and progress go to the registered listeners.
 */
package com.alvonor.foldergrid.sync;

import com.google.gson.Gson;
import com.sun.nio.file.SensitivityWatchEventModifier;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class InlineEditor implements Runnable, EventBroadcaster {

	private static final Logger logger = Logger.getLogger(Client.class);

	private static final String SESSION_FOLDER_NAME = "session";

	private static boolean isWindows = false;
	private static boolean isLinux = false;
	private static boolean isMac = false;

	static {
		// Detected once per JVM with substring checks on os.name, so "Windows 10" sets isWindows
		// and "Mac OS X" sets isMac.
		String os = System.getProperty("os.name").toLowerCase();
		isWindows = os.contains("win");
		isLinux = os.contains("nux") || os.contains("nix");
		isMac = os.contains("mac");
	}

	public static boolean isWindows() {

		return isWindows;

	}

	public static boolean isLinux() {

		return isLinux;

	}

	public static boolean isMac() {

		return isMac;

	}

	private WatchService fileWatcher;

	/**
	 * Shared with the caller: keys put here by downloadFileContent are read back in run to find
	 * the folder an event came from.
	 */
	private Map<WatchKey, Path> watchedFolderWatchKeys;
	private List<Pattern> localExclusions = new ArrayList<Pattern>();
	private Preferences prefs;

	private List<EventListener> statusListeners = new ArrayList<EventListener>();

	/**
	 * 31,457,280 bytes; above this, uploadFileRevision tries to upload straight from the source
	 * file instead of copying it to a temp buffer.
	 */
	private static final long SIZE_30MB = 30 * 1024 * 1024;

	public InlineEditor(Preferences prefs, WatchService fw, Map<WatchKey, Path> wwk) {

		this.fileWatcher = fw;
		this.watchedFolderWatchKeys = wwk;
		this.prefs = prefs;
		// Patterns are colon-separated in the preference, and an empty value yields no exclusions.
		// Each pattern must match the whole name, so "~.*" excludes "~lock.docx" but not "a~b".
		String[] excludes = StringUtils.split(prefs.get("local.ignore.patterns", ""), ':');

		for (String text : excludes) {

			Pattern compiled = Pattern.compile(text);
			this.localExclusions.add(compiled);

			if (logger.isDebugEnabled())
				logger.debug("Excluding: " + text);
		}

		// mkdir creates only this last folder and has no effect if it already exists; each
		// downloaded file later gets its own subfolder here.
		getSessionSpecificFolder().mkdir();

	}

	private boolean matchesLocalExclusion(String name) {

		for (Pattern p : this.localExclusions) {

			if (p.matcher(name).matches())
				return true;
		}

		return false;
	}

	/**
	 * poll does not block, so each call handles only the keys already queued and then returns;
	 * events queued after that need a later call.
	 */
	public void run() {

		WatchKey eventKey = null;

		while ((eventKey = this.fileWatcher.poll()) != null) {

			try {

				// Returning here skips the remaining watch keys and the IPC queue, though the
				// finally block still resets the current key.
				if (!Client.isAuthenticated()) {

					publishWarning("Your modifications have not been saved because inline editing is disabled. You must sign-in using FolderSync now to secure your modifications.");
					return;
				}

				Path dir = this.watchedFolderWatchKeys.get(eventKey);
				// A key whose folder is not in the shared map is skipped, but it is still reset in
				// finally.
				if (dir == null) {

					logger.error("WatchKey not recognized!!");
					continue;
				}

				for (WatchEvent<?> event : eventKey.pollEvents()) {

					WatchEvent.Kind kind = event.kind();

					Path srcName = (Path) event.context();
					Path eventSourcePath = dir.resolve(srcName);
					File eventSource = eventSourcePath.toFile();

					String eventSourceName = UnicodeSupportingFile.normalizeString(eventSource.getName());

					if (matchesLocalExclusion(eventSourceName)) {

						if (logger.isDebugEnabled())
							logger.debug("Ignoring event for excluded file " + eventSourceName);
						continue;
					}

					// Only modifications trigger an upload; the folders are registered for
					// ENTRY_MODIFY alone.
					if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {

						logger.debug("Detected modification of inline file: " + eventSourceName);
						uploadFileRevision(eventSource);
					}
				}
			} catch (Exception e) {

				logger.error("Unable to process an inline event.", e);

			} finally {

				// A key must be reset before it delivers further events; if reset reports it
				// invalid, for example because the folder was deleted, it is dropped from the map.
				boolean valid = eventKey.reset();
				if (!valid) {
					this.watchedFolderWatchKeys.remove(eventKey);
				}
			}
		}
		try {

			// The IPC file holds queued file ids as 8-byte big-endian longs. For example, 16 bytes
			// yield two ids, opened in order, and trailing bytes short of 8 are ignored by the
			// LongBuffer view.
			File file = Client.getFileForIPC();
			long size = file.length();

			if (size > 0) {

				FileChannel ch = null;

				try {
					ch = new RandomAccessFile(file, "rw").getChannel();

					// The exclusive lock keeps other lock holders out while the ids are read and
					// the file is emptied; truncating to zero stops the same ids being opened
					// again on the next run.
					FileLock sync = ch.lock();
					ByteBuffer bbuf = ByteBuffer.allocate((int) size);
					ch.read(bbuf);
					bbuf.rewind();
					LongBuffer lbuf = bbuf.asLongBuffer();
					while (lbuf.hasRemaining()) {

						long fileId = lbuf.get();

						openFile(fileId);
					}

					ch.truncate(0);
					sync.release();
				} finally {

					IOUtils.closeQuietly(ch);
				}
			}
		} catch (Exception e) {

			logger.error("Unable to open requested file using native handler", e);
			System.err.println("Unable to open requested file using native handler: " + e.getMessage());
		}
	}

	/**
	 * Does nothing further when the download yields no file (not signed in, forbidden, archive or
	 * failure), because downloadFileContent has already published the reason.
	 */
	public void openFile(long fileId) throws IOException, InterruptedException {

		File contentFile = downloadFileContent(fileId);

		if (contentFile != null) {

			setWritePermissions(fileId, contentFile);

			if (!editWithDefaultProgram(contentFile))
				publishWarning("Unable to open the requested file using your default editor.");
		}

	}

	/**
	 * Sets the local write bit from a HEAD on the file. It is writable only when
	 * Content-isWritable is true and Content-isLockedBy is missing, blank or equal to the
	 * signed-in user; for example, true plus another user's name gives read-only. A missing
	 * Content-isWritable also gives read-only, while any exception leaves the bit unchanged.
	 */
	private void setWritePermissions(long fileId, File contentFile) {

		Client.rateLimiter.acquire();
		HttpHead request = new HttpHead(Client.PORTAL_HOST + "file/" + fileId);

		try {

			HttpResponse resp = Client.executeUnAuthenticatedRequest(request);
			Header writableValue = resp.getFirstHeader("Content-isWritable");
			if (writableValue != null) {
				boolean userHasWrite = Boolean.parseBoolean(writableValue.getValue());
				if (userHasWrite) {
					Header lockingUsername = resp.getFirstHeader("Content-isLockedBy");
					if (lockingUsername != null && lockingUsername.getValue().trim().length() > 0) {
						if (lockingUsername.getValue().equals(Client.getAuthenticatedUsername())) {
							if (logger.isDebugEnabled())
								logger.debug("Marking writeable because Content-isWritable is true and current user holds the lock");
							contentFile.setWritable(true);
						} else {
							if (logger.isDebugEnabled())
								logger.debug("Marking unwriteable because Content-isWritable is true but current user does not hold the lock");
							contentFile.setWritable(false);
						}
					} else {
						if (logger.isDebugEnabled())
							logger.debug("Marking writeable because Content-isWritable is true and file is not locked");
						contentFile.setWritable(true);
					}
				} else {
					if (logger.isDebugEnabled())
						logger.debug("Marking unwriteable because Content-isWritable is false");
					contentFile.setWritable(false);
				}
			} else {
				if (logger.isDebugEnabled())
					logger.debug("Defaulting to unwriteable because HEAD reqeust did not return Content-isWritable");
				contentFile.setWritable(false);
			}

			EntityUtils.consumeQuietly(resp.getEntity());

		} catch (Exception e) {

			logger.warn("Unable to read permissions for new download", e);
			request.abort();
			return;

		} finally {
			request.releaseConnection();
		}
	}

	/**
	 * Returns true as soon as the platform handler has been started, without waiting for the
	 * editor. Windows goes through RUNDLL32 FileProtocolHandler, macOS through /usr/bin/open, and
	 * any other system through java.awt.Desktop, returning false if that is unavailable.
	 */
	public static boolean editWithDefaultProgram(File file) {

		try {

			if (isWindows()) {
				ProcessBuilder builder = new ProcessBuilder("RUNDLL32.EXE", "url.dll,FileProtocolHandler", file.getAbsolutePath());
				builder.start();
				return true;

			} else if (isMac()) {
				ProcessBuilder builder = new ProcessBuilder("/usr/bin/open", file.getAbsolutePath());
				builder.start();
				return true;
			} else {

				if (!Desktop.isDesktopSupported())
					return false;

				Desktop.getDesktop().open(file);
				return true;
			}
		} catch (Exception e) {

			logger.error("Unable to open local file with default editing program.", e);
		}

		return false;
	}

	/**
	 * The file id is parsed from the parent folder name, which is the per-file folder created by
	 * downloadFileContent. The local MD5 is compared with the server's Source-MD5, so a save that
	 * leaves the content unchanged sends nothing. Otherwise an upload is provisioned with a JSON
	 * PUT, and the bytes are sent in numbered parts to the returned location.
	 */
	private void uploadFileRevision(File eventSource) {

		Client.rateLimiter.acquire();

		long fileId = Long.parseLong(UnicodeSupportingFile.normalizeString(eventSource.getParentFile().getName()));
		String eventSourceName = UnicodeSupportingFile.normalizeString(eventSource.getName());

		String parentDuid = null;
		String latestRevisionHash = null;
		// Content-Folder supplies the parentDuid that the provision request carries.
		Header[] headers = getHEADHeaders(fileId, eventSourceName);

		for (Header h : headers) {

			if ("Content-Folder".equalsIgnoreCase(h.getName())) {
				parentDuid = h.getValue();
			}

			if ("Source-MD5".equalsIgnoreCase(h.getName()) && h.getValue() != null) {
				latestRevisionHash = h.getValue().trim();
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("Locking " + eventSource.getAbsolutePath());

		RandomAccessFile writelock = null;
		File workingCopy = eventSource;
		try {

			try {
				// large files are locked and uploaded directly instead of being buffered
				if (eventSource.length() > SIZE_30MB) {
					try {

						// If the file cannot be opened read-write, for example while another
						// program holds it, writelock stays null and the code falls back to
						// buffering.
						writelock = new RandomAccessFile(eventSource, "rw");
						publishStatus("Locked [" + eventSourceName + "] for direct upload.");
					} catch (Exception ignore) {

						if (logger.isDebugEnabled())
							logger.debug("Unable to obtain write lock for " + eventSourceName + " reverting to buffering.");
					}
				}

				if (writelock == null) {

					// The temp copy is a snapshot, so saves made during the upload don't change
					// the bytes being sent; the outer finally deletes it.
					workingCopy = File.createTempFile("fgsync", "obuffer");

					Files.copy(eventSource.toPath(), workingCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
					publishStatus("Buffered [" + eventSourceName + "] for upload.");
				}

				Map<String, String> map = new HashMap<String, String>();
				map.put("name", eventSourceName);
				// lastModified is in milliseconds since the epoch.
				map.put("source-updated", String.valueOf(eventSource.lastModified()));
				map.put("multipart", "false");
				map.put("parentDuid", parentDuid);

				// Hashing the working copy makes the md5 describe exactly the bytes that will be
				// uploaded.
				String workingCopyHash = LocalFile.computeHash(workingCopy, this);
				if (workingCopyHash.equals(latestRevisionHash)) {

					logger.debug("Ignoring local modification as hash is equal to secured revision.");
					return;
				} else {
					map.put("md5", workingCopyHash);
				}

				HttpPut request = new HttpPut(Client.PORTAL_HOST + "file/provision");
				Gson gson = new Gson();
				String json = gson.toJson(map);
				request.setEntity(new StringEntity(json, Consts.UTF_8));
				logger.debug("JSON for Provision PUT: " + json);
				request.setHeader("content-type", "application/json ; charset=UTF-8");

				try {

					Client.rateLimiter.acquire();
					HttpResponse resp = Client.executeAuthenticatedRequest(request, this.prefs);
					EntityUtils.consumeQuietly(resp.getEntity());

					// A 302 means the revision was provisioned, and its Location is the base URL
					// for the parts.
					if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {

						String provisionedUrl = resp.getLastHeader("Location").getValue();
						logger.debug("Provisioning Sucessful - uploading to: " + provisionedUrl);

						long totalUploaded = 0;
						String uploadError = null;
						int partNum = 1;

						// Parts are numbered from 1 and capped at Sweeper.MAX_SIZE_UPLOAD_PART,
						// with fg-eap set on each capped part. For example, a file 2.5 times that
						// size goes as two full parts with fg-eap, then a half-size part without
						// it. The first non-2xx part ends the loop.
						while (totalUploaded < workingCopy.length() && uploadError == null) {

							// Releasing before replacing the request frees the connection held by
							// the previous request.
							request.releaseConnection();
							request = new HttpPut(provisionedUrl + "/" + partNum);
							request.setHeader("Content-Type", "binary/octet-stream"); // TODO: pick proper type

							long partSize = workingCopy.length() - totalUploaded;
							if (partSize > Sweeper.MAX_SIZE_UPLOAD_PART) {

								partSize = Sweeper.MAX_SIZE_UPLOAD_PART;
								request.setHeader("fg-eap", "true");
							}

							// The entity covers partSize bytes of the working copy, starting at
							// offset totalUploaded.
							request.setEntity(new RepeatableFileInputStreamEntity(workingCopy, this, totalUploaded,
									partSize));

							resp = Client.executeUnAuthenticatedRequest(request);
							EntityUtils.consumeQuietly(resp.getEntity());

							if (resp.getStatusLine().getStatusCode() / 100 != 2) {

								uploadError = resp.getStatusLine().getReasonPhrase();
								logger.error("Unable to upload " + eventSource.getAbsolutePath()
										+ " - request returned: " + resp.getStatusLine().getReasonPhrase());
							}

							totalUploaded += partSize;
							partNum++;
						}

						if (uploadError == null) {
							publishStatus("Upload successful.");
						} else {
							publishWarning("Unable to secure your changes for '" + eventSourceName
									+ "'\nRequest returned [" + uploadError + "]");
						}
					} else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT) {

						// the content is unchanged, so nothing needed to be synchronized
						publishStatus("Content unchanged - releasing lock.");
					} else {

						publishWarning("Unable to secure your changes for '" + eventSourceName
								+ "'\nRequest returned [" + resp.getStatusLine().getReasonPhrase() + "] "
								+ resp.getLastHeader("Reason-Phrase"));

						if (logger.isDebugEnabled()) {
							logger.debug("Unable to complete file upload of " + eventSource.getAbsolutePath() + " : "
									+ Arrays.asList(request.getAllHeaders()).toString());
						}
					}
				} catch (Exception e) {

					request.abort();

					publishStatus("Unable to complete file upload of " + eventSourceName + " due to " + e.toString());
					logger.error("Unable to complete file upload of " + eventSource.getAbsolutePath() + " : ", e);
				} finally {

					// Runs on every outcome, so the progress display returns to zero.
					request.releaseConnection();
					publishUploadProgress(0);
				}

			} catch (Exception e) {

				publishStatus("Unable to buffer [" + eventSource.getAbsolutePath() + "] & provision upload.");
				logger.error("Unable to provision file upload of " + eventSource.getAbsolutePath() + " : ", e);
				return;
			}
		} finally {

			// Only the buffered path created a separate temp file. In the direct path workingCopy
			// is the user's own file, so it is only closed, never deleted.
			if (writelock != null) {

				IOUtils.closeQuietly(writelock);
			} else if (workingCopy != eventSource) {

				FileUtils.deleteQuietly(workingCopy);
			}
		}
	}

	/**
	 * Returns null on any failure rather than an empty array.
	 */
	private Header[] getHEADHeaders(long fileId, String filename) {

		HttpHead request = new HttpHead(Client.PORTAL_HOST + "file/" + fileId);

		try {

			// This HEAD is authenticated, unlike the one in setWritePermissions and the requests
			// sent to provisioned locations.
			HttpResponse resp = Client.executeAuthenticatedRequest(request, this.prefs);
			EntityUtils.consumeQuietly(resp.getEntity());


			if (resp.getStatusLine().getStatusCode() / 100 != 2) {

				publishStatus("Unable to upload modifications to " + filename + ". Request returned: "
						+ resp.getStatusLine().getReasonPhrase());
				return null;
			} else {
				return resp.getAllHeaders();
			}

		} catch (Exception e) {

			request.abort();
			logger.error("Service Unavailable", e);

			return null;
		} finally {

			request.releaseConnection();
		}
	}

	/**
	 * Asks the portal for the file and expects a 302 to a download location. A 403 gives a warning
	 * and null; any other status throws, and the outer catch turns that into a warning and null.
	 * The local name is the last segment of the URL-decoded location, so a location ending in
	 * My%20Report.docx is saved as My Report.docx.
	 */
	private File downloadFileContent(long fileId) throws IOException, InterruptedException {

		if (logger.isDebugEnabled())
			logger.debug("Downloading content for " + fileId);

		if (!Client.isAuthenticated()) {
			publishWarning("You must first sign-in to enable inline editing of secured content.");
			return null;
		}

		Client.rateLimiter.acquire();

		HttpGet request = new HttpGet(Client.PORTAL_HOST + "file/" + fileId);
		OutputStream out = null;

		File contentFileFolder = new File(getSessionSpecificFolder() + File.separator + fileId);

		File file = null;

		try {

			HttpResponse resp = Client.executeAuthenticatedRequest(request, this.prefs);
			EntityUtils.consumeQuietly(resp.getEntity());


			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {

				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {

					publishWarning("Denied permission to read remote file [" + fileId
							+ "] so it can not be edited inline.");
					return null;
				} else {

					throw new Exception("Unable to register file for download. FolderGrid returned "
							+ resp.getStatusLine().getReasonPhrase());
				}
			}

			// Re-issue request to downloadable URL
			request.releaseConnection();
			request = new HttpGet(resp.getLastHeader("Location").getValue());

			contentFileFolder.mkdir();

			File contentFile = new File(contentFileFolder.getAbsolutePath() + File.separator
					+ FilenameUtils.getName(URLDecoder.decode(request.getURI().toString(), "UTF-8")));

			String contentFileName = UnicodeSupportingFile.normalizeString(contentFile.getName());

			// An existing copy whose MD5 equals the server's Source-MD5 is reopened without
			// downloading; otherwise it is overwritten. The archive check applies only to names
			// not yet on disk.
			if (contentFile.exists()) {

				Header[] headers = getHEADHeaders(fileId, contentFileName);

				for (Header h : headers != null ? headers : new Header[0]) {

					if ("Source-MD5".equalsIgnoreCase(h.getName()) && h.getValue() != null) {

						String latestRevisionHash = h.getValue().trim();
						String localCopyHash = LocalFile.computeHash(contentFile, this);

						if (latestRevisionHash.equals(localCopyHash)) {

							publishStatus("Inline editable copy of the latest revision of [" + contentFileName
									+ "] already exists. Opening local copy.");
							return contentFile;
						}
					}
				}
				// A copy made read-only before must be writable again to be overwritten.
				contentFile.setWritable(true);
			} else {

				if (isArchive(contentFile)) {

					publishWarning("Inline editing does not support archives or compressed file types that can not be directly edited. ["
							+ contentFileName + "] will not be opened.");
					return null;
				}
			}

			publishStatus("Downloading [" + contentFileName + "] and opening locally.");

			resp = Client.executeUnAuthenticatedRequest(request);

			try {

				if (resp.getStatusLine().getStatusCode() / 100 == 2) {

					// Content-Length gives the total that the output stream's progress reporting
					// uses.
					long downloadSize = Long.parseLong(resp.getFirstHeader("Content-Length").getValue());

					out = new FileOutputStreamWithProgress(this, downloadSize, contentFile, false);
					resp.getEntity().writeTo(out);
					file = contentFile;
				} else {

					EntityUtils.consumeQuietly(resp.getEntity());

					publishStatus("Unable to download remote file [" + fileId + "]. Request returned: "
							+ resp.getStatusLine().getReasonPhrase());
				}
			} catch (Exception e) {

				EntityUtils.consumeQuietly(resp.getEntity());
				throw e;
			}

		} catch (InterruptedException ie) {

			request.abort();
			throw (ie);
		} catch (Exception e) {

			request.abort();

			publishWarning("Unable to download remote file [" + fileId + "] : " + e.getLocalizedMessage());

			logger.error("Unable to open stream for downloading file [" + fileId + "] : ", e);

			return null;
		} finally {

			IOUtils.closeQuietly(out);
			publishUploadProgress(0);

			// re-register folder modification watch
			if (contentFileFolder.exists()) {

				Path inlineFilesContentPath = contentFileFolder.toPath();
				this.watchedFolderWatchKeys.put(
						inlineFilesContentPath.register(this.fileWatcher,
								new WatchEvent.Kind[] { StandardWatchEventKinds.ENTRY_MODIFY },
								SensitivityWatchEventModifier.HIGH),
						inlineFilesContentPath);
			}

			request.releaseConnection();
		}
		return file;
	}

	/**
	 * Compared against the text after the last dot, so report.tar.gz yields gz and is refused.
	 */
	private static final List<String> archiveTypes = Arrays.asList(new String[] { "zip", "tar", "gz", "gzip", "bzip2",
			"bz" });

	private boolean isArchive(File contentFile) {

		return archiveTypes.contains(FilenameUtils.getExtension(UnicodeSupportingFile.normalizeString(contentFile.getName())));
	}

	/**
	 * Lies under the instance data temp folder; clearContent deletes it together with every
	 * downloaded copy.
	 */
	private File getSessionSpecificFolder() {

		return new File(Client.instanceDataTempFolder.getAbsoluteFile() + File.separator + SESSION_FOLDER_NAME);
	}

	/**
	 * Each publish method forwards to every registered listener, in registration order.
	 */
	@Override
	public void publishStatus(String s) {

		for (EventListener listener : this.statusListeners) {

			listener.updateStatusAsync(s);
		}
	}

	@Override
	public void publishStatistics() {

	}

	@Override
	public void publishUploadProgress(int percentComplete) {

		for (EventListener listener : this.statusListeners) {

			listener.publishUploadProgress(percentComplete);
		}
	}

	@Override
	public void publishWarning(String s) {

		for (EventListener listener : this.statusListeners) {

			listener.publishWarning(s);
		}
	}

	@Override
	public void registerSweeperListener(EventListener statusListener) {

		this.statusListeners.add(statusListener);
	}

	public void clearContent() throws IOException {

		FileUtils.deleteDirectory(getSessionSpecificFolder());
	}
}
