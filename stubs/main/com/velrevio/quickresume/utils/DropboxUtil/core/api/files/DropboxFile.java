package com.velrevio.quickresume.utils.DropboxUtil.core.api.files;

import java.util.Date;

/**
 * Stand-in for the Dropbox SDK's file metadata: a file of the stand-in's local folder, with the
 * time it was last written.
 */
public class DropboxFile extends DropboxEntry {
    private final Date modifiedTime;

    public DropboxFile(String name, String path, Date modifiedTime) {
        super(name, path);
        this.modifiedTime = modifiedTime;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }
}
