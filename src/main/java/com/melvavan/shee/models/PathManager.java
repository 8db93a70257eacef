/*
 * Eager singleton that, on first use, clears any old "/Shee" folder on external storage and
 * creates the app's internal clothes folder with one numbered subfolder per clothes type, 0 to
 * CV.CLOTHES_TYPES_NUM - 1. It also makes temporary files under that external folder, recreating
 * it when needed.
 */
package com.melvavan.shee.models;

import android.os.Environment;

import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.utils.CV;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class PathManager {

    private static final String EXTERNAL_DIR = "/Shee"; //SD卡上需要创建的目录
    private static final String CLOTHES_DIR = "clothes";

    private static PathManager ourInstance = new PathManager();
    public static PathManager getInstance() {
        return ourInstance;
    }

    private File clothesDir;

    private PathManager() {
        File externalDir = Environment.getExternalStorageDirectory();
        File cameraDir = new File(externalDir.getAbsolutePath(), EXTERNAL_DIR);
        //如果有老的数据就删掉
        if (cameraDir.exists()) {
            FileUtils.deleteRecursive(cameraDir, false);
        }

        //目录init
        File internalPath = SheeApplication.getAppContext().getFilesDir();
        clothesDir = new File(internalPath, CLOTHES_DIR);
        makeDirs(clothesDir);
        for (int i = 0; i < CV.CLOTHES_TYPES_NUM; ++i) {
            File typeDir = new File(internalPath, CLOTHES_DIR + "/" + i);
            makeDirs(typeDir);
        }
    }

    /**
     * A folder that could not be made is only logged; nothing is thrown or returned.
     */
    void makeDirs(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            DLog.error(this,"make dirs failed");
        }
    }

    /**
     * Returns a new, uniquely named, empty file in the external folder, or null if it cannot be
     * created.
     */
    public File createTempFileExternalStorage(String prefix, String suffix) {
        File externalDir = Environment.getExternalStorageDirectory();
        File cameraDir = new File(externalDir.getAbsolutePath() + EXTERNAL_DIR);
        makeDirs(cameraDir);

        File file = null;
        try {
            file = File.createTempFile(prefix, suffix, cameraDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public File getClothesDir() {
        return clothesDir;
    }
}
