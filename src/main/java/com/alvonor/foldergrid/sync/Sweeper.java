package com.alvonor.foldergrid.sync;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * OS-level class which is responsible for performing the actual sync of a local
 * and remote folder.
 */
public class Sweeper implements Runnable, EventBroadcaster {

    /** Time slices we use for polling local file events */
    private static final long EVENT_POLLING_WAIT_MS = 500;
    /** Log4j logger for this class */
    Logger logger = Logger.getLogger(getClass());

    /** The user's Preferences that configure sync options and settings */
    private Preferences prefs = null;
    /** The exclusions used locally */
    private List<Pattern> localExclusions = new ArrayList<Pattern>();
    /** Statuses on sync for futher display by UI */
    private List<EventListener> statusListeners = new ArrayList<EventListener>();
    /** How often the sweeper is being told to run */
    private long sweepPeriodMS = 0;
    /** The number of local folders swept */
    private int sweptFolderCount = 0;
    /** The number of local files seen during sync folder walk */
    private int syncedFileCount = 0;
    /** The number of upload/download/rename/delete actions initiated during sweep. */
    private int fileActionCount = 0;
    /** Maximum size of a single upload part */
    static final long MAX_SIZE_UPLOAD_PART = 200000000000L;
    /** Files larger than this are locked for direct upload rather than buffered */
    private static final long SIZE_30MB = 30 * 1024 * 1024;

    /**
     * 
     * @param sweeperProps The user's Preferences
     * @param sweepPeriod How often the sweeper is being told to run
     */
    public Sweeper(Preferences sweeperProps, long sweepPeriod) {
        // sweepPeriod is the length of one sweep-plus-polling cycle in milliseconds.
        prefs = sweeperProps;
        sweepPeriodMS = sweepPeriod;
    }

    /**
     * Primary entrance point for a sweep. Sweeps repeatedly until stopped.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public void run() {
        // keepRunning turns false only through interrupt, authentication or configuration failure,
        // or an unexpected Throwable in the outer try. A fresh WatchService is opened per cycle
        // and closed in finally, so no watch key outlives one cycle.
        boolean keepRunning = true;
        while (keepRunning) {
            long startPeriod = System.currentTimeMillis();
            WatchService fileWatcher = null;
            try {
                // Make sure we are reading the latest config
                prefs.sync();

                // Compile any local exclustions, replacing those of a previous run
                localExclusions.clear();
                // StringUtils.split drops empty tokens, so "" gives no patterns and "a::b" gives
                // two. A colon cannot occur inside a pattern. Compilation happens outside the
                // per-folder try, so an invalid regex reaches the Throwable handler and stops the
                // sweeper.
                String[] excludes = StringUtils.split(prefs.get("local.ignore.patterns", ""), ':');
                for (String pattern : excludes) {
                    Pattern p = Pattern.compile(pattern);
                    localExclusions.add(p);
                    if (logger.isDebugEnabled()) logger.debug("Excluding: " + pattern);
                }

                if (logger.isDebugEnabled()) logger.debug("Compiled exclusion patterns");

                // Handle any network failures or expired sessions by forcing login
                if (!Client.isAuthenticated()) {
                    boolean authed = Client.authenticate(prefs);
                    if (!authed) throw new AuthenticationException(
                            "Unable to login with the configured domain/username/password combination.");
                }

                // Verify the remote folders locally as they may have been changed since last sweep
                LocalFolder localRootFolder = null;

                String localRoot = Client.getLocalRootFolder(prefs);
                localRootFolder = new LocalFolder(localRoot);

                // Spend a moment to at least attempt to create folder if not existing/
                if (!localRootFolder.exists()) {
                    // File.mkdir creates one level only. A missing parent makes it fail, and the
                    // ConfigurationException stops the sweeper.
                    boolean folderCreated = localRootFolder.mkdir();
                    if (!folderCreated) throw new ConfigurationException("Unable to create configured local folder ["
                            + localRoot + "]. Please modify your Preferences accordingly.");
                }

                // Quit as we can't do anything here
                if (localRootFolder == null || !localRootFolder.exists() || !localRootFolder.isDirectory()
                        || !localRootFolder.canWrite()) throw new ConfigurationException("Configured local folder ["
                        + localRoot + "] does not exist as a writable directory. "
                        + "Please modify your Preferences accordingly.");

                // Open the watchservice that we'll monitor for local file changes
                if (prefs.getBoolean("fg.watchFiles", true)) {
                    fileWatcher = FileSystems.getDefault().newWatchService();
                }
                Map<WatchKey, Path> watchedFolderWatchKeys = new HashMap<WatchKey, Path>();

                // Load serialized copy of previous sweep
                File serializedSweep = deriveDataStoreFile(localRootFolder);
                // The previous sweep is loaded before any folder is swept, because the last-sweep
                // lookups are what tell a local delete apart from a new remote file.
                populateSweptFolders(localRootFolder, serializedSweep);

                // Get exhaustive list of remote folders to synchronize
                Map<String, String> remoteFolderMapNameToDUID = Client.getRemoteFoldersToSync(prefs);
                // The counters cover one cycle and are reported by publishStatistics.
                sweptFolderCount = 0;
                syncedFileCount = 0;
                fileActionCount = 0;

                /*
                 * Check each configured remote folder, removing misconfigured ones and following server-side
                 * renames, then sweep it.
                 */
                Map<String, LocalFolder> sweptFolders = new HashMap<String, LocalFolder>();
                Set<String> mostRecentFolderNames = remoteFolderMapNameToDUID.keySet();
                // Declared outside the loop so the Throwable handler can name the folder that was
                // being swept.
                String currentName = null;
                String duid = null;

                try {
                    for (String lastSweepName : mostRecentFolderNames) {
                        // Get the DUID of the target
                        duid = remoteFolderMapNameToDUID.get(lastSweepName);

                        if (duid == null) {
                            Client.removeRemoteFolder(prefs, lastSweepName);
                            publishWarning("Remote Folder most recently named [" + lastSweepName
                                    + "] was not properly configured under Preferences and " + "has been removed.");
                            continue;
                        }

                        // Resolve the current remote name - the folder may have been renamed on the server.
                        if ("/".equals(duid)) {
                            // This is the Remote Root so just play with everything rather than a specific folder
                            duid = "*";
                        }
                        currentName = Client.getRemoteFolderName(duid, prefs);
                        if (currentName == null) {
                            publishStatus("The folder named ["
                                    + lastSweepName
                                    + "] could not be found or was unreadable. You should verify your "
                                    + "Remote Folders listing under the Preferences tab.");
                            continue;
                        }

                        // Without this check a name such as ".." or "a/b" would resolve to a path
                        // outside the root at the mkdir below.
                        if (!isChildName(currentName)) {
                            publishStatus("Unable to sync the remote folder [" + currentName
                                    + "] because its name is not a valid folder name.");
                            continue;
                        }

                        // The preference entry is re-keyed and the local folder renamed. The
                        // lookup below then finds the existing content instead of creating an
                        // empty folder and downloading everything again.
                        if (!currentName.equals(lastSweepName)) {
                            Client.removeRemoteFolder(prefs, lastSweepName);
                            Client.addRemoteFolderToSync(prefs, duid, currentName);
                            publishStatus("Folder most recently named [" + lastSweepName + "] with DUID [" + duid
                                    + "] has been renamed on the server as [" + currentName + "]");
                            localRootFolder.renameChildFolder(duid, lastSweepName, currentName);
                        }
                        // Try and get the local (native) child folder of the root for this name
                        LocalFolder localFolder = localRootFolder.getFolders().get(currentName);

                        if (localFolder == null
                                || !localFolder.getAbsolutePath().startsWith(localRootFolder.getAbsolutePath())) {

                            // Child of this old local folder name couldn't be found, so it is either new or was renamed
                            File tmp = new File(localRootFolder.getAbsolutePath() + File.separator + currentName);
                            if (!tmp.mkdir()) {
                                logger.warn("Unable to sweep targeted folder [" + currentName
                                        + "] because it could not be created.");
                                continue;
                            }

                            // In either case, be sure to grab a new local instance of it
                            localFolder = new LocalFolder(tmp.getAbsolutePath());
                        }
                        // Must be set before sweep, whose preflight rejects folders with a null or
                        // blank DUID.
                        localFolder.fgDUID = duid;
                        sweptFolders.put(currentName, localFolder);
                        // sweep recurses through the whole tree. An exception from it skips every
                        // configured folder after this one for this cycle.
                        sweep(localFolder, fileWatcher, watchedFolderWatchKeys);
                    }
                    publishStatus("\nSuccessfully completed sweep at " + new Date());
                    displayNoIssues();
                }
                catch (TooManyRequestsException tmre) {
                    publishStatus("Terminating this sweep because " + prefs.get("fg.user", "current user")
                            + " has exceeded FolderGrid throttle limits.");
                    displayIssue();
                }
                catch (DeprecatedClientException outdated) {
                    publishModalWarning("This version of FolderSync is no longer supported. You must upgrade to the latest version available on downloads.example");
                }
                catch (SocketTimeoutException ste) {
                    publishStatus("Terminating this sweep due to timeout while awaiting response from service at "
                            + new Date());
                    displayIssue();
                    Client.cleanupConnections();
                }
                catch (SocketException se) {
                    publishStatus("Terminating this sweep due to connection failure " + new Date());
                    displayIssue();
                    Client.cleanupConnections();
                }
                catch (ConnectTimeoutException cte) {
                    publishStatus("Terminating this sweep due to connection timeout " + new Date());
                    displayIssue();
                    Client.cleanupConnections();
                }
                catch (SSLHandshakeException e) {
                    publishStatus("Terminating this sweep due to connection error " + new Date());
                    displayIssue();
                    Client.cleanupConnections();
                }
                catch (InterruptedException ie) {
                    // This run was signalled to stop, so rethrow and fall through to standard handling
                    throw ie;
                }
                catch (IllegalStateException ise) {
                    publishStatus("Terminating sweep due to client misallocation.");
                    logger.warn("Unable to complete error-free sweep of due to illegal state:", ise);
                    displayIssue();
                    Client.cleanupConnections();
                }
                catch (UnknownHostException uhe) {
                    // Catches exceptions thrown due to no Internet (rather than service disruption)
                    publishStatus("Unable to access the Internet. Please check you network connection.");
                    displayIssue();
                    Client.cleanupConnections();
                }
                catch (JsonParseException jpe) {
                    publishStatus("Terminating sweep due to connection disruption.");
                    displayIssue();
                    Client.cleanupConnections();
                }
                catch (Throwable e) {
                    // Provide a little more info about the context of the error
                    if (currentName != null) publishWarning("Unable to complete error-free sweep of " + currentName
                            + ". Please send the following message to support:\n\n" + new Date() + "\n"
                            + ExceptionUtils.getStackTrace(e));
                    else publishWarning("Unable to complete error-free sweep. " + "Please send the following message to support:\n\n" + new Date() + "\n"
                            + ExceptionUtils.getStackTrace(e));
                    displayIssue();
                }

