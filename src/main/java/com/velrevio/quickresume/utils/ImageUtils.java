/*
 * Saves, loads, turns and deletes JPEG images kept under the app's databases directory, through
 * one shared instance made on first use. saveBitmap compresses a bitmap into a file there, then
 * copies the EXIF tags of the source image, whose content Uri it first resolves to a file path.
 * loadScaledBitmap decodes a stored file at a reduced sample size and passes it to rotateBitmap,
 * which turns it upright by its EXIF orientation. deleteImage takes the same names, relative to
 * that directory, that saveBitmap and loadScaledBitmap use.
 */
package com.velrevio.quickresume.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class ImageUtils {

    private ImageUtils() {
    }

    private static ImageUtils instance;

    /**
     * Being synchronized, the check and the creation cannot run at the same time on two threads,
     * so both get one instance.
     */
    public static synchronized ImageUtils getInstance() {
        if(instance == null)
        {
            instance = new ImageUtils();
        }

        return instance;
    }

    //保存bitmap至应用目录,并复制Uri对应原图的Exif参数
    public boolean saveBitmap(Context context, Bitmap bitmap, Uri sourceUri, String fName) {

        File dir = new File("/data/data/com.velrevio.quickresume/databases");
        // If the directory can't be made, the FileOutputStream below throws, and the method
        // returns false.
        if (!dir.exists())
            dir.mkdir();
        File file = new File(dir,fName);//将要保存图片的路径

        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG quality runs from 0 to 100, so 20 gives a small, lossy file; compress gives
            // false when writing fails, and that is the value returned.
            boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
            out.flush();
            out.close();

            // Must run after close(), because ExifInterface rewrites the finished file on disk. A
            // Uri that resolves to no path has no tags to copy, and the saved file stays as it is.
            String inputPath = getFilePathFromUri(sourceUri, context);
            if (inputPath != null)
                copyExifTags(inputPath, file.toString());

            return result;
        } catch (Exception e) {
            // Any failure, in writing or in EXIF copying, is only printed and gives false, even
            // when the image file is already on disk.
            e.printStackTrace();
        }

        return false;
    }

    //复制Exif参数
    private void copyExifTags(String inputPath, String outputPath) throws IOException, IllegalAccessException {
        ExifInterface inputFile = new ExifInterface(inputPath);
        ExifInterface outputFile = new ExifInterface(outputPath);
        // Each public field whose name starts with TAG is read as a static tag-name constant, and
        // its value is the attribute key. A tag that is absent in the source keeps its value in
        // the output.
        Field[] fields = ExifInterface.class.getFields();

        LogUtils.log(getClass().getName(), fields.length + "|||" + inputFile);
        for (int i = 0; i < fields.length; i++) {
            String fieldName = fields[i].getName();
            if (!TextUtils.isEmpty(fieldName) && fieldName.startsWith("TAG")) {
                String fieldValue = fields[i].get(ExifInterface.class).toString();
                String attribute = inputFile.getAttribute(fieldValue);
                if (attribute != null)
                    outputFile.setAttribute(fieldValue, attribute);
            }
            LogUtils.log(getClass().getName(), fieldName);
        }
        // All copied tags are written into the output file in this one save.
        outputFile.saveAttributes();
    }

    //根据Uri获取文件路径
    private String getFilePathFromUri(Uri uri, Context context) {
        String filePath = null;
        // Resolves a Uri through the MediaStore DATA column; a Downloads "raw:" id holds its path.
        // Returns null for document authorities other than media and downloads, and for
        // non-content schemes.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            //如果是document类型的uri,则通过document id处理

            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {//如果是MediaProvider的uri

                // Media document ids have the form type:number, so the part after the colon is the
                // image row's _ID.
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                filePath = queryFilePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {//如果是DownloadsProvider的uri

                // Downloads document ids are a plain number, or on recent devices "raw:" and the
                // file's path, or "msf:" and its MediaStore file id.
                if (docId.startsWith("raw:")) {
                    filePath = docId.substring(4);
                } else if (docId.startsWith("msf:")) {
                    filePath = queryFilePath(context, ContentUris.withAppendedId(
                            MediaStore.Files.getContentUri("external"), Long.valueOf(docId.substring(4))), null);
                } else {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads")
                            , Long.valueOf(docId));
                    filePath = queryFilePath(context, contentUri, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {//如果是content类型的Uri

            // 如果是media类型的uri,直接查询处理
            filePath = queryFilePath(context, uri, null);
        }
        return filePath;
    }

    //查询搞定文件路径
    private String queryFilePath(Context context, Uri uri, String selection) {
        String path = null;

        // Only the first row is read. A null or empty cursor, or one without the DATA column,
        // gives null.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (columnIndex != -1)
                        path = cursor.getString(columnIndex);
                }
            } finally {
                // The finally block closes the cursor even when reading the column throws.
                cursor.close();
            }
        }
        return path;
    }

    //删除图片
    public void deleteImage(String path, Context context) {
        // A null or empty name returns without touching the file system.
        if (TextUtils.isEmpty(path))
            return;

        File dir = new File("/data/data/com.velrevio.quickresume/databases");
        // The name is joined to the directory, so it is a file name as passed to saveBitmap, not a
        // full path.
        File file = new File(dir, path);

        if (file.exists())
            file.delete();
    }

    //读取压缩后的bitmap
    public Bitmap loadScaledBitmap(Context context, String fName) {
        File dir = new File("/data/data/com.velrevio.quickresume/databases");
        if (!dir.exists())
            dir.mkdir();
        File file = new File(dir,fName);//将要保存图片的路径

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this pass reads only the width and height into options and
        // decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.toString(), options);
        int sampleSize = 0;
        // The sample size is the shorter side divided by 100, rounded down, and the decoder rounds
        // it down again to a power of two. Example: 1080 by 1920 gives 10, used as 8, so the image
        // decodes at 135 by 240; a shorter side of 101 to 199 gives 1, full size; 100 or less
        // gives 2, half size.
        int minLen = Math.min(options.outHeight, options.outWidth);
        if (minLen > 100) {
            float ratio = minLen / 100.0f;
            sampleSize = (int) ratio;
        }else
        {
            sampleSize = 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        Bitmap bitmap = BitmapFactory.decodeFile(file.toString(), options);
        // A file that can't be decoded gives a null bitmap, and rotateBitmap then returns that
        // null.
        bitmap = rotateBitmap(file.toString(), bitmap);

        return bitmap;
    }

    //图片纠正角度
    public Bitmap rotateBitmap(String inputPath, Bitmap original) {
        Matrix matrix = new Matrix();

        //调整图片方向
        ExifInterface inputFile = null;
        try {
            inputFile = new ExifInterface(inputPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the EXIF file couldn't be opened, inputFile is null, and the exception that follows
        // leads to the final return of the original bitmap.
        try {
            int rotation = inputFile.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            LogUtils.log(getClass().getName(), rotation + "|||角度");
            // Only the 90, 180 and 270 orientation values turn the image; normal and mirrored
            // values leave the matrix as identity, so the image is not turned.
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }

            // Filtering is on, so rotated pixels are smoothed.
            Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(),
                    matrix, true);

            return rotatedBitmap;
        } catch (Exception e) {
        }

        return original;
    }
}
