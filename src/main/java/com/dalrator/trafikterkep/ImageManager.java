/*
 * Keeps an on-disk cache of toba images in two sizes under the app's external storage and decodes
 * them into RGB_565 bitmaps. getImage can serve a cached file or replace it when the caller's
 * server mtime is newer than the one stored in shared preferences. It can also derive a small
 * image from a cached normal one, or download a fresh copy. Downloads pass through temporary
 * files. When a maximum height is saved for a size, the image is downsampled, scaled and rewritten
 * as JPEG, while a height of 0 stores images as received.
 */
package com.dalrator.trafikterkep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalrator.trafikterkep.util.Cancellable;
import com.dalrator.trafikterkep.util.Device;
import com.dalrator.trafikterkep.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageManager {

    /**
     * Size codes index savedMaxHeight and choose the cache subdirectory. Any other value makes
     * getImageFile return null, and callers then fail on the null file.
     */
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_SMALL = 1;

    private App app;
    private File imageCacheDir = null;
    private File normalImages = null;
    private File smallImages = null;
    /**
     * Per-size maximum height in pixels, where 0 means images keep their original height. It
     * starts at 0 until setSavedMaxHeight is called.
     */
    private int savedMaxHeight[] = new int[3];
    /**
     * Maps each cached file's absolute path to the server mtime it was fetched for. A missing
     * entry reads as 0, so any positive mtime triggers a refresh when the network is up.
     */
    private SharedPreferences fileMDates;
    private BitmapFactory.Options bitmapLoadingOptions = new BitmapFactory.Options();

    public ImageManager(App app, String id) {
        // RGB_565 stores two bytes per pixel and no alpha, which halves decoded memory compared
        // with ARGB_8888.
        bitmapLoadingOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        this.app = app;

        imageCacheDir = new File(app.getExternalStorageDir().getAbsolutePath() + "/.img/" + id + "/");
        if (!imageCacheDir.exists())
            imageCacheDir.mkdirs();

        fileMDates = app.getSharedPreferences("fileModifiedDates", Context.MODE_PRIVATE);

        normalImages = new File(imageCacheDir.getAbsolutePath() + "/normal");
        if (!normalImages.exists())
            normalImages.mkdirs();

        smallImages = new File(imageCacheDir.getAbsolutePath() + "/small");
        if (!smallImages.exists())
            smallImages.mkdirs();
    }

    private File getImageFile(int tobaId, int size) {
        switch (size) {
            case SIZE_NORMAL:
                return new File(normalImages.getAbsolutePath() + "/" + tobaId + ".jpg");
            case SIZE_SMALL:
                return new File(smallImages.getAbsolutePath() + "/" + tobaId + ".jpg");
        }
        return null;
    }

    /**
     * Non-positive heights are ignored, so a limit once set cannot be cleared back to 0 through
     * this method.
     */
    public void setSavedMaxHeight(int maxHeight, int size) {
        if (maxHeight > 0) {
            savedMaxHeight[size] = maxHeight;
        }
    }

    public int getSavedMaxHeight(int size) {
        return savedMaxHeight[size];
    }

    public File getDownloadedImage(int tobaId, int size) {
        File file = getImageFile(tobaId, size);
        File ret;

        // Files of 128 bytes or less are treated as failed downloads and reported as absent.
        // getImage uses the same threshold.
        if (file.exists() && (file.length() > 128)) ret = file; else ret = null;

        return ret;
    }

    public void deleteDownloaded(int tobaId) {
        File smallImage = getImageFile(tobaId, SIZE_SMALL);
        smallImage.delete();
        File normalImage = getImageFile(tobaId, SIZE_NORMAL);
        normalImage.delete();
    }

    public Bitmap getImage(int tobaId, int size, int mtime, boolean decode, Cancellable cancellable) {
        Bitmap bm = null;

        File file = getImageFile(tobaId, size);
        if (file.exists()) {
            int mtimeDownloaded = fileMDates.getInt(file.getAbsolutePath(), 0);

            // A refresh is tried only when online and when the stored mtime is older than the
            // caller's. The new image is written to a temp file first, so a failed download leaves
            // the old cached file in use.
            if (Device.isNetworkAvailable(app) && (mtimeDownloaded < mtime)) {
                File tmpfile = app.getTempFile("jpg");
                Bitmap downloaded = downloadImage(tmpfile, tobaId, size, decode);
                if (tmpfile.exists() && (tmpfile.length() > 128)) {
                    file.delete();
                    tmpfile.renameTo(file);
                    // commit writes the preference synchronously, so the new mtime is stored
                    // before the method returns.
                    fileMDates.edit().putInt(file.getAbsolutePath(), mtime).commit();
                    return downloaded;
                } else
                    tmpfile.delete();
            }

            // The refresh check above still runs when decode is false, so calling with decode
            // false updates the file without building a bitmap.
            if (!decode) return null;

            try {
                bm = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapLoadingOptions);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        else {
            // With no small file cached, a cached normal image is reused: it is copied as is when
            // no small height is set, and resized otherwise. The method returns here even if this
            // yields no bitmap and does not try the network.
            if (size == SIZE_SMALL) {
                File downloadedFile = getDownloadedImage(tobaId, SIZE_NORMAL);
                if (downloadedFile != null) {
                    if (savedMaxHeight[size] == 0) {
                        FileUtil.copyfile(downloadedFile.getAbsolutePath(), file.getAbsolutePath(), cancellable);
                        // A cancelled copy may be partial, so it is deleted and the next call
                        // starts over.
                        if (cancellable != null && cancellable.isCancelled()) {
                            file.delete();
                        }
                        else if (decode) {
                            bm = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapLoadingOptions);
                        }
                    } else {
                        try {
                            bm = loadResizeSave(downloadedFile, file, tobaId, size, false, decode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return bm;
                }
            }

            if (Device.isNetworkAvailable(app)) {
                bm = downloadImage(file, tobaId, size, decode);

                // The mtime is recorded only for a file that passes the size check, so a failed
                // download is retried on the next call.
                if (file.exists() && (file.length() > 128))
                    fileMDates.edit().putInt(file.getAbsolutePath(), mtime).commit();
            }
        }

        return bm;
    }

    /**
     * Requests the image with no width limit and the saved height for this size, then copies the
     * raw bytes into a temp file. That file is moved into place or handed to loadResizeSave. Any
     * Throwable is printed and gives null, including out-of-memory errors while decoding.
     */
    private Bitmap downloadImage(File file, int tobaId, int size, boolean decode) {
        Bitmap bm = null;

        try {
            InputStream is = app.getHttpServices().getImage(tobaId, 0, savedMaxHeight[size]);

            File origFile = app.getTempFile("jpg");
            FileOutputStream origStream = new FileOutputStream(origFile);
            try {
                copyStream(is, origStream);
            } finally {
                origStream.close();
                is.close();
            }

            if (savedMaxHeight[size] == 0) {
                origFile.renameTo(file);

                if (decode) bm = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapLoadingOptions);
            }
             else bm = loadResizeSave(origFile, file, tobaId, size, true, decode);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return bm;
    }

    private Bitmap loadResizeSave(File srcFile, File destFile, int tobaId, int size, boolean move, boolean decode) throws IOException {
        Bitmap bm;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A bounds-only decode fills outHeight without allocating pixels, so a large source can be
        // measured cheaply.
        opt.inJustDecodeBounds = true;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        FileInputStream fis = new FileInputStream(srcFile);
        bm = BitmapFactory.decodeStream(fis, null, opt);
        fis.close();

        // Images no taller than the limit are moved or copied unchanged, not re-encoded.
        if (opt.outHeight <= savedMaxHeight[size]) {
               if (move) srcFile.renameTo(destFile); else FileUtil.copyfile(srcFile.getAbsolutePath(), destFile.getAbsolutePath(), null);
            if (decode) bm = BitmapFactory.decodeFile(destFile.getAbsolutePath(), bitmapLoadingOptions);
            return bm;
        }

        int scaleN = 1;
        // Finds the largest divisor that keeps the height at or above the limit. For outHeight
        // 2000 and limit 600: 2000/3=666 passes and 2000/4=500 fails, so scaleN is 3. The decoder
        // may round this down to a power of two, and the exact fit is done below.
        while (opt.outHeight / (scaleN+1) >= savedMaxHeight[size])
            scaleN++;

        opt = new BitmapFactory.Options();
        opt.inSampleSize = scaleN;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        fis = new FileInputStream(srcFile);
        bm = BitmapFactory.decodeStream(fis, null, opt);
        fis.close();

        // When moving, the source temp file is deleted even if the decode below failed.
        if (move) srcFile.delete();

        if (bm == null) return null;

        if (bm.getHeight() > savedMaxHeight[size]) {
            // The width is scaled by the same ratio to keep the aspect ratio. A 1500x1000 bitmap
            // with limit 600 gives a ratio of 0.6 and becomes 900x600.
            float ratio = savedMaxHeight[size] / (float) bm.getHeight();
            try {
                Bitmap bm2 = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * ratio), savedMaxHeight[size], true);
                if (bm2 != null) bm = bm2;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Written before returning, so the caller finds destFile in place and can store its mtime.
        new BitmapWriter(destFile, bm).run();

        return bm;
    }

    /**
     * Compresses the bitmap to JPEG at quality 95 into a temp file and renames that over the
     * target only after the stream has closed. On an exception the temp file is deleted and the
     * target is left untouched.
     */
    private class BitmapWriter implements Runnable {
        private File file;
        private Bitmap bitmap;

        public BitmapWriter(File file, Bitmap bitmap) {
            this.file = file;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            File temp = app.getTempFile("jpg");
            try {
                BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(temp));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                stream.close();
                temp.renameTo(file);
            } catch (Exception e) {
                temp.delete();
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 4 KiB chunks until a read returns 0 or -1. Neither stream is closed here, so the
     * caller must close them.
     */
    public static void copyStream(InputStream src, OutputStream dst) throws Exception {
        byte[] buffer = new byte[4096];
        int num;

        while ((num=src.read(buffer)) > 0) dst.write(buffer, 0, num);
    }

}
