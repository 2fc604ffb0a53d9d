package com.velrevio.quickresume.utils.DropboxUtil.core.api.files;

/**
 * Stand-in for the Dropbox SDK's folder metadata: a sub-folder of the stand-in's local folder.
 */
public class DropboxFolder extends DropboxEntry {

    public DropboxFolder(String name, String path) {
        super(name, path);
    }
}
