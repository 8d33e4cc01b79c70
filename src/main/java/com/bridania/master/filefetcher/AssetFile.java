package com.bridania.master.filefetcher;

/**
 * One per-app file that FileFetcher reads from the assets or fetches from the file host:
 * {@code <folder>/<appId>/<languageCode>/<fileName>}.
 */
public class AssetFile {
    /**
     * Each field goes into the file's path as it stands, so one left unset shows up there as the
     * text "null".
     */
    private int appId;
    private String s3FolderName;
    private String assetsFolder;
    private String fileName;
    private String languageCode;

    public int getAppId() {
        return appId;
    }

    /**
     * Written in the path in decimal, as in "json/12/eng/lineup.json".
     */
    public void setAppId(int appId) {
        this.appId = appId;
    }

    /**
     * The folder on the file host and under the app's files directory.
     */
    public String getS3FolderName() {
        return s3FolderName;
    }

    public void setS3FolderName(String s3FolderName) {
        this.s3FolderName = s3FolderName;
    }

    /**
     * The folder under the bundled assets.
     */
    public String getAssetsFolder() {
        return assetsFolder;
    }

    public void setAssetsFolder(String assetsFolder) {
        this.assetsFolder = assetsFolder;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Three-letter code, as LanguageUtils.getBestMatchLanguage gives it.
     */
    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }
}
