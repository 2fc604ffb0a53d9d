package com.velrevio.quickresume.utils.DropboxUtil.core.api.files;

import java.util.List;

/**
 * Stand-in for the Dropbox SDK's folder listing: the files and sub-folders of one folder of the
 * stand-in's local folder. The list is the caller's to reorder.
 */
public class ListFolderResult {
    private final List<DropboxEntry> entries;

    public ListFolderResult(List<DropboxEntry> entries) {
        this.entries = entries;
    }

    public List<DropboxEntry> getEntries() {
        return entries;
    }
}