                // This runs however the sweep ended. sweptFolders holds only folders reached
                // before any failure, and persistSweep overwrites the whole file with it. Folders
                // not reached have no last-sweep record next cycle.
                try {
                    // Capture the files in every folder that was swept, do this always.
                    localRootFolder.recordSweptFolders(sweptFolders);
                    publishStatistics();
                    persistSweep(serializedSweep, sweptFolders);
                    publishStatus("Recorded sweep details.");
                }
                catch (Exception e) {
                    // Not a big deal - next sweep will simply not process renames and deletes accordingly
                    publishStatus("Unable to record all local changes. Some will not be synchronized on next sweep:\n\n"
                            + new Date() + "\n" + ExceptionUtils.getStackTrace(e));
                    displayIssue();
                }

                // Calculate how long we wait before the next sweep might start
                long msLeftInSweepPeriod = sweepPeriodMS - (System.currentTimeMillis() - startPeriod);
                if (logger.isDebugEnabled()) logger.debug("After sweep completion, " + msLeftInSweepPeriod
                        + "ms remaining in period");

                if (msLeftInSweepPeriod > EVENT_POLLING_WAIT_MS) {
                    if (fileWatcher != null) {
                        publishStatus("Polling for local modifications.");
                        while (msLeftInSweepPeriod > EVENT_POLLING_WAIT_MS) {
                            // Persisting only when events were handled keeps idle polling from
                            // rewriting the data file every half second.
                            if (processWatchedEvents(localRootFolder, fileWatcher, watchedFolderWatchKeys))
                                persistSweep(serializedSweep, sweptFolders);

                            // Get the time here in case the poll took a while
                            msLeftInSweepPeriod = sweepPeriodMS - (System.currentTimeMillis() - startPeriod);
                        }

                        if (logger.isDebugEnabled()) logger.debug("Finished event polling at " + new Date());
                    }
                    else {
                        // This waits at least msLeftInSweepPeriod in the typical case (interrupts happen)
                        Thread.sleep(msLeftInSweepPeriod);
                    }
                }
            }
            catch (InterruptedException ie) {
                if (keepRunning) {
                    logger.info("Terminating sweep due to intentional interrupt.");
                    keepRunning = false;
                    Client.cleanupConnections();
                }
            }
            catch (AuthenticationException e) {
                keepRunning = false;
                Client.cleanupConnections();
                Client.stopSweeper();
                publishModalWarning("Session is not properly authenticated. Please Sign-Out and then Sign-In again.");
            }
            catch (ConfigurationException e) {
                keepRunning = false;
                Client.cleanupConnections();
                Client.stopSweeper();
                publishModalWarning(e.getMessage());
            }
            catch (SSLHandshakeException e) {
                publishStatus("Encountered a connection error " + new Date());
                displayIssue();
                Client.cleanupConnections();
            }
            catch (Throwable e) {
                // Be sure to display a message to the user and log, and stop sweeper
                publishStatus("Unable to complete run: " + e.getLocalizedMessage());
                logger.error("Unable to complete sweep of local root", e);
                keepRunning = false;
                Client.cleanupConnections();
                Client.stopSweeper();
            }
            finally {
                // Closing the watcher invalidates all its keys. watchedFolderWatchKeys is rebuilt
                // in the next cycle as folders are swept.
                if (fileWatcher != null) {
                    try {
                        fileWatcher.close();
                        fileWatcher = null;
                    }
                    catch (IOException e) {
                        logger.error("Unable to properly close filewatcher", e);
                        fileWatcher = null;
                    }
                }
            }
        }// End while (keepRunning)
    }

    /**
     * Records the sweep results in an ignorable local file.
     * 
     * @param serializedSweep
     * @param sweptFolders
     */
    private void persistSweep(File serializedSweep, Map<String, LocalFolder> sweptFolders) {
        ObjectOutputStream oos = null;

        try {
            // A ";" path separator is used as the Windows test. Windows refuses to open an
            // existing hidden file for overwrite, so the hidden attribute is cleared first.
            if (File.pathSeparator.equals(";")) {
                // On a Windows machine the hidden file is unhidden before it is overwritten
                try {
                    Process p = Runtime.getRuntime().exec("attrib -h \"" + serializedSweep.getAbsolutePath() + "\"");
                    // Waiting ensures the attribute is cleared before the stream below opens the
                    // file.
                    p.waitFor();
                }
                catch (Throwable t) {
                    logger.warn("Unable to mark " + serializedSweep.getAbsolutePath() + " as unhidden");
                }
            }
            // Clear and recreate the object file with this sweep results
            oos = new ObjectOutputStream(new FileOutputStream(serializedSweep, false));
            // Java serialization requires the map's contents to be Serializable. If a stored class
            // no longer matches, populateSweptFolders discards the file.
            oos.writeObject(sweptFolders);
            oos.flush();
        }
        catch (Exception oe) {
            logger.error("Unable to record sweep results. "
                    + "Local deletes, renames, and moves will be ignored for next sweep.", oe);

            // A write-permission problem gets its own message, naming the folder to fix.
            if (!serializedSweep.canWrite()) {
                publishModalWarning("Unable to record sweep results to [" + serializedSweep.getAbsolutePath()
                        + "] please ensure FolderSync has write permissions " + "on [" + serializedSweep.getParent()
                        + "]");
            }
            else {
                publishModalWarning("Unable to record sweep results. "
                        + "Local deletes, renames, and moves will be ignored for next sweep: " + oe.getMessage());
            }
        }
        finally {
            IOUtils.closeQuietly(oos);
            // This runs even after a failed write, so the file is hidden again.
            if (File.pathSeparator.equals(";")) {
                try {
                    Runtime.getRuntime().exec("attrib +h \"" + serializedSweep.getAbsolutePath() + "\"");
                }
                catch (Throwable t) {
                    logger.warn("Unable to mark " + serializedSweep.getAbsolutePath() + " as hidden");
                }
            }
        }
    }

    /**
     * Loads a previous sweep's details if any.
     * 
     * @param localRootFolder
     * @param serializedSweep
     */
    @SuppressWarnings("unchecked")
    private final void populateSweptFolders(LocalFolder localRootFolder, File serializedSweep) {
        if (serializedSweep.exists()) {
            if (logger.isDebugEnabled()) logger.debug("Hydrating last sweep");
            ObjectInputStream ios = null;
            try {
                ios = new ObjectInputStream(new FileInputStream(serializedSweep));
                // A file holding another type fails this cast with a ClassCastException and is
                // discarded by the generic handler.
                Map<String, LocalFolder> previouslySweptFolders = (Map<String, LocalFolder>) ios.readObject();
                if (previouslySweptFolders != null) {
                    localRootFolder.recordSweptFolders(previouslySweptFolders);
                    publishStatus("Successfully read record of previous sweep.");
                    if (logger.isDebugEnabled()) logger.debug("Using hydrated last sweep");
                }
                else {
                    throw new IOException("Unable to read expected Map from " + serializedSweep.getAbsolutePath());
                }
            }
            catch (InvalidClassException ice) {
                // Log quietly due to app upgrade
                logger.info("Not using and removing serialized sweep of previous app version.");
                if (!serializedSweep.delete()) {
                    // Remove on exit if it can't be deleted now
                    serializedSweep.deleteOnExit();
                }
            }
            catch (Exception oe) {
                logger.error("Unable to read record of previous sweep. "
                        + "Local deletes, renames, and moves will be ignored for this sweep.", oe);
                publishModalWarning("Unable to read record of previous sweep. "
                        + "Local deletes, renames, and moves will be ignored for this sweep.");
                // Deleting the unreadable file keeps the same warning from repeating every cycle.
                // deleteOnExit covers a file that is still locked.
                if (!serializedSweep.delete()) {
                    serializedSweep.deleteOnExit();
                }
            }
            finally {
                IOUtils.closeQuietly(ios);
            }
        }
    }

    /**
     * Derives the file in the root of the sync folder where serialized sweep data is cached. The name is a dot file
     * except on Windows.
     * 
     * @param localRootFolder
     * @return the cache file
     */
    private static final File deriveDataStoreFile(LocalFolder localRootFolder) {
        // The record lives in the synced root. On Unix the dot prefix hides it, and on Windows
        // persistSweep sets the hidden attribute.
        String serializedCacheFilename = localRootFolder.getAbsolutePath() + File.separator;
        if (File.pathSeparator.equals(";")) {
            serializedCacheFilename += "fgsync.dat";
        }
        else {
            serializedCacheFilename += ".fgsync.dat";
        }
        File serializedSweep = new File(serializedCacheFilename);
        return serializedSweep;
    }

    /**
     * Since a dir can be removed before we register it, we need to execute this with a little try/catch
     * 
     * @param dir
     * @param fileWatcher
     * @param watchedFolderWatchKeys
     * @throws IOException
     */
    private void registerActivityWatch(Path dir, WatchService fileWatcher,
            Map<WatchKey, Path> watchedFolderWatchKeys)
 throws IOException {
        // A null watcher means watching is disabled, and this does nothing. Registering a
        // directory again returns its existing key, so the map entry is just overwritten.
        if (fileWatcher != null) {
            try {
                // SensitivityWatchEventModifier.HIGH asks polling-based implementations to check
                // more often.
                watchedFolderWatchKeys.put(dir.register(fileWatcher,
                        new WatchEvent.Kind[] {StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE},
                        SensitivityWatchEventModifier.HIGH), dir);
            }
            catch (NoSuchFileException nsfe) {
                // Other IOExceptions propagate to sweep.
                logger.warn("Ignoring file that was removed as we were registering it: " + dir);
            }
        }
    }

    /**
     * Synchronizes the provided local folder and, if recursion is enabled (which by default it is), its child
     * folders.
     * 
     * @param localFolder
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private void sweep(LocalFolder localFolder, WatchService fileWatcher,
            Map<WatchKey, Path> watchedFolderWatchKeys)
 throws InterruptedException, ExecutionException,
            IOException, NoSuchAlgorithmException {
        // Preflight check.
        if (!localFolder.canRead() || !localFolder.isDirectory() || localFolder.fgDUID == null
                || localFolder.fgDUID.trim().length() < 1)
 {
            logger.error("Unable to sweep bad folder [" + localFolder.getAbsolutePath() + "]");
            return;
        }

        // System folders should not be synced
        if ("TRASHBIN".equals(localFolder.fgDUID) || "NOTESBIN".equals(localFolder.fgDUID)
                || "STYLINGFOLDER".equals(localFolder.fgDUID)) {
            if (logger.isDebugEnabled()) logger.debug("Ignoring sweep of system folder.");
            return;
        }

        // Load contents of local assumed sync root
        Map<String, LocalFile> localFiles = localFolder.getFiles(this);

        // Load remote sync root
        FolderGridFolder remoteFolder = loadRemoteFolder(localFolder.fgDUID);

        if (remoteFolder.isReadable) {
            publishStatus("Sweeping [" + localFolder.getAbsolutePath() + "]");
            // backfill the DUID in case someone moved in an old folder
            localFolder.fgDUID = remoteFolder.duid;
        }
        else {
            // The folder is left without recording its files, and its subfolders are not visited.
            if (remoteFolder.tooManyFiles) {
                publishModalWarning("The folder [" + localFolder.getName()
                        + "] has too many files/folders to be synchronized "
                        + "locally with FolderSync. Please contact FolderGrid support for alternative solutions "
                        + "and assistance.");
                return;
            }

            // We lack permission/access to this remote folder.
            publishStatus("Denied permission to read remote folder [" + localFolder.getName() + "] so it will be skipped.");
            return;
        }

        // Entries are removed from this map as local files claim them, by name below and by id in
        // removeById. Whatever remains after the first pass is the set of remote files with no
        // local counterpart.
        Map<String, FolderGridFile> remoteFiles = remoteFolder.getLatestVersions();

        // Pass 1: remove local copies of deleted files / create remote copies of new files / sync renamed files
        LocalFile[] localFileArray = localFiles.values().toArray(new LocalFile[localFiles.size()]);

        for (LocalFile lf : localFileArray) {
            // Thread.interrupted clears the flag. The thrown InterruptedException is what ends the
            // sweep.
            if (Thread.interrupted()) throw new InterruptedException();
            if (logger.isDebugEnabled()) logger.debug("Examining local: " + lf.getName());

            // The name match is removed before the zero-length and exclusion checks. A remote file
            // whose local namesake is empty or excluded is therefore neither uploaded here nor
            // downloaded as new in the second pass.
            FolderGridFile remoteFile = remoteFiles.remove(lf.getName());
            
            // Files of zero bytes are ignored.
            if (lf.length() <= 0) {
                if (logger.isDebugEnabled()) logger.debug("Ignoring file of zero bytes.");
                continue;
            }

            // Check for any local exclusions
            if (matchesLocalExclusion(lf.getName())) {
                if (logger.isDebugEnabled()) logger.debug("Filename matched a local exclusion - skipping.");
                continue;
            }

            if (remoteFile != null) {
                if (logger.isDebugEnabled()) logger.debug("Comparing local to remote: " + remoteFile.name);

                // Compare the MD5 hash and size of the local and remote copies
                if (!lf.md5.equals(remoteFile.md5) || lf.length() != remoteFile.size) {
                    if (logger.isDebugEnabled()) logger.debug("MD5 hashes not equal [" + lf.getName() + " : " + lf.md5
                            + "] [" + remoteFile + "] - syncing");

                    // Files are different, so determine which is most recent then upload or download
                    if (lf.lastModifiedWhenHashed > remoteFile.lastmodified) {
                        // Local is newer
                        if (logger.isDebugEnabled()) logger.debug("Local more recent - uploading");
                        boolean synced = uploadFile(localFolder, lf);
                        // recordSweptFiles only records what is left in localFiles. A file left
                        // out is absent from the last-sweep record, so the next sweep treats it as
                        // new instead of as deleted remotely.
                        if (!synced) {
                            // Remove so that we detect this file is new later in this sweep in the second pass
                            localFiles.remove(lf.getName());
                        }
                    }
                    else {
                        // Remote is newer
                        if (logger.isDebugEnabled()) logger.debug("Remote more recent - downloading");
                        LocalFile newFile = downloadFile(localFolder, remoteFile);
                        if (newFile != null) {
                            localFiles.put(newFile.getName(), newFile);
                        }
                    }
                    fileActionCount++;
                }
                else {
                    if (logger.isDebugEnabled()) logger.debug("No action - MD5 hashes equal: " + lf.getName());
                }
            } // End if remote file was found in map
            else {
                // check if it was deleted remotely since last sweep, rather than renamed under its id
                remoteFile = removeById(remoteFiles, lf.id);
                // A file gone from the remote listing by both name and id, but present on the last
                // sweep, counts as deleted remotely. A file never seen before falls to the else
                // branch and is uploaded as new.
                if (remoteFile == null && localFolder.filePresentOnLastSweep(lf.getName())) {
                    logger.info("File [" + lf.getAbsolutePath() + "] was deleted remotely since "
                            + "last sweep so we will remove the local copy.");

                    try {
                        // deleteLocalFile returns false without throwing when the service does not
                        // confirm the delete. The file then stays in localFiles and is recorded
                        // again, so the next sweep re-checks it.
                        if (deleteLocalFile(lf)) {
                            // remove from local collection
                            localFiles.remove(lf.getName());
                            publishStatus("Synced remote delete of " + lf.getName());
                        }
                    }
                    catch (Exception ignore) {
                        // Try again in a moment
                        try {
                            publishStatus("Error: Unable to delete " + lf.getAbsolutePath() + ". Trying again.");
                            // There is one retry after half a second, for example when the file is
                            // briefly held open.
                            Thread.sleep(500L);
                            if (deleteLocalFile(lf)) {
                                // remove from local collection
                                localFiles.remove(lf.getName());
                                publishStatus("Synced remote delete of " + lf.getName());
                            }
                        }
                        catch (Exception ignore2) {
                            publishStatus("Error: Unable to delete " + lf.getAbsolutePath()
                                    + ". Please check the permissions " + "of your local copy.");
                        }
                    }
                }
                else {
                    if (logger.isDebugEnabled()) logger.debug("No remote copy found.");
                    // The file was matched by id under a different name. If the remote's current
                    // name was present on the last sweep, the remote still has the old name and
                    // the rename was local. Otherwise the remote was renamed. Example: last sweep
                    // had a.txt with id 7. Locally it is now b.txt and remote id 7 is still a.txt,
                    // so the remote is renamed to b.txt.
                    if (remoteFile != null) {
                        if (localFolder.filePresentOnLastSweep(remoteFile.name)) {
                            // Local name changed since last sweep, so rename remote copy
                            if (logger.isDebugEnabled()) logger.debug("Local name changed since last sweep - renaming remote.");
                            if (renameRemoteFile(remoteFile.id, lf.getName())) {
                                publishStatus("Synced local rename of [" + remoteFile.name + "] to [" + lf.getName() + "]");
                            }
                            else {
                                // Rather than failing or retrying, revert the local rename to the remote name.
                                publishWarning("Unable to rename remote copy of [" + lf.getAbsolutePath()
                                        + "] so local " + "rename will be reverted.");
                                String originalName = lf.getName();
                                // The check keeps the reverted name inside localFolder.
                                if (isChildName(remoteFile.name)
                                        && lf.renameTo(new File(localFolder.getAbsolutePath() + File.separator
                                        + remoteFile.name))) {
                                    localFiles.remove(originalName);
                                    localFiles.put(lf.getName(), lf);
                                }
                                else {
                                    publishModalWarning("You need to delete or rename the local file ["
                                            + lf.getAbsolutePath() + "] because " + "it can not be reverted to ["
                                            + originalName + "]");
                                }
                            }
                        }
                        else {
                            // Remote name changed since last sweep, so rename local copy
                            if (logger.isDebugEnabled()) logger.debug("Remote name changed since last sweep - renaming local.");
                            String originalName = lf.getName();
                            if (isChildName(remoteFile.name)
                                    && lf.renameTo(new File(localFolder.getAbsolutePath() + File.separator + remoteFile.name))) {
                                localFiles.remove(originalName);
                                localFiles.put(lf.getName(), lf);
                            }
                            else {
                                publishModalWarning("Your local file [" + lf.getAbsolutePath() + "] could not be "
                                        + "renamed to match the new remote filename [" + remoteFile.name + "]");
                            }
                        }
                    }
                    else if (remoteFolder.folders.containsKey(lf.getName())) {
                        // We can't have a file and folder with identical name, so delete local file here.
                        if (lf.delete()) {
                            localFiles.remove(lf.getName());
                            publishWarning("Deleted local file named [" + lf.getAbsolutePath() + "] because "
                                    + "a remote folder of the same name already exists.");
                        }
                        else {
                            publishModalWarning("You need to delete or rename the local file [" + lf.getAbsolutePath()
                                    + "] because " + "a remote folder of the same name already exists!");
                        }
                    }
                    else {
                        // Initiate upload of new
                        boolean synced = uploadFile(localFolder, lf);
                        if (!synced) {
                            // Remove so that we detect this file is new later in this sweep
                            localFiles.remove(lf.getName());
                        }
                    }
                }
                fileActionCount++;
            } // End if remote dir did not have this name
            // Counts only non-empty, non-excluded local files.
            syncedFileCount++;
        } // End for each local file

        if (remoteFiles.size() > 0) {
            // There are remote files that we did not have locally, so download them
            if (logger.isDebugEnabled()) logger.debug("Download new remote files");

            // Now handle remote files that had no locals, due to deletes or new remote creates
            for (final FolderGridFile rf : remoteFiles.values()) {

                if (Thread.interrupted()) throw new InterruptedException();

                // Check for any local exclusions
                if (matchesLocalExclusion(rf.name)) {
                    if (logger.isDebugEnabled()) logger.debug("Remote filename matched a local exclusion - skipping.");
                    continue;
                }

                /*
                 * Since last sweep, if the file is not there, it must have been deleted. It won't matter if there was
                 * a pending downlaod and the download got cancelled. User can just sync again to get last version of
                 * data.
                 */
                if (logger.isDebugEnabled())
                    logger.debug("Looking for " + rf.name + " in a lastsweep map of " + localFolder.getCachedFilesCount());

                // Present on the last sweep but missing locally means a local delete. Not present
                // on the last sweep means a new remote file, which is downloaded.
                if (localFolder.filePresentOnLastSweep(rf.name)) {
                    final File deletedFile = new File(localFolder.getAbsolutePath() + File.separator + rf.name);
                    if (!deletedFile.exists() && !deletedFile.getAbsoluteFile().exists()) {
                        // Defer the remote delete briefly and re-check, in case the file is just being written.
                        Client.deleter.schedule(new Runnable() {

                            @Override
                            public void run() {
                                if (!deletedFile.exists() && !deletedFile.getAbsoluteFile().exists()) {
                                    logger.info("File [" + deletedFile.getAbsolutePath() + "] was deleted locally "
                                            + "since last sweep so we will remove the remote copy.");
                                    Sweeper.this.deleteRemoteFile(rf);
                                }
                            }
                        }, 2L, TimeUnit.SECONDS);
                    }
                }
                else {
                    if (logger.isDebugEnabled()) logger.debug("Downloading new remote file: " + rf.name);
                    LocalFile newFile = downloadFile(localFolder, rf);
                    if (newFile != null) {
                        localFiles.put(newFile.getName(), newFile);
                    }
                }
                fileActionCount++;
                syncedFileCount++;
            }
        }
        // Record the files for this folder
        localFolder.recordSweptFiles(localFiles);

        // Free some potentially huge maps as we now recurse
        remoteFiles = null;
        localFiles = null;

        // Register ourself as a watched folder
        registerActivityWatch(localFolder.toPath(), fileWatcher, watchedFolderWatchKeys);

        // Process local folders
        List<LocalFolder> sweepQueue = new ArrayList<LocalFolder>();
        // With recursion off, child folders are neither swept nor recorded.
        if (prefs.getBoolean("fg.recursive", true)) {
            Map<String, LocalFolder> childFolders = localFolder.getFolders();

            LocalFolder[] childFolderArray = childFolders.values().toArray(new LocalFolder[childFolders.size()]);
            for (LocalFolder cf : childFolderArray) {
                if (Thread.interrupted()) throw new InterruptedException();

                // Removing matched names leaves remoteFolder.folders holding only remote folders
                // with no local counterpart for the loop below.
                FolderGridFolder remoteChildFolder = remoteFolder.folders.remove(cf.getName());
                if (remoteChildFolder != null) {
                    if (logger.isDebugEnabled())
                        logger.debug("Recursively syncing " + cf.getName() + " which has a remote counterpart");
                    // Populate the FGDUID in case this is an existing but new child of a synced remote folder
                    cf.fgDUID = remoteChildFolder.duid;
                    sweepQueue.add(cf);
                }
                else {
                    if (logger.isDebugEnabled())
                        logger.debug("Recursively syncing " + cf.getName() + " which does not have a remote counterpart");
                    // A local folder with no remote namesake that existed at the last sweep was
                    // either renamed or deleted on the server. The DUID lookup below tells which.
                    if (localFolder.folderPresentOnLastSweep(cf.getName())) {
                        if (logger.isDebugEnabled())
                            logger.debug(cf.getName() + " was present on last sweep so it must have been "
                                    + "renamed/moved on the server.");
                        // sync rename locally and in local collection
                        remoteChildFolder = remoteFolder.removeFolderByDuid(cf.fgDUID);
                        if (remoteChildFolder != null) {
                            try {
                                localFolder.renameChildFolder(cf.fgDUID, cf.getName(), remoteChildFolder.name);
                                publishStatus("Synced remote rename of " + cf.getName() + " to "
                                        + remoteChildFolder.name);
                                // cf still points at the old path, so the renamed folder is
                                // fetched again from the listing.
                                LocalFolder newlyRenamed = localFolder.getFolders().get(remoteChildFolder.name);
                                newlyRenamed.fgDUID = cf.fgDUID;

                                // need to do some directory map updates
                                childFolders.remove(cf.getName());
                                childFolders.put(newlyRenamed.getName(), newlyRenamed);
                                sweepQueue.add(newlyRenamed);
                            }
                            catch (TargetExistsException tee) {
                                /*
                                 * Rename would fail because local target exists already. We can't leave our local
                                 * folder tracked as a rename, otherwise we'd lose the old content to the new name.
                                 * Instead we revert to creating a new remote folder for the retained local one.
                                 */
                                publishWarning("Remote rename of " + cf.getName() + " to " + remoteChildFolder.name
                                        + " could not be synced due to existing local folder of that name. "
                                        + "Both will be retained.");
                                if (!uploadFolder(localFolder, cf, fileWatcher, watchedFolderWatchKeys)) {
                                    publishStatus("Unable to upload entire contents of retained local folder ["
                                            + cf.getName() + "] but will try again on next sweep.");
                                    // Give it another shot on next sweep.
                                    childFolders.remove(cf.getName());
                                }
                            }
                        }
                        else {
                            logger.info("Folder [" + cf.getAbsolutePath() + "] was deleted remotely "
                                    + "since last sweep so we will remove the local copy.");
                            // deleteQuietly removes the whole local subtree. If it fails, the
                            // folder stays in childFolders and is recorded, so the next sweep
                            // tries again.
                            if (FileUtils.deleteQuietly(cf)) {
                                publishStatus("Synced remote delete of " + cf.getName());
                                childFolders.remove(cf.getName());
                            }
                        }
                    }
                    else {
                        // upload folder
                        if (!uploadFolder(localFolder, cf, fileWatcher, watchedFolderWatchKeys)) {
                            publishStatus("Unable to upload entire contents of newly detected local folder ["
                                    + cf.getName() + "] but will try again on next sweep.");
                            // Try again next time
                            childFolders.remove(cf.getName());
                        }
                    }
                }
            }

            // iterate any "unseen" remote folders and recursive call on them
            for (FolderGridFolder rf : remoteFolder.folders.values()) {
                if (Thread.interrupted()) throw new InterruptedException();

                // Skip folders without a DUID
                if (rf.duid == null || rf.duid.trim().length() < 1) continue;

                // Ignore special system folders
                if ("TRASHBIN".equals(rf.duid) || "NOTESBIN".equals(rf.duid) || "STYLINGFOLDER".equals(rf.duid)) {
                    if (logger.isDebugEnabled()) logger.debug("Ignoring system folder.");
                    continue;
                }

                if (logger.isDebugEnabled())
                    logger.debug("Handling folder not found locally: " + rf.name + " remoteParent: " + remoteFolder.name
                            + " has: " + remoteFolder.folders);
                File deletedFolder = new File(localFolder.getAbsolutePath() + File.separator + rf.name);
                // An existing file or folder of this name is left alone and only logged.
                if (!deletedFolder.exists()) {

                    if (localFolder.folderPresentOnLastSweep(rf.name)) {
                        publishStatus("Restoring folder that was deleted locally since last sweep ["
                                + deletedFolder.getAbsolutePath() + "]");
                    }

                    // Local folder deletes are not synced; the folder is recreated locally
                    LocalFolder newLocalTarget = mkdir(rf, localFolder.getAbsolutePath(), fileWatcher,
                            watchedFolderWatchKeys);
                    if (newLocalTarget != null) {
                        // now we have a new local dir, prepare to recurse
                        newLocalTarget.fgDUID = rf.duid;
                        sweepQueue.add(newLocalTarget);

                        // Added so it is recorded as present, and a later local delete is then
                        // noticed.
                        childFolders.put(newLocalTarget.getName(), newLocalTarget);
                    }
                }
                else {
                    logger.warn("Did not find a match for [" + localFolder.getAbsolutePath()
                            + "] in local read but it existed at verification time.");
                }
            }

            // Store the reduced collection of leaf folders so that next sweep we will know which
            // folders have been deleted remotely or locally
            if (logger.isDebugEnabled())
                logger.debug("Recording lastsweep folder map for " + localFolder.getName() + " with size of "
                        + childFolders.size());
            // Recorded before recursing. Each child records its own contents.
            localFolder.recordSweptFolders(childFolders);

            // free another potentially huge map
            childFolders = null;
            childFolderArray = null;

            // We have our folder set to sync, plus remote folders which can be added locally
            for (LocalFolder lf : sweepQueue)
                sweep(lf, fileWatcher, watchedFolderWatchKeys);
        }

        sweptFolderCount++;
        // Statistics are pushed every 25 folders, e.g. after the 25th and the 50th.
        if (sweptFolderCount % 25 == 0) publishStatistics();
    }

    /**
     * Deletes the local copy of a file. If the file has a remote id, the delete only happens once the service confirms
     * that the remote copy was deleted.
     * 
     * @param lf
     * @return true if the local file was deleted
     */
    private boolean deleteLocalFile(LocalFile lf) {

        // A file without a remote id is deleted locally without asking the service.
        if (lf.id != null) {
            if (!verifyRemoteFileDeleted(lf)) {
                return false;
            }
        }
        return FileUtils.deleteQuietly(lf);
    }

    /**
     * Removes and returns the remote file with the given id, if any.
     */
    private FolderGridFile removeById(Map<String, FolderGridFile> remoteFiles, Long id) {
        if (id != null) {
            for (FolderGridFile rf : remoteFiles.values()) {
                // Only the first entry with this id is removed. Map keys are assumed to equal file
                // names.
                if (id.equals(rf.id)) return remoteFiles.remove(rf.getName());
            }
        }
        return null;
    }

    /**
     * Whether the name denotes a direct child entry of a folder, i.e. it is not empty, not a relative path step and
     * contains no path separator.
     */
    private static boolean isChildName(String name) {
        // Examples: "a.txt" and "..." pass. "", ".", "..", and "a/b" fail. A backslash fails only
        // where it is the platform separator.
        return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Whether the name matches any of the local exclusion patterns.
     */
    private boolean matchesLocalExclusion(String name) {
        // matches() needs the whole name to match: "tmp" does not exclude "a.tmp", but ".*\.tmp"
        // does. An empty list excludes nothing.
        for (Pattern p : localExclusions)
            if (p.matcher(name).matches()) return true;
        return false;
    }

    /**
     * Issues a request to delete the specified remote file's content.
     * 
     * @param rf
     */
    private void deleteRemoteFile(FolderGridFile rf) {
        Client.rateLimiter.acquire();
        HttpDelete request = new HttpDelete(Client.PORTAL_HOST + "file/" + rf.id);
        try {
            HttpResponse resp = Client.executeAuthenticatedRequest(request, prefs);
            EntityUtils.consumeQuietly(resp.getEntity());
            // Any non-2xx status, 404 included, is reported as a failure. Exceptions are only
            // logged, and the next sweep restores the file locally.
            if (resp.getStatusLine().getStatusCode() / 100 != 2) {
                logger.warn("Unable to delete file " + rf.id + " : " + resp.getStatusLine().getReasonPhrase());
                publishStatus("Unable to delete remote copy of " + rf.name + ". Request returned: "
                        + resp.getStatusLine().getReasonPhrase());
            }
            else {
                publishStatus("Synced local delete of " + rf.name);
            }

        }
        catch (Exception e) {
            request.abort();
            logger.error("Service Unavailable", e);
        }
        finally {
            request.releaseConnection();
        }
    }

    /**
     * Renames the remote file.
     * 
     * @param remoteFileId
     * @param newName
     * @return true if the service accepted the rename
     */
    private boolean renameRemoteFile(Long remoteFileId, String newName) {
        boolean result = false;
        if (logger.isDebugEnabled()) logger.debug("Inside rename with target: " + remoteFileId);
        Client.rateLimiter.acquire();
        HttpPut request = new HttpPut(Client.PORTAL_HOST + "file/" + remoteFileId);

        Map<String, String> map = new HashMap<String, String>();
        map.put("name", newName);

        Gson gson = new Gson();
        String json = gson.toJson(map);

        try {
            request.setEntity(new StringEntity(json, Consts.UTF_8));

            if (logger.isDebugEnabled()) logger.debug("Set body: " + json);
            request.setHeader("content-type", "application/json ; charset=UTF-8");

            HttpResponse resp = Client.executeAuthenticatedRequest(request, prefs);

            try {
                // The early return still runs both finally blocks, so the entity is consumed and
                // the connection released. Any other status or exception yields false.
                if (resp.getStatusLine().getStatusCode() / 100 == 2) {
                    return true;
                }
                logger.error("Unable to rename file. Service returned " + resp.getStatusLine().getReasonPhrase());
            }
            catch (Exception e) {
                throw e;
            }
            finally {
                EntityUtils.consumeQuietly(resp.getEntity());
            }

        }
        catch (Exception e) {
            request.abort();
            logger.error("Service Unavailable", e);
        }
        finally {
            request.releaseConnection();
        }
        return result;
    }

    /**
     * Renames the remote folder.
     * 
     * @param remoteDUID
     * @param newName
     * @return true if the service accepted the rename
     */
    private boolean renameRemoteFolder(String remoteDUID, String newName) {
        boolean result = false;
        if (logger.isDebugEnabled()) logger.debug("Inside rename with target: " + remoteDUID);
        Client.rateLimiter.acquire();
        HttpPut request = new HttpPut(Client.PORTAL_HOST + "folder/" + remoteDUID);

        Map<String, String> map = new HashMap<String, String>();
        map.put("name", newName);

        Gson gson = new Gson();
        String json = gson.toJson(map);

        try {
            request.setEntity(new StringEntity(json, Consts.UTF_8));

            if (logger.isDebugEnabled()) logger.debug("Set body: " + json);
            request.setHeader("content-type", "application/json ; charset=UTF-8");

            HttpResponse resp = Client.executeAuthenticatedRequest(request, prefs);

            try {
                if (resp.getStatusLine().getStatusCode() / 100 == 2) {
                    return true;
                }
                logger.error("Unable to rename folder. Service returned " + resp.getStatusLine().getReasonPhrase());
            }
            catch (Exception e) {
                throw e;
            }
            finally {
                EntityUtils.consumeQuietly(resp.getEntity());
            }

        }
        catch (Exception e) {
            request.abort();
            logger.error("Service Unavailable", e);
        }
        finally {
            request.releaseConnection();
        }
        return result;
    }

    /**
     * Polls for local filesystem events during the gaps between timed sweeps and syncs the changes they describe,
     * including local renames and moves.
     * 
     * @param fileWatcher
     * @param watchedFolderWatchKeys
     * @return true if any events were processed
     * @throws InterruptedException
     */
    private boolean processWatchedEvents(LocalFolder rootFolder, WatchService fileWatcher,
            Map<WatchKey, Path> watchedFolderWatchKeys) throws InterruptedException {

        // Be sure to avoid checkpoint persistence if there were no identified changes.
        boolean processedChanges = false;

        WatchKey eventKey = null;
        // poll waits up to EVENT_POLLING_WAIT_MS for a key. The loop drains every ready key and
        // returns only after a poll times out, so each call takes at least about 500 ms.
        while (fileWatcher != null
                && (eventKey = fileWatcher.poll(EVENT_POLLING_WAIT_MS, TimeUnit.MILLISECONDS)) != null)
        {
            try {
                // Be sure to catch all exceptions so that the key reset gets executed
                Path dir = watchedFolderWatchKeys.get(eventKey);
                // continue still passes through the finally block, so the key is reset even when
                // it is unknown.
                if (dir == null) {
                    logger.error("WatchKey not recognized!!");
                    continue;
                }

                LocalFolder eventDirectory = resolveLocalDir(dir, rootFolder);

                /*
                 * A target folder may be renamed locally after events from that folder were queued. In that case we
                 * have an eventKey without a mapped local folder, so remove it from the polling paths. The next sweep
                 * picks up the change.
                 */
                if (eventDirectory == null || eventDirectory.fgDUID == null) {
                    logger.info("Ignoring event from unmapped or nonexistent folder: " + eventDirectory);

                    // Remove this folder from the polled paths if it's not mapped or a renamed target that won't map
                    eventKey.cancel();
                    watchedFolderWatchKeys.remove(eventKey);

                    // This key is gone so immediately check for another
                    continue;
                }
                // Set as soon as a mapped key is seen, even if every event in it is excluded or
                // ignored, so the caller may persist without any real change.
                processedChanges = true;

                List<WatchEvent<?>> deletedEvents = new ArrayList<WatchEvent<?>>();
                List<WatchEvent<?>> createdEvents = new ArrayList<WatchEvent<?>>();
                List<WatchEvent<?>> modifiedEvents = new ArrayList<WatchEvent<?>>();

                // Events are grouped per key, which is one watched directory. A move between two
                // folders arrives as a delete under one key and a create under another, so the two
                // are never paired. The create is uploaded as new and the delete is left for the
                // next sweep.
                for (WatchEvent<?> event : eventKey.pollEvents()) {
                    // Doesn't handle overflow event, treat as normal pending
                    WatchEvent.Kind<?> kind = event.kind();

                    // Deletes are processed first so that following creates can be matched to them as renames/moves.
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        createdEvents.add(event);
                    }
                    else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                        modifiedEvents.add(event);
                    }
                    else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        deletedEvents.add(event);
                    }
                }

                List<WatchEvent<?>> orderedEvents = new ArrayList<WatchEvent<?>>();
                orderedEvents.addAll(deletedEvents);
                orderedEvents.addAll(createdEvents);
                orderedEvents.addAll(modifiedEvents);

                // Deleted files are keyed by md5. Two files with identical content deleted in one
                // batch keep only the later one as a rename candidate.
                Map<String, LocalFile> deletedFilesByHash = new HashMap<String, LocalFile>();
                // Folder renames are paired in arrival order. The first created folder is matched
                // with the first deleted folder of the same batch, without comparing contents.
                LinkedList<LocalFolder> deletedFoldersByOrder = new LinkedList<LocalFolder>();

                for (WatchEvent<?> event : orderedEvents) {
                    // Doesn't handle overflow event, treat as normal pending
                    WatchEvent.Kind kind = event.kind();

                    // Get the target of the event from the directory path we're watching
                    Path srcName = (Path) event.context();
                    Path eventSourcePath = dir.resolve(srcName);
                    File eventSource = eventSourcePath.toFile();
                    // The name is normalized before the exclusion check and the last-sweep
                    // lookups.
                    String eventSourceName = UnicodeSupportingFile.normalizeString(eventSource.getName());

                    // Ignore any events for files which match exclusion patterns
                    if (matchesLocalExclusion(eventSourceName)) {
                        if (logger.isDebugEnabled()) logger.debug("Ignoring event for excluded file " + eventSourceName);
                        continue;
                    }

                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        if (eventSource.isFile()) {
                            LocalFile newFile = new LocalFile(eventDirectory, eventSource, this);

                            // Determine if pending deletes include a matching hash, indicating a likely local move
                            LocalFile deletedFile = deletedFilesByHash.remove(newFile.md5);

                            if (deletedFile == null) {
                                if (logger.isDebugEnabled()) logger.debug("Processing created event for new file: "
                                        + eventSourceName);
                                // Treat as new upload
                                if (newFile.exists()) {
                                    // Locking occurs here
                                    try {
                                        boolean uploaded = uploadFile(eventDirectory, newFile);
                                        // Only update the cache if we uploaded the file... otherwise was locked
                                        if (uploaded) eventDirectory.recordSweptFile(newFile);
                                    }
                                    catch (Exception e) {
                                        logger.error("Unable to upload new file via event", e);
                                        continue;
                                    }
                                }
                                else {
                                    // The file was removed again before this event was processed
                                    logger.warn("Ignoring queued create file event for file that does not exist!");
                                    continue;
                                }
                            }
                            else if (!deletedFile.getName().equals(newFile.getName())) {
                                if (logger.isDebugEnabled()) logger.debug("Processing created event for file that was renamed: " + deletedFile.getName() + " -> " + eventSourceName);

                                // Remote rename this rather than delete & upload new
                                if (renameRemoteFile(deletedFile.id, newFile.getName())) {
                                    eventDirectory.removeSweptFile(deletedFile);
                                    eventDirectory.recordSweptFile(newFile);
                                }
                                else {
                                    logger.warn("Unable to rename remote file. Initiating sweep to re-sync.");
                                    throw new InterruptedException();
                                }
                            }
                            else {
                                if (logger.isDebugEnabled()) logger.debug("Processing created event for file that was deleted & recreated: " + deletedFile.getName() + " -> " + eventSourceName);

                                // Overwrite remote as same deleted file got recreated
                                if (newFile.exists()) {
                                    // Locking occurs here
                                    try {
                                        boolean uploaded = uploadFile(eventDirectory, newFile);
                                        // Only update the cache if we uploaded the file... otherwise was locked
                                        if (uploaded) eventDirectory.recordSweptFile(newFile);
                                    }
                                    catch (Exception e) {
                                        logger.error("Unable to upload recreated file via event", e);
                                        continue;
                                    }
                                }
                                else {
                                    // The file was removed again before this event was processed
                                    logger.warn("Ignoring queued recreated file event for file that does not exist!");
                                    continue;
                                }
                            }
                        }
                        else if (eventSource.isDirectory()) {

                            LocalFolder deletedFolder = deletedFoldersByOrder.poll();

                            if (deletedFolder == null) {
                                LocalFolder newFolder = new LocalFolder(eventSource.getAbsolutePath());
                                // The folder is created remotely with a fresh random DUID and
                                // recorded in the parent's sweep record. Files already inside it
                                // are left for the next sweep.
                                if (!eventDirectory.folderPresentOnLastSweep(newFolder.getName())) {
                                    // There are new folders but the last sweep didn't contain this new one
                                    if (logger.isDebugEnabled())
                                        logger.debug("This folder created event does not appear to part of a rename"
                                                + " operation. So sync the new folder now by creating it remotely");
                                    mkdir(newFolder, eventDirectory.fgDUID, fileWatcher, watchedFolderWatchKeys);
                                    eventDirectory.recordSweptFolder(newFolder);
                                }
                                else {
                                    // This is just a second (or more) mkdir event for the same folder
                                    if (logger.isDebugEnabled()) logger.debug("Ignoring duplicate queued mkdir event.");
                                    continue;
                                }
                            }
                            else {
                                // The same set of events being processed includes a folder delete event to compare with
                                LocalFolder newFolder = new LocalFolder(eventSource.getAbsolutePath(), deletedFolder);
                                if (!eventDirectory.folderPresentOnLastSweep(newFolder.getName())) {
                                    if (logger.isDebugEnabled())
                                        logger.debug("Processing a folder created event immediately after (same eventKey poll set) another was deleted from the same parent. Assuming this is a rename operation.");

                                    if (renameRemoteFolder(newFolder.fgDUID, newFolder.getName())) {
                                        eventDirectory.removeSweptFolder(deletedFolder);
                                        eventDirectory.recordSweptFolder(newFolder);
                                    }
                                    else {
                                        logger.warn("Unable to rename remote folder. Initiating sweep to re-sync.");
                                        throw new InterruptedException();
                                    }
                                }
                                else {
                                    // This is just a second (or more) mkdir event for the same folder
                                    if (logger.isDebugEnabled()) logger.debug("Ignoring duplicate queued mkdir event.");
                                    continue;
                                }
                            }
                        }
                        else {
                            if (logger.isDebugEnabled())
                                logger.debug("Ignoring queued create event for a non-normal file that is not a directory: "
                                        + eventSource.getAbsolutePath());
                        }
                    }
                    else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                        // Only files with a last-sweep record are handled. For those, an upload
                        // happens only when the hash differs, so repeated modify events for
                        // content already recorded do nothing.
                        if (eventSource.isFile()) {
                            // retrieve previous hash
                            LocalFile previousFile = eventDirectory.resolveFileFromLastSweep(eventSourceName);

                            if (previousFile != null) {
                                LocalFile newFile = new LocalFile(eventDirectory, eventSource, this);
                                if (!newFile.md5.equals(previousFile.md5)) {
                                    // Locking happens here
                                    if (logger.isDebugEnabled()) logger.debug("Processing modified event for file with new md5: " + eventSourceName);
                                    boolean uploaded = uploadFile(eventDirectory, newFile);
                                    // Only update the cache if we uploaded the file... otherwise was locked
                                    if (uploaded) eventDirectory.recordSweptFile(newFile);
                                }
                                else {
                                    if (logger.isDebugEnabled())
                                        logger.debug("Received modified event for file with unmodified content. Ignoring.");
                                }
                            }
                            else {
                                logger.warn("Attempted to process modification event for unknown file: "
                                        + eventSourceName);
                            }
                        }
                        else {
                            if (logger.isDebugEnabled()) logger.debug("Ignoring modified event for folder: "
                                    + eventSourceName);
                        }
                    }
                    else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        // retrieve previous hash
                        LocalFile deletedFile = eventDirectory.resolveFileFromLastSweep(eventSourceName);

                        // A delete is only queued when the file is really gone. Queued deletes
                        // never act on their own: an unmatched delete is resolved by the next
                        // sweep, which sees the file missing and deletes the remote copy.
                        if (deletedFile != null && !deletedFile.exists()) {
                            // Queue this for matching with a create event later in this event pass
                            if (logger.isDebugEnabled()) logger.debug("Recording deleted event for file: " + eventSourceName);
                            deletedFilesByHash.put(deletedFile.md5, deletedFile);
                            continue;
                        }

                        LocalFolder deletedFolder = eventDirectory.resolveFolderFromLastSweep(eventSourceName);

                        if (deletedFolder != null && !deletedFolder.exists()) {
                            // Queue this for matching with a create event later in this event pass
                            if (logger.isDebugEnabled()) logger.debug("Recording deleted event for folder: "
                                    + eventSourceName);
                            deletedFoldersByOrder.add(deletedFolder);
                            continue;
                        }
                    }

                }// End for each key in the event set
            }
            catch (InterruptedException ie) {
                // Bubble to the regular interrupted state
                throw ie;
            }
            catch (Exception e) {
                logger.error("Unable to process a queued event.", e);
            }
            finally {
                // Reset the key to signal we have processed it and can process any incoming events of this type.
                // The reset method returns false when the key is no longer valid, so we'll remove invalid keys this
                // way.
                boolean valid = eventKey.reset();
                if (!valid) {
                    // Stop tracking the path of an invalid key
                    watchedFolderWatchKeys.remove(eventKey);
                }
            }
        }// End while responding to queued events

        return processedChanges;
    }

    /**
     * Searches for the local folder matching the directory of an event by walking down from the root folder.
     * 
     * @param eventDir
     * @param rootFolder
     * @return the matching local folder, or null if none was found
     * @throws IOException if the event directory is outside the swept tree
     */
    private LocalFolder resolveLocalDir(Path eventDir, LocalFolder rootFolder) throws IOException {
        String absPathEventParent = eventDir.toFile().getAbsolutePath();
        String absPathRootFolder = rootFolder.getAbsolutePath();

        // This is a plain string prefix test on absolute paths.
        if (!absPathEventParent.startsWith(absPathRootFolder)) {
            // This is baffling
            throw new IOException("Somehow an event was generated outside of the tree we are sweeping.");
        }

        LocalFolder currentFolder = rootFolder;
        Path sweepRootPath = rootFolder.toPath();
        // The walk starts at the first path element below the root. Example: root /home/u/sync has
        // 3 names and event dir /home/u/sync/A/B has 5, so "A" is looked up at index 3 and "B" at
        // index 4. An event dir equal to the root returns the root itself.
        int depthIndex = sweepRootPath.getNameCount();
        int eventPathDepth = eventDir.getNameCount();
        logger.debug("Seeking " + eventDir.toString() + " [" + eventPathDepth + "] under "
                + sweepRootPath.toString() + " [" + depthIndex + "]");

        while (depthIndex < eventPathDepth) {
            Path subDirPath = eventDir.getName(depthIndex);
            LocalFolder found = currentFolder.getFolders().get(subDirPath.getFileName().toString());
            // null when an intermediate folder is not in the cached listing, for example after a
            // local rename. The caller then cancels the key.
            if (found == null) {
                logger.warn("Unable to find [" + subDirPath.getFileName() + "] under ["
                        + currentFolder.getAbsolutePath() + "] : " + currentFolder.getFolders());
                return null;
            }
            currentFolder = found;
            depthIndex++;
        }

        return currentFolder;
    }

    /**
     * Creates a local folder for the remote folder and watches it.
     * 
     * @param target
     * @param parentPath
     * @param fileWatcher
     * @param watchedFolderWatchKeys
     * @return the new local folder, or null if it could not be created
     * @throws IOException
     */
    private LocalFolder mkdir(FolderGridFolder target, String parentPath, WatchService fileWatcher,
            Map<WatchKey, Path> watchedFolderWatchKeys)
 throws IOException {
        if (!isChildName(target.getName())) {
            publishStatus("Unable to create local folder for remote folder [" + target.getName()
                    + "] because its name is not a valid folder name.");
            return null;
        }
        String targetName = parentPath + File.separator + target.getName();
        File tmp = new File(targetName);
        // A remote folder takes precedence over a local file of the same name.
        if (tmp.exists() && tmp.isFile() && tmp.delete()) {
            publishStatus("Removed local file [" + targetName + "] to create existing folder of the same name.");
        }
        try {
            LocalFolder newLocalDir = new LocalFolder(targetName);
            logger.debug("Inside mkdir with target: " + newLocalDir.getAbsolutePath());

            // mkdir fails when the path already exists or the parent is missing. The caller then
            // gets null and skips the folder.
            if (newLocalDir.mkdir()) {
                registerActivityWatch(newLocalDir.toPath(), fileWatcher, watchedFolderWatchKeys);
                return newLocalDir;
            }
        }
        catch (InvalidPathException ipe) {
            String msg = "Unable to create local folder [" + targetName
                    + "]. Check that the folder name is valid: " + ipe.getMessage();
            if (targetName.endsWith(" ")) {
                msg = "Unable to create local folder [" + targetName
                        + "] because it ends with a space which is not allowed on your workstation's filesytem. "
                        + "Please rename the folder using the FolderGrid WebApp before attempting to sync it locally.";
            }
            publishModalWarning(msg);
            return null;
        }
        catch (IOException ie) {
            String msg = "Unable to create local folder [" + targetName
                    + "]. Check that the folder name is valid and verify you have appropriate "
                    + "local drive permissions: " + ie.getMessage();
            publishModalWarning(msg);
            return null;
        }
        return null;
    }

    /**
     * Recursively uploads a folder. If the requisite remote folder creation fails, all should fail.
     * 
     * @param parent
     * @param target
     * @param fileWatcher
     * @param watchedFolderWatchKeys
     * @return true if the folder and all its contents were uploaded
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InterruptedException
     */
    private boolean uploadFolder(LocalFolder parent, LocalFolder target, WatchService fileWatcher,
            Map<WatchKey, Path> watchedFolderWatchKeys)
 throws IOException,
            NoSuchAlgorithmException, InterruptedException {
        // The remote folder must be created first. If that fails nothing inside is attempted.
        // Later failures set false but the remaining files and folders are still tried.
        boolean result = false;

        // create target on server
        if (mkdir(target, parent.fgDUID, fileWatcher, watchedFolderWatchKeys)) {
            // default if no failure
            result = true;

            Map<String, LocalFile> localFiles = target.getFiles(this);
            for (LocalFile lf : localFiles.values()) {

                // Check for any local exclusions
                if (matchesLocalExclusion(lf.getName())) {
                    if (logger.isDebugEnabled()) logger.debug("Filename matched a local exclusion - skipping.");
                    continue;
                }

                if (!uploadFile(target, lf)) {
                    result = false;
                }
            }

            Map<String, LocalFolder> localFolders = target.getFolders();
            for (LocalFolder lf : localFolders.values()) {
                if (!uploadFolder(target, lf, fileWatcher, watchedFolderWatchKeys)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Creates the remote folder for a local folder, assigning it a new DUID.
     * 
     * @param target
     * @param parentDuid
     * @param fileWatcher
     * @param watchedFolderWatchKeys
     * @return true if the remote folder was created or already exists
     */
    private boolean mkdir(LocalFolder target, String parentDuid, WatchService fileWatcher,
            Map<WatchKey, Path> watchedFolderWatchKeys) {
        if (target != null) {
            // prepare DUID so that we can recurse with it
            target.fgDUID = UUID.randomUUID().toString();

            if (logger.isDebugEnabled()) logger.debug("Inside mkdir with target: " + target.fgDUID);
            Client.rateLimiter.acquire();
            HttpPut request = new HttpPut(Client.PORTAL_HOST + "folder/" + target.fgDUID);
            Map<String, String> map = new HashMap<String, String>();
            map.put("parentDuid", parentDuid);
            map.put("name", target.getName());
            Gson gson = new Gson();
            String json = gson.toJson(map);

            try {
                request.setEntity(new StringEntity(json, Consts.UTF_8));

                if (logger.isDebugEnabled()) logger.debug("Set body: " + json);
                request.setHeader("content-type", "application/json ; charset=UTF-8");

                HttpResponse resp = Client.executeAuthenticatedRequest(request, prefs);
                try {
                    if (resp.getStatusLine().getStatusCode() / 100 == 2) {
                        publishStatus("Created new remote folder [" + target.getName() + "]");
                        // Register new folder so it can be watched
                        registerActivityWatch(target.toPath(), fileWatcher, watchedFolderWatchKeys);
                        return true;
                    }
                    else if (resp.getStatusLine().getStatusCode() == 409) {
                        return true;
                    }
                    else if (resp.getStatusLine().getStatusCode() == 403) {
                        publishStatus("Denied permission to create folder [" + target.getName() + "]");
                        return false;
                    }

                    publishStatus("Unable to create folder [" + target.getName() + "] : "
                            + resp.getStatusLine().getReasonPhrase());
                    logger.error("Unable to mkdir. Service returned " + resp.getStatusLine().getReasonPhrase());
                }
                catch (Exception e) {
                    throw e;
                }
                finally {
                    EntityUtils.consumeQuietly(resp.getEntity());
                }
            }
            catch (Exception e) {
                // Exceptions are swallowed, so the caller sees false.
                request.abort();
                logger.error("Service Unavailable", e);
            }
            finally {
                request.releaseConnection();
            }
        }
        return false;
    }

    /**
     * Creates a temporary file to buffer downloads into.
     * 
     * @return the buffer file
     * @throws FileNotFoundException if no temporary file could be created
     */
    private File createBufferFile()
 throws FileNotFoundException {
        try {
            // Downloads are written here first, so a partial or corrupt transfer never replaces
            // the local copy. The working directory is the fallback.
            return File.createTempFile("fgsnyc", "buffer");
        }
        catch (Throwable ignore) {
            // Fall back to the working directory if the default temporary directory is unusable
            try {
                return File.createTempFile("fgsnyc", "buffer",
                        new File(Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize().toString()));
            }
            catch (Throwable t) {
                throw new FileNotFoundException(
                        "Unable to open temporary file on your system. Ensure you are running the latest version"
                                + " of Oracle's Java and that your system drive has sufficient free space.");
            }
        }
    }

    /**
     * Downloads the remote file into the local folder.
     * 
     * @param localFolder
     * @param remoteFile
     * @return the new local file, or null if it was not downloaded
     * @throws IOException
     * @throws InterruptedException
     * @throws NoSuchAlgorithmException
     */
    private LocalFile downloadFile(LocalFolder localFolder, FolderGridFile remoteFile)
 throws IOException,
            InterruptedException, NoSuchAlgorithmException
    {
        if (logger.isDebugEnabled()) logger.debug("Downloading " + remoteFile.name);
        LocalFile result = null;

        Client.rateLimiter.acquire();
        HttpGet request = new HttpGet(Client.PORTAL_HOST + "file/" + remoteFile.id);

        if (!isChildName(remoteFile.name)) {
            publishStatus("The remote file name [" + remoteFile.name + "] is not a valid file name so it will be skipped.");
            return result;
        }

        File nativeFile = new File(localFolder.getAbsolutePath(), remoteFile.name);

        // Handle the edge case of a 0 length file
        if (remoteFile.size <= 0) {
            try {
                if (!nativeFile.exists()) {
                    nativeFile.createNewFile();
                }
                LocalFile newFile = new LocalFile(localFolder, nativeFile, this);
                newFile.setLastModified(remoteFile.lastmodified);
                result = newFile;
            }
            catch (Throwable tEmpty) {
                publishStatus("Unable to create empty file [" + nativeFile.getAbsolutePath() + "] so it will be skipped.");
                // e.g. permissions
                result = null;
            }
            return result;
        }

        // Skip remote files the user may not read
        if (!remoteFile.isReadable) {
            publishStatus("You do not have permission to read remote file [" + remoteFile.name + "] so it will be skipped.");
            return result;
        }

        /*
         * Make sure potential permission issues are caught prior to GET request. For a new file we just need to make
         * sure we can create in the target folder.
         */
        if (nativeFile.exists()) {
            // File exists - make sure it can be overwritten
            if (!nativeFile.isDirectory()) {
                if (!nativeFile.canWrite() && !nativeFile.setWritable(true)) {
                    publishModalWarning("You do not have permission to overwrite the existing local file ["
                            + remoteFile.name + "] so it can not be updated.");
                    return result;
                }
            }
            else {
                publishWarning("Removing local folder [" + nativeFile.getAbsolutePath()
                        + "] and replacing it with existing remote file of the same name.");
                FileUtils.deleteQuietly(nativeFile);
            }
        }
        else {
            // Newly created file
            File parentDir = new File(nativeFile.getParent());
            if (!parentDir.isDirectory()) {
                publishModalWarning("Path parsing error. The target [" + parentDir.getAbsolutePath() + "] is not a writable"
                        + " folder.\nThe filename [" + remoteFile.name + "] contains a character not supported"
                        + " by your local filesystem.\nYou must rename this file to sync it locally.");
                return result;
            }

            if (!parentDir.canWrite() && !parentDir.setWritable(true)) {
                publishModalWarning("You do not have permission to write to the parent folder for ["
                        + nativeFile.getAbsolutePath() + "] so it can not be created.");
                return result;
            }
        }

        try {
            File bufferFile = createBufferFile();
            OutputStream out = new FileOutputStreamWithProgress(this, remoteFile.size, bufferFile, false);

            /*
             * The download is a two step process where the service first returns a redirect to the content location.
             */
            try {
                // Only a 302 leads to a transfer. The content location is then fetched through
                // executeUnAuthenticatedRequest. A 403 marks the file unreadable, and anything
                // else is an error.
                HttpResponse resp = Client.executeAuthenticatedRequest(request, prefs);
                // The body is consumed so the connection can be released before following the
                // redirect.
                EntityUtils.consumeQuietly(resp.getEntity());

                if (resp.getStatusLine().getStatusCode() == 302) {
                    // Found/Redirect
                    request.releaseConnection();
                    // A missing Location header throws here and is handled as a failed download.
                    request = new HttpGet(resp.getLastHeader("Location").getValue());

                    publishStatus("Downloading " + remoteFile.name);

                    resp = Client.executeUnAuthenticatedRequest(request);
                    try {
                        if (resp.getStatusLine().getStatusCode() / 100 == 2) {
                            resp.getEntity().writeTo(out);
                            // The stream is closed before hashing so every byte is on disk.
                            IOUtils.closeQuietly(out);

                            // Validate by hashing the buffered write before moving the tmp file.
                            String bufferHash = LocalFile.computeHash(bufferFile, this);
                            // On mismatch the exception leaves result null, and the finally block
                            // deletes the buffer.
                            if (!bufferHash.equals(remoteFile.md5)) {
                                throw new Exception(
                                        "Newly fetched file was corrupted during download - md5 hashes did not match.");
                            }

                            // Move the verified buffer into place.
                            try {
                                // Without ATOMIC_MOVE, a move across file systems, such as from a
                                // temp dir on another volume, falls back to copy and delete.
                                Path relocatedBuffer = Files.move(bufferFile.toPath(),
                                        nativeFile.toPath(),
 StandardCopyOption.REPLACE_EXISTING);
                                LocalFile newFile = new LocalFile(localFolder, relocatedBuffer.toFile(), bufferHash, this);
                                // Matching times keep the next sweep from seeing this copy as
                                // locally newer.
                                newFile.setLastModified(remoteFile.lastmodified);
                                publishStatus("Successfully downloaded " + remoteFile.name);
                                // The remote id lets later renames and deletes be matched by id.
                                newFile.id = remoteFile.id;
                                setLocalPermissions(remoteFile, newFile);
                                result = newFile;
                            }
                            catch (IOException ie) {
                                // Provide this feedback as we want this to appear as an app limitation and not client
                                // error
                                throw new Exception("Unable to create local copy of downloaded remote file: "
                                        + ie.getMessage());
                            }
                            catch (InvalidPathException ipe) {
                                throw new Exception("The filename [" + nativeFile.toPath()
                                        + "] is not valid for your system. You must rename this file before "
                                        + "it can be synced locally.");
                            }
                            catch (Throwable e) {
                                throw new Exception(
                                        "Unable to replace existing local copy with the newly downloaded revision: "
                                                + e.getMessage());
                            }
                        }
                        else {
                            EntityUtils.consumeQuietly(resp.getEntity());
                            publishStatus("Unable to download " + remoteFile.name + ". Request returned: "
                                    + resp.getStatusLine().getReasonPhrase());
                        }
                    }
                    catch (InterruptedException ie) {
                        request.abort();
                        throw ie;
                    }
                    catch (Exception e) {
                        EntityUtils.consumeQuietly(resp.getEntity());
                        throw e;
                    }
                }
                else if (resp.getStatusLine().getStatusCode() == 403) {
                    publishStatus("Denied permission to read remote file [" + remoteFile.name + "] so it will be skipped.");
                    remoteFile.isReadable = false;
                }
                else {
                    throw new Exception("Unable to register file for download. Reason Phrase: "
                            + resp.getStatusLine().getReasonPhrase() + " and Status code: "
                            + resp.getStatusLine().getStatusCode());
                }
            }
            catch (InterruptedException ie) {
                request.abort();
                throw ie;
            }
            catch (Exception e) {
                request.abort();
                publishStatus("Unable to download " + remoteFile.name + " : " + e.getLocalizedMessage());
                logger.error("Unable to open stream for downloading file " + remoteFile.id + " : ", e);
            }
            finally {
                // A non-null result means the buffer was already moved, so only a failed download
                // deletes it. The progress display is reset to 0.
                IOUtils.closeQuietly(out);
                if (result == null)
                    if (!FileUtils.deleteQuietly(bufferFile)) bufferFile.deleteOnExit();
                request.releaseConnection();
                publishUploadProgress(0);
            }
        }
        catch (InterruptedException ie) {
            // Bubble to the regular interrupted state
            throw ie;
        }
        catch (final FileNotFoundException fne) {
            publishStatus("The file [" + nativeFile.getAbsolutePath() + "] can not be buffered to your system. "
                    + "Check that you have sufficient free temporary disk space: " + fne.getMessage());
        }
        return result;
    }

    /**
     * Applies the remote file's writability to the newly downloaded local copy.
     * 
     * @param remoteFile
     * @param newFile
     */
    private void setLocalPermissions(FolderGridFile remoteFile, LocalFile newFile) {
        Client.rateLimiter.acquire();
        HttpHead request = new HttpHead(Client.PORTAL_HOST + "file/" + remoteFile.id);
        try {
            HttpResponse resp = Client.executeUnAuthenticatedRequest(request);

            Header writableValue = resp.getFirstHeader("Content-isWritable");
            // A missing header leaves local permissions unchanged. Only "false" in any case makes
            // the file read-only.
            if (writableValue != null) {
                newFile.setWritable( ! "false".equalsIgnoreCase(writableValue.getValue()));
                remoteFile.isWritable = newFile.canWrite();
            }

            EntityUtils.consumeQuietly(resp.getEntity());
        }
        catch (Exception e1) {
            logger.warn("Unable to read permissions for new download", e1);
            request.abort();
        }
        finally {
            request.releaseConnection();
        }
    }

    /**
     * Checks with the service whether the remote copy of the local file has been deleted.
     * 
     * @param localFile
     * @return true if the remote copy is gone or marked as deleted
     */
    private boolean verifyRemoteFileDeleted(LocalFile localFile) {
        Client.rateLimiter.acquire();
        boolean result = false;
        HttpHead request = new HttpHead(Client.PORTAL_HOST + "file/" + localFile.id);
        try {
            HttpResponse resp = Client.executeUnAuthenticatedRequest(request);
            // A 404 or Content-Deleted true confirms the delete. A missing header or any error
            // yields false, and the local file is kept.
            if (resp.getStatusLine().getStatusCode() == 404) {
                // File got purged since last sweep, so we'll delete locally
                result = true;
            }
            else {
                // Check to see if remote has deleted it
                Header isDeletedHeader = resp.getFirstHeader("Content-Deleted");
                EntityUtils.consumeQuietly(resp.getEntity());
                if (isDeletedHeader != null) {
                    result = Boolean.parseBoolean(isDeletedHeader.getValue());
                }
            }
        }
        catch (Exception e1) {
            logger.warn("Unable to read permissions for new download", e1);
            request.abort();
        }
        finally {
            request.releaseConnection();
        }
        return result;
    }

    /**
     * Uploads the local file into the remote folder of the given local folder.
     * 
     * @param localFolder
     * @param lf
     * @return true if the upload succeeded or the content was unchanged
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InterruptedException
     */
    private boolean uploadFile(LocalFolder localFolder, LocalFile lf)
 throws IOException, NoSuchAlgorithmException,
            InterruptedException
    {
        if (logger.isDebugEnabled()) logger.debug("Locking " + lf.getAbsolutePath());
        boolean result = false;
        RandomAccessFile writelock = null;
        File workingCopy = lf;

        try {
            // Lock large files for direct upload rather than buffering a copy
            if (lf.length() > SIZE_30MB) {
                try {
                    writelock = new RandomAccessFile(lf, "rw");
                    publishStatus("Locked [" + lf.getName() + "] for direct upload.");
                }
                catch (Exception ignore) {
                    if (logger.isDebugEnabled()) logger.debug("Unable to obtain write lock for " + lf.getName()
                            + " reverting to buffering.");
                }
            }

            if (writelock == null) {
                workingCopy = File.createTempFile("fgsync", "obuffer");
                Files.copy(lf.toPath(), workingCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                publishStatus("Buffered [" + lf.getName() + "] for upload.");
            }

            // Send provision request for upload to foldergrid
            HttpPut request = new HttpPut(Client.PORTAL_HOST + "file/provision");

            Map<String, String> map = new HashMap<String, String>();
            map.put("name", lf.getName());
            map.put("source-updated", String.valueOf(lf.lastModified()));
            map.put("multipart", "false");
            map.put("parentDuid", localFolder.fgDUID);

            // Use cached version if file was not modified since we calculated last
            if (lf.lastModifiedWhenHashed == lf.lastModified()) {
                map.put("md5", lf.md5);
            }
            else {
                // File was modified - recalculate hash
                map.put("md5", LocalFile.computeHash(workingCopy, this));
            }

            Gson gson = new Gson();
            String json = gson.toJson(map);
            request.setEntity(new StringEntity(json, Consts.UTF_8));
            if (logger.isDebugEnabled()) logger.debug("JSON for Provision PUT: " + json);

            request.setHeader("content-type", "application/json ; charset=UTF-8");
            try {
                Client.rateLimiter.acquire();
                HttpResponse resp = Client.executeAuthenticatedRequest(request, prefs);
                EntityUtils.consumeQuietly(resp.getEntity());
                if (resp.getStatusLine().getStatusCode() == 302) {
                    // Found/Redirect - got URI for upload
                    String provisionedUrl = resp.getLastHeader("Location").getValue();
                    // Record the provisioned id of a new file
                    if (lf.id == null) {
                        // Only a file without an id takes the provisioned id. Files that already
                        // have one keep it, so later renames and deletes matched by id still work.
                        // A missing header or a non-numeric value throws, is caught below, and
                        // makes the upload return false.
                        lf.id = Long.parseLong(resp.getLastHeader("provisioned-id").getValue());
                    }
                    logger.debug("Provisioning Sucessful - uploading to: " + provisionedUrl);
                    // Now send actual content of the file in parts.
                    long totalUploaded = 0;
                    String uploadError = null;
                    int partNum = 1;
                    // Parts go to provisionedUrl/1, /2 and so on, each covering the byte range
                    // [totalUploaded, totalUploaded + partSize). With MAX_SIZE_UPLOAD_PART at
                    // 200,000,000,000 bytes, a 450,000,000,000-byte file is sent as 200e9, 200e9
                    // and 50e9 bytes, and only the first two carry fg-eap. A zero-length working
                    // copy sends no part and still counts as uploaded. After a failed part the
                    // loop stops before the next one.
                    while (totalUploaded < workingCopy.length() && uploadError == null) {
                        request.releaseConnection();
                        request = new HttpPut(provisionedUrl + "/" + partNum);
                        request.setHeader("Content-Type", "binary/octet-stream");
                        long partSize = workingCopy.length() - totalUploaded;

                        // Limit the part size, flagging a true multi-part upload
                        if (partSize > MAX_SIZE_UPLOAD_PART) {
                            partSize = MAX_SIZE_UPLOAD_PART;
                            request.setHeader("fg-eap", "true");
                        }
                        request.setEntity(new RepeatableFileInputStreamEntity(workingCopy, this, totalUploaded, partSize));

                        resp = Client.executeUnAuthenticatedRequest(request);
                        EntityUtils.consumeQuietly(resp.getEntity());
                        // After an error the loop stops before the next part. totalUploaded is
                        // still advanced.
                        if (resp.getStatusLine().getStatusCode() / 100 != 2) {
                            uploadError = resp.getStatusLine().getReasonPhrase();
                            logger.error("Unable to upload " + lf.getAbsolutePath() + " - request returned: "
                                    + resp.getStatusLine().getReasonPhrase());
                        }
                        totalUploaded += partSize;
                        partNum++;
                    }
                    if (uploadError == null) {
                        publishStatus("Upload successful.");
                        result = true;
                    }
                    else
                        publishStatus("Skipping " + lf.getName()
                                + " due to error while uploading. Request returned: " + uploadError);
                }
                else if (resp.getStatusLine().getStatusCode() == 409) {
                    // A 409 on provisioning means the service already has this content.
                    publishStatus("Content unchanged - releasing lock.");
                    result = true;
                }
                else {
                    publishStatus("Unable to provision upload of " + lf.getName() + ". Request returned: "
                            + resp.getStatusLine().getReasonPhrase());
                }
            }
            catch (Exception e) {
                request.abort();
                publishStatus("Unable to complete file upload of " + lf.getName() + " due to " + e.toString());
                logger.error("Unable to complete file upload of " + lf.getAbsolutePath() + " : ", e);
            }
            finally {
                request.releaseConnection();
                publishUploadProgress(0);
            }
        }
        catch (Exception e) {
            publishStatus("Unable to buffer [" + lf.getAbsolutePath() + "] & provision upload.");
            logger.error("Unable to provision file upload of " + lf.getAbsolutePath() + " : ", e);
        }
        finally {
            // release locks
            if (writelock != null) {
                IOUtils.closeQuietly(writelock);
            }
            else if (workingCopy != lf) FileUtils.deleteQuietly(workingCopy);
        }

        // Each upload updates the issue indicator.
        if (result) displayNoIssues();
        else displayIssue();
        return result;
    }

    /**
     * Fetches the remote folder, retrying once after a short pause on an IO failure.
     * 
     * @return the remote folder
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws IOException
     */
    private FolderGridFolder loadRemoteFolder(String fgDUID)
 throws InterruptedException, ExecutionException,
            IOException
    {

        // A target DUID is required
        if (fgDUID == null || fgDUID.trim().length() < 1) throw new IOException("Unable to load a folder with no DUID");

        // One retry after 250 ms. A second IOException propagates to the caller.
        try {
            return Client.fetchFolder(fgDUID, prefs);
        }
        catch (IOException ie) {
            // Back off a moment and retry
            Thread.sleep(250);
            publishStatus("Retrying request after timeout while awaiting response from service at " + new Date());
            return Client.fetchFolder(fgDUID, prefs);
        }
    }

    /* (non-Javadoc)
     * @see
     * com.alvonor.foldergrid.sync.EventBroadcaster#publishUploadProgress(int)
     */
    @Override
    public void publishUploadProgress(int percentComplete) {
        // Every listener gets each message in registration order. With no listeners messages are
        // dropped.
        for (EventListener listener : statusListeners)
            listener.publishUploadProgress(percentComplete);
    }

    /*
     * (non-Javadoc)
     * @see com.alvonor.foldergrid.sync.EventBroadcaster#publishStatus(java.lang.String)
     */
    @Override
    public void publishStatus(String s) {
        for (EventListener listener : statusListeners)
            listener.updateStatusAsync(s);
    }

    /*
     * (non-Javadoc)
     * @see com.alvonor.foldergrid.sync.EventBroadcaster#publishStatistics()
     */
    @Override
    public void publishStatistics() {
        for (EventListener listener : statusListeners)
            listener.updateStatistics(sweptFolderCount, syncedFileCount, fileActionCount);
    }

    /*
     * (non-Javadoc)
     * @see com.alvonor.foldergrid.sync.EventBroadcaster#publishWarning(java.lang.String)
     */
    @Override
    public void publishWarning(String s) {
        for (EventListener listener : statusListeners)
            listener.publishWarning(s);
    }

    /**
     * Passes a modal warning to all listeners.
     */
    public void publishModalWarning(String s) {
        for (EventListener listener : statusListeners)
            listener.publishModalWarning(s);
    }

    /**
     * Tells all listeners to show that there is an issue.
     */
    public void displayIssue() {
        for (EventListener listener : statusListeners)
            listener.displayIssue();
    }

    /**
     * Tells all listeners to show that there are no issues.
     */
    public void displayNoIssues() {
        for (EventListener listener : statusListeners)
            listener.displayNoIssues();
    }

    /*
     * (non-Javadoc)
     * @see com.alvonor.foldergrid.sync.EventBroadcaster#registerSweeperListener(com.alvonor.foldergrid.sync.EventListener)
     */
    @Override
    public void registerSweeperListener(EventListener statusListener) {
        statusListeners.add(statusListener);
    }

}// End class Sweeper
