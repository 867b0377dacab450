/*
 * Holds one remote entry's metadata parsed from a JSON object: id, size, name, checksum,
 * timestamp, version flag and permission flags. The constructor fills each field from its key when
 * present and otherwise from a default. The fields are package-private, so FolderGridFolder reads
 * and updates them directly.
 */
package com.alvonor.foldergrid.sync;

import com.google.gson.JsonObject;

import org.apache.log4j.Logger;

public class FolderGridFile {

    /**
     * Uses the runtime class, so a FolderGridFolder logs under its own class name.
     */
    protected final Logger logger = Logger.getLogger(this.getClass());

    Long id;

    long size = 0l;

    long lastmodified = 0l;

    String name;

    String md5;

    boolean hasVersions = true;

    boolean isACLReadable = true;

    boolean isACLWritable = true;

    boolean isWritable = true;

    boolean isReadable = true;

    boolean isRemovable = true;

    public FolderGridFile(JsonObject fileData){
        // Missing id, name or md5 become null, missing size and source-updated become 0, missing
        // hasVersions becomes false, and missing permission flags become true.
        this.id = fileData.has("id")?fileData.get("id").getAsLong():null;
        this.size = fileData.has("size")?fileData.get("size").getAsLong():0l;
        // Names pass through UnicodeSupportingFile.normalizeString before storage, and this stored
        // form is the key that FolderGridFolder maps and compares by.
        this.name = fileData.has("name")? UnicodeSupportingFile
                .normalizeString(fileData.get("name").getAsString()):null;
        this.md5 = fileData.has("md5")?fileData.get("md5").getAsString():null;
        this.lastmodified = fileData.has("source-updated")? fileData
                .get("source-updated").getAsLong():0l;
        this.hasVersions = fileData.has("hasVersions")? fileData
                .get("hasVersions").getAsBoolean():false;
        this.isACLReadable = fileData.has("isACLReadable")? fileData
                .get("isACLReadable").getAsBoolean():true;
        this.isACLWritable = fileData.has("isACLWritable")? fileData
                .get("isACLWritable").getAsBoolean():true;
        this.isWritable = fileData.has("isWritable")? fileData.get("isWritable")
                .getAsBoolean():true;
        this.isReadable = fileData.has("isReadable")? fileData.get("isReadable")
                .getAsBoolean():true;
        this.isRemovable = fileData.has("isRemovable")? fileData
                .get("isRemovable").getAsBoolean():true;
    }

    public String getName() {
        return this.name;
    }

    public boolean isReadable() {
        return isReadable;
    }

    public boolean isWritable() {
        return isWritable;
    }

    public boolean isRemovable(){
        return isRemovable;
    }

    public long getLastModified() {
        return lastmodified;
    }

    /**
     * Sets the value without checks and returns true in every case.
     */
    public boolean setLastmodified(long newTime) {
        this.lastmodified = newTime;
        return true;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        // Includes the logger's own string form along with every field.
        return "FolderGridFile [logger=" + logger + ", id=" + id + ", size="
                + size + ", lastModified=" + lastmodified + ", name=" + name
                + ", md5=" + md5 + ", hasVersions=" + hasVersions
                + ", isACLReadable=" + isACLReadable + ", isACLWritable="
                + isACLWritable + ", isWritable=" + isWritable
                + ", isReadable=" + isReadable + ", isRemovable=" + isRemovable
                + "]";
    }
}
