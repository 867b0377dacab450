/*
 * Wraps a local directory and remembers what the last sweep found in it, so that a later sweep can
 * reuse file signatures for files whose modified stamp has not moved. Only new or changed files
 * are hashed, on a shared thread pool. getFolders and getFiles list the directory and build fresh
 * maps keyed by NFC-normalized name, and they read the cached lists but never write them. The
 * record and remove methods are what change those caches, so a sweep's results must be recorded
 * for the next sweep to benefit. renameChildFolder moves a child directory on disk and re-keys its
 * cached entry, carrying that child's whole cached subtree to the new path.
 */
package com.alvonor.foldergrid.sync;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class LocalFolder extends UnicodeSupportingFile implements Serializable {

	// Remote folder id
	String fgDUID = null;
	
	// Entries seen on the last sweep: a file whose last modified stamp has not changed
	// since it was hashed keeps its cached signature
	private List<LocalFile> 	cachedFiles 	= new ArrayList<LocalFile>();
	/**
	 * Child folders from the last sweep; each holds its own caches, so the cached state forms a
	 * tree that mirrors the directory tree.
	 */
	private List<LocalFolder> 	cachedFolders 	= new ArrayList<LocalFolder>();
	
	static final Logger logger = Logger.getLogger(LocalFolder.class);
	
	/**
	 * A path that does not exist yet is accepted; only an existing non-directory is rejected, so a
	 * folder can be wrapped before it is created.
	 */
	public LocalFolder(String path) throws IOException {
			super(path);
			if (this.exists()){
				if (!this.isDirectory())
					throw new IOException("Attempted to wrap a non-directory [" + path +"] with a LocalFolder!");
			}
	}

	// Copy constructor
	LocalFolder(String path, LocalFolder oldLF) throws IOException {
		// Delegating to this(path) runs the directory check against the new path before any cached
		// state is copied over.
		this(path);
			
		// Deep-copy cached files 
		cachedFiles.clear();
		for (LocalFile oldFile : oldLF.cachedFiles){
			// Each cached file is rebound to this new folder rather than shared with the old one.
			cachedFiles.add(new LocalFile(this, oldFile));
		}
		
		// Deep-copy cached folders
		cachedFolders.clear();
		for (LocalFolder oldFolder : oldLF.cachedFolders){
			// Recursion rebuilds every cached descendant under the new parent path, so renaming
			// "a" to "b" turns a cached "a/x/y" into "b/x/y" with its signatures intact.
			cachedFolders.add(new LocalFolder(this.getAbsolutePath() + File.separator + oldFolder.getName(), oldFolder));
		}
		
		// Copy remote DUID
		fgDUID = oldLF.fgDUID;
	}

	/**
	 * Only readable subdirectories are returned, and a child found in the cache is reused with its
	 * cached state. A null listing, as for a missing or unreadable directory, gives an empty map.
	 */
	public Map<String, LocalFolder> getFolders() throws IOException {
		Map<String, LocalFolder> newSweep = new HashMap<String, LocalFolder>();
		LocalFolder aFolder = null;
		File [] folderListing = listFiles();
		if (folderListing != null) {
			for (File f : folderListing) {
				if (f.isDirectory() && f.canRead()) {
					String normalizedName = UnicodeSupportingFile.normalizeString(f.getName());
					aFolder = findCachedFolderByName(normalizedName);
					if (aFolder == null){
						try {
							aFolder = new LocalFolder(f.getAbsolutePath());
						} catch (Exception e){
							// A child that cannot be wrapped is logged and left out of the result
							// instead of failing the whole sweep.
							logger.error("Unable to create LocalFolder from path that JRE just identified as a Directory: "+f.getAbsolutePath() , e);
							continue;
						}
					}
					newSweep.put(normalizedName, aFolder);
				}
			}
		}
		return newSweep;
	}

	/**
	 * Linear scan in which the first match wins; getName already yields NFC, so the caller must
	 * pass a normalized name for a match.
	 */
	private LocalFolder findCachedFolderByName(String normalizedName) {
		for (LocalFolder f : cachedFolders){
			if (f.getName().equals(normalizedName)){
				return f;
			}
		}
		return null;
	}

	/**
	 * Moves every readable child directory whose normalized name equals currentName. The cache is
	 * re-keyed only when the cached child carries the given remote id.
	 */
	public void renameChildFolder(String duid, String currentName, String newName) throws IOException, TargetExistsException{
		if (newName.equals(currentName))
			return;
		
		// Rejects names such as "", "..", "a/b" or "..\\x" that would leave this folder or reach
		// into a deeper one.
		if (!isSingleNameComponent(newName))
			throw new IOException("Folder name [" + newName + "] is not a plain name inside " + this.getAbsolutePath());
		
		for (File f : listFiles()) {
			if (f.isDirectory() && f.canRead() && UnicodeSupportingFile.normalizeString(f.getName()).equals(currentName)) {
				String newPathName = this.getAbsolutePath()+File.separator+newName;
				if (logger.isDebugEnabled())
					logger.debug("Found existing local " + currentName + " to be renamed as " + newPathName);

				LocalFolder cached = findCachedFolderByName(currentName);
				File newDir = new File(newPathName);
				// With an existing target, equal canonical paths mean both names reach the same
				// directory. For example, renaming "docs" to "Docs" on a case-insensitive file
				// system takes the plain rename branch.
				if (newDir.exists()) {
					// The target exists
					if (newDir.getCanonicalPath().equals(f.getCanonicalPath())){
						// Looks like its just a change of capitalization, we will let the OS support to determine sameness
						if (!f.renameTo(newDir))
							throw new IOException("Unable to rename [" + f.getAbsolutePath() + "] as [" + newPathName + "]");
					} else {
						// If not just a matter of capitalization, lets be extra safe 
						// Copy first, then remove the original
						FileUtils.copyDirectory(f, newDir, true);
						// deleteQuietly never throws, so if the delete fails the original can stay
						// beside the copy, which was merged into the existing target with file
						// dates kept.
						FileUtils.deleteQuietly(f);
					}
				} else {
					// commons-io tries a plain rename first and falls back to copy-then-delete,
					// for example across file systems.
					FileUtils.moveDirectory(f, newDir);
				}
				
				// When the ids differ, the entry under the old name stays in the cache untouched.
				if (cached != null && duid.equals(cached.fgDUID)){
					// Update the entry to reflect new path
					cachedFolders.remove(cached);
					// Replace by a new one
					cachedFolders.add(new LocalFolder(newPathName, cached));
				}
			}
		}
	}	

	/**
	 * The last test compares the name with what File extracts as its final component, so anything
	 * the platform treats as a path with more than one part fails.
	 */
	private static boolean isSingleNameComponent(String name) {
		return name != null && !name.isEmpty()
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}

	/**
	 * A cached entry is reused when it was hashed at or after the file's current modified stamp:
	 * hashed at 1000 with the file still at 1000 means reuse, touched to 1005 means rehash. All
	 * other files are hashed in parallel, and the method blocks until every task ends.
	 */
	public Map<String, LocalFile> getFiles(final Sweeper sweeper) {
		List<Future> futuresList = new ArrayList<Future>();
		Map<String, LocalFile> newSweep= new HashMap<String, LocalFile>();
		
		// Changed files are hashed in parallel
		File[] fileListing = listFiles();
		// A null listing is treated as an empty directory.
		for (final File f : fileListing != null ? fileListing : new File[0]) {
			if (f.isFile() && f.canRead()) {
				String normalizedName = UnicodeSupportingFile.normalizeString(f.getName());

				LocalFile cachedEntry = findCachedFileByName(normalizedName);
				
				if (cachedEntry != null && cachedEntry.lastModifiedWhenHashed >= f.lastModified()){
					// Try to leverage cached signature
					newSweep.put(normalizedName, cachedEntry);
				} else {
					// Submit a task to calculate the local file signature in a separate thread
					futuresList.add(Client.parallelFileHashingService.submit(new Callable(){
						public Object call(){
							LocalFile newEntry = null;
		    				try {
		    					// The new entry is bound to this folder instance and gets the
		    					// sweeper.
		    					newEntry = new LocalFile(LocalFolder.this, f, sweeper);
							} catch (Exception e) {
								logger.error("Unable to create LocalFile for file ["+normalizedName+"]", e);
							}
		    				return newEntry;
						}
					}));
				}			
			}			
		}
		
		// Now, wait for the results
		for (Future future : futuresList) {
			try {
				// get blocks until the hash finishes. A task that failed returns null and is
				// skipped, so that file is absent from this sweep's map.
				LocalFile taskResult = (LocalFile)future.get();
				if (taskResult != null) {
					newSweep.put(taskResult.getName(), taskResult);
				}
			} catch(Exception e) {
				logger.error("Unable to fingerprint local files in parallel", e);
			}
		}
		
		return newSweep;
	}

	private LocalFile findCachedFileByName(String normalizedName) {
		for (LocalFile f : cachedFiles) {
			if (f.getName().equals(normalizedName)) {
				return f;
			}
		}
		return null;
	}
	
	/**
	 * Replaces the cache with a new list, so later changes to the map do not reach it.
	 */
	void recordSweptFolders(Map<String, LocalFolder> localFolders) {
		cachedFolders = Lists.newArrayList(localFolders.values());
	}	

	void recordSweptFolder(LocalFolder localFolder) {
		// No duplicate check, and lookups return the first entry with a matching name.
		cachedFolders.add(localFolder);
	}	

	void removeSweptFolder(LocalFolder localFolder) {
		// Matches by name, so any cached entry with that name is removed, whatever its remote id.
		LocalFolder c = findCachedFolderByName(localFolder.getName());
		if (c != null){
			cachedFolders.remove(c);
		}
	}
	
	public boolean folderPresentOnLastSweep(String name) {	
		return (findCachedFolderByName(name) != null);
	}	

	public void recordSweptFiles(Map<String, LocalFile> localFiles) {
		// Same replace-the-list rule as for folders.
		cachedFiles = Lists.newArrayList(localFiles.values()); 
	}

	void recordSweptFile(LocalFile localFile) {
		cachedFiles.add(localFile); 
	}	
	
	void removeSweptFile(LocalFile localFile) {
		LocalFile c = findCachedFileByName(localFile.getName());
		if (c != null){
			cachedFiles.remove(c);
		}
	}
	
	public int getCachedFilesCount() {
		return cachedFiles.size(); 
	}

	public boolean filePresentOnLastSweep(String name) {
		return (findCachedFileByName(name) != null);
	}

	LocalFile resolveFileFromLastSweep(String name) {
		return findCachedFileByName(name);
	}
	
	LocalFolder resolveFolderFromLastSweep(String name) {
		return findCachedFolderByName(name);
	}	

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines File's path-based hash with the remote id, matching equals, which requires the
		// same path, class and id.
		int result = super.hashCode();
		result = prime * result + ((fgDUID == null) ? 0 : fgDUID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;			
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocalFolder other = (LocalFolder) obj;
		if (fgDUID == null) {
			if (other.fgDUID != null)
				return false;
		} else if (!fgDUID.equals(other.fgDUID))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LocalFolder [fgDUID=" + fgDUID + "] [path=" + getAbsolutePath() + "]";
	}
}
