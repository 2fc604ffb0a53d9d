/*
 * Packs a file, or all files under a directory, into a flat zip, and unpacks such archives. zip
 * names each file entry after the file plus a ".p" suffix and places files from subdirectories at
 * the top level too. unzip removes the last two characters from each file's output path when it
 * extracts. Each output path is resolved canonically and checked to lie inside the output
 * directory before anything is made or written.
 */
package com.velrevio.quickresume.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
    //解压zip文件
    public static void unzip(String zipFileString, String outPathString) throws IOException
    {
        try (ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString))) {
            ZipEntry zipEntry;
            String szName = "";
            // The canonical form resolves "..", ".", and symbolic links, so later prefix checks
            // compare real locations.
            String basePath = new File(outPathString + File.separator).getCanonicalPath();

            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();

                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(outPathString + File.separator + szName);
                    checkInsideDir(basePath, folder);
                    folder.mkdirs();
                }else
                {
                    LogUtils.log("ZIP", outPathString + File.separator + szName);
                    File file = new File(outPathString + File.separator + szName);
                    // Example: the entry photo.jpg.p is written as photo.jpg.
                    int len = file.toString().length();
                    //去掉压缩时添加的".p"后缀
                    String outPath = file.toString().substring(0, len - 2);

                    File outFile = new File(outPath);
                    // The check runs on the trimmed path, the one actually written.
                    checkInsideDir(basePath, outFile);
                    if (!outFile.exists()) {
                        LogUtils.log("ZIP", "Create the file:" + outPathString + File.separator + szName);
                        outFile.getParentFile().mkdirs();
                        outFile.createNewFile();
                    }

                    // Opening the stream empties an existing file, and each read stops at the end
                    // of the current entry, so only this entry's bytes are copied.
                    try (FileOutputStream out = new FileOutputStream(outFile)) {
                        int bytesRead;
                        byte[] buffer = new byte[1024];
                        while ((bytesRead = inZip.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                            out.flush();
                        }
                    }
                }
            }
        }
    }

    private static void checkInsideDir(String basePath, File target) throws IOException
    {
        String targetPath = target.getCanonicalPath();
        // The separator at the end keeps a sibling such as /out/data2 from passing as inside
        // /out/data.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
        {
            // One entry outside the directory aborts the whole unzip, and files already extracted
            // stay in place.
            throw new IOException("Zip entry is outside of the target directory: " + target);
        }
    }

    // 创建zip文件
    public static void zip(String path, String toPath) throws IOException
    {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(toPath))) {
            File fileOrDirectoryToZip = new File(path);

            // A single file gets the flat form's name, its own name with ".p"; a directory's
            // files are named the same way.
            addFileToZip(fileOrDirectoryToZip,fileOrDirectoryToZip.getName() + ".p",out,false);

            // finish writes the zip's central directory, and the try block then closes the file
            // stream.
            out.finish();
        }
    }

    private static void addFileToZip(File toZip, String path, ZipOutputStream out, boolean keepOldFolderStructure) throws IOException
    {
        byte[] buffer = new byte[2048];

        if(toZip.isFile())
        {
            out.putNextEntry(new ZipEntry(path));
            try (FileInputStream in = new FileInputStream(toZip))
            {
                int len;
                while ((len = in.read(buffer)) != -1)
                {
                    out.write(buffer,0,len);
                }
                out.closeEntry();
            }
        }else
        {
            File[] dirFiles = toZip.listFiles();
            // listFiles gives null when the path is not a readable directory; an empty directory
            // gets its own entry only when the folder structure is kept.
            if(dirFiles == null || dirFiles.length == 0)
            {
                if(keepOldFolderStructure)
                {
                    out.putNextEntry(new ZipEntry(path + "/"));
                    out.closeEntry();
                }
            }else
            {
                for (File file:dirFiles)
                {
                    if(keepOldFolderStructure)
                    {
                        ZipUtils.addFileToZip(file,path + "/" + file.getName(),out,keepOldFolderStructure);
                    }else
                    {
                        // Flat names drop the folder, so two files with the same name in different
                        // subdirectories give the same entry name, and putNextEntry then throws a
                        // ZipException.
                        ZipUtils.addFileToZip(file,file.getName() + ".p",out,keepOldFolderStructure);
                    }
                }
            }
        }

    }
}
