package com.velrevio.quickresume.utils.DropboxUtil.core.v2;

import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxEntry;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFile;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFolder;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.ListFolderResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the Dropbox service and its SDK client (DbxClientV2): there is no server here. The
 * "Dropbox" is a folder of this machine, the one the access token names (DropboxAuth makes the
 * token for that folder at sign-in). Dropbox paths are relative to it: "" is the folder itself,
 * "/a/b.zip" a file below it. Listing, upload and download work on that folder's files.
 */
public class DropboxClient {
    private final File root;

    public DropboxClient(String accessToken) {
        root = new File(accessToken);
        // An account's root folder always exists.
        root.mkdirs();
    }

    /**
     * The files and sub-folders directly in the folder at path, by name.
     */
    public ListFolderResult listFolder(String path) throws IOException {
        File folder = path.isEmpty() ? root : new File(root, path);
        File[] children = folder.listFiles();
        if (children == null) {
            throw new FileNotFoundException("path/not_found/: " + path);
        }
        Arrays.sort(children);
        List<DropboxEntry> entries = new ArrayList<>();
        for (File child : children) {
            String childPath = child.getAbsolutePath().substring(root.getAbsolutePath().length());
            if (child.isDirectory()) {
                entries.add(new DropboxFolder(child.getName(), childPath));
            } else {
                entries.add(new DropboxFile(child.getName(), childPath, new Date(child.lastModified())));
            }
        }
        return new ListFolderResult(entries);
    }

    /**
     * Writes the stream to path, replacing a file already there; missing folders are made.
     */
    public DropboxFile upload(InputStream in, String path) throws IOException {
        File target = new File(root, path);
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        return new DropboxFile(target.getName(), path, new Date(target.lastModified()));
    }

    /**
     * Writes the file at path to the stream.
     */
    public void download(String path, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(new File(root, path))) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
