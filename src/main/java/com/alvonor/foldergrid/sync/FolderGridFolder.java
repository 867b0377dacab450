/*
 * Builds a folder tree from a JSON object, reusing FolderGridFile parsing for its own metadata and
 * recursing into each entry of "folders" to build child folders keyed by name. Files from "files",
 * and from later pages added through addPaginatedFiles, collect in one list. getLatestVersions
 * reduces that list to one file per name, and removeFolderByDuid detaches a child by its duid.
 */
package com.alvonor.foldergrid.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderGridFolder extends FolderGridFile {

    List<FolderGridFile> files = null;

    Map<String, FolderGridFolder> folders = null;

    String duid = null;

    String eTag = null;

    boolean tooManyFiles = false;

    public FolderGridFolder(JsonObject json) {
        super(json);
        if (json.has("etag")) {
            eTag = json.get("etag").getAsString();
        }
        files = new ArrayList<>();
        folders = new HashMap<>();
        tooManyFiles = json.has("tooManyFiles")? json.get("tooManyFiles").getAsBoolean():false;
        duid = json.has("duid")? json.get("duid").getAsString():null;
        // A parsable RFC 1123 "updated" value replaces the timestamp taken from source-updated; a
        // parse failure is ignored and keeps that earlier value.
        if (json.has("updated") && json.get("updated").getAsString()!=null) {
            try {
                this.lastmodified = Client.parseFromRFC1123(json.get("updated").getAsString()).getTime();
            } catch (Exception e) {
            }
        }
        if (json.has("files")) {
            JsonArray fileList = json.get("files").getAsJsonArray();
            for (JsonElement f: fileList) {
                files.add(new FolderGridFile(f.getAsJsonObject()));
            }
        }
        FolderGridFolder tmpFolder = null;
        if (json.has("folders")) {
            JsonArray folderList = json.get("folders").getAsJsonArray();
            for (final JsonElement folder: folderList) {
                //create a stub folder object from the child's JSON.
                final JsonObject folderNode = folder.getAsJsonObject();
                if (logger.isDebugEnabled()) {
                    logger.debug("Populating child folder with stub: " + folderNode.toString() );
                }
                tmpFolder = new FolderGridFolder(folderNode);
                // Children with the same name overwrite one another, so only the last one listed
                // stays in the map.
                folders.put(tmpFolder.name, tmpFolder);
            }
        }
    }

    /**
     * Appends another page of files to the same list and returns how many this page held, or 0
     * when it has no files key.
     */
    public int addPaginatedFiles(JsonObject json) {
        int fileCount = 0;
        if (json.has("files")) {
            JsonArray fileList = json.get("files").getAsJsonArray();
            for (JsonElement f: fileList) {
                files.add(new FolderGridFile(f.getAsJsonObject()));
            }
            fileCount = fileList.size();
        }
        return fileCount;
    }

    public Map<String, FolderGridFile> getLatestVersions() {
        Map<String, FolderGridFile> latest = new HashMap<String, FolderGridFile>();
        for (final FolderGridFile tmp: files) {
            FolderGridFile existing = latest.get(tmp.name);
            // Keeps the newest file per name, and on equal timestamps the first one seen wins;
            // times 200 then 100, or 100 then 200, both end with the 200 one.
            if (existing!=null && (existing.lastmodified >= tmp.lastmodified)) {
                logger.warn("LatestVersions replacing " + existing + " with " + tmp + " - filenames should be unique now!");
                continue;
            }
            latest.put(tmp.name, tmp);
        }
        return latest;
    }

    public FolderGridFolder removeFolderByDuid(String fgDUID) {
        FolderGridFolder target = null;
        //use values() array to avoid concurrent modification error where folders
        //map has entry added or removed while we are iterating through it.
        final FolderGridFolder[] folderArray =
                folders.values().toArray(new FolderGridFolder[folders.size()]);
        for (FolderGridFolder af : folderArray) {
            if (af.duid!=null && af.duid.equals(fgDUID)) {
                // Removal goes by the child's name; if several children matched, the last one
                // removed is returned, and null means none matched.
                target = folders.remove(af.getName());
            }
        }
        return target;
    }
}
