/*
 * Resolves and creates a file inside a named cache subfolder, configured through chained setters
 * before createOutputMediaFile is called. With no image name set, a uniquely named temporary file
 * is made. With a name set, that exact name is used, and a file already there is reused rather
 * than replaced.
 */
package com.ixdevio.util;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.util.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class TempFileCreator {

    private String imageName = null;
    private String suffix = "tmp";
    private String parentFolderName = "segamikrow";

    public TempFileCreator setImageName(String imageName) {
        this.imageName = imageName;
        return this;
    }

    public TempFileCreator setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public TempFileCreator setParentFolderName(String parentFolderName) {
        this.parentFolderName = parentFolderName;
        return this;
    }

    /**
     * When no name is set, createTempFile has already made the file, so createNewFile runs only
     * for a named file not yet on disk. Creation errors are only printed, and the File is returned
     * anyway.
     */
    public File createOutputMediaFile(){
        File imageFile = new File(getImagePath());
        if(!imageFile.exists()) {
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imageFile;
    }

    private String getImagePath(){

        String imagePath = null;
        File profilePictsDir = DiskLruCache.getDiskCacheDir(BaseApplication.getContext(), parentFolderName);
        // The subfolder is made on first use; the path stays null if the folder neither exists nor
        // can be created.
        if(profilePictsDir.exists() || profilePictsDir.mkdirs()){
            if(imageName == null) {
                try {
                    // The suffix is appended as given, so the default yields a name like
                    // ixdevioFile12345tmp with no dot before it.
                    imagePath = File.createTempFile("ixdevioFile", suffix, profilePictsDir).getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else{
                imagePath = profilePictsDir.getAbsolutePath() + File.separator + imageName;
            }
        }
        return imagePath;
    }
}
