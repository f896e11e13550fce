package com.galberex.hp.SQLiteManager.model;

/**
 * greenDAO entity for one thread's segment of a download: bytes startPos..endPos of downloadUrl,
 * of which compeleteSize are done. threadId is the key.
 */
public class DownloadInfo {

    private String threadId;
    private Integer startPos = 0;
    private Integer endPos = 0;
    private Integer compeleteSize = 0;
    private String downloadUrl;

    public DownloadInfo() {
    }

    public DownloadInfo(String threadId) {
        this.threadId = threadId;
    }

    public DownloadInfo(String threadId, Integer startPos, Integer endPos, Integer compeleteSize, String downloadUrl) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.downloadUrl = downloadUrl;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public Integer getStartPos() {
        return startPos;
    }

    public void setStartPos(Integer startPos) {
        this.startPos = startPos;
    }

    public Integer getEndPos() {
        return endPos;
    }

    public void setEndPos(Integer endPos) {
        this.endPos = endPos;
    }

    public Integer getCompeleteSize() {
        return compeleteSize;
    }

    public void setCompeleteSize(Integer compeleteSize) {
        this.compeleteSize = compeleteSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
