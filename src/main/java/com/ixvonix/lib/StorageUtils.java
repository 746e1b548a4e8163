/*
 * Reports whether external storage is mounted and its free and total size in bytes, reading StatFs
 * on the external storage root afresh on every call.
 */
package com.ixvonix.lib;

import android.os.Environment;
import android.os.StatFs;

/**
 * 获得存储卡状态和空间的工具类
 */
public class StorageUtils {
    /**
     * 是不是SDCARD被mount
     * @return true for SDCARD mounted, false for SDCARD not mounted.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * 获取可用外部存储字节数
     * @return 全部的可用空间字节数
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableBytes() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        // blockSize is a long, so the product is computed in long arithmetic; 4096-byte blocks
        // times 1,000,000 blocks gives 4,096,000,000 without int overflow.
        return statFs.getAvailableBlocks() * blockSize;
    }

    /**
     * 获取SDCARD全部字节数
     * @return 全部字节数
     */
    @SuppressWarnings("deprecation")
    public static long getTotalBytes() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        // Counts every block on the filesystem, not only those available to apps.
        return statFs.getBlockCount() * blockSize;
    }


}
