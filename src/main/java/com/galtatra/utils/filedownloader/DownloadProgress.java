package com.galtatra.utils.filedownloader;

/**
 * One progress report of a language download: percent done and the bytes so far of the total.
 */
public class DownloadProgress {

    /**
     * A percentage, expected to be 0 to 100. Nothing here enforces that, or that the current size
     * stays at or below the total.
     */
    private int progress;
    /**
     * The sizes are int bytes, so a file larger than 2,147,483,647 bytes does not fit.
     */
    private int currentFileSize;
    private int totalFileSize;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public int getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }
}
