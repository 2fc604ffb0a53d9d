package com.velrevio.quickresume.utils.DropboxUtil.core.api.files;

/**
 * Stand-in for the Dropbox SDK's entry metadata: one file or folder of the stand-in's local folder
 * (see core.v2.DropboxClient). The path is relative to that folder and starts with "/".
 */
public abstract class DropboxEntry {
    private final String name;
    private final String path;

    public DropboxEntry(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
