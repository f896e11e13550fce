/*
 * Holds a download's total size, the bytes already done and the URL, as built by
 * FileDownloader.initLoadInfo; when resuming, the total is the sum of the stored ranges.
 */
package com.galberex.hp.bean;

// 内存下载
public class LoadInfo {  //下载对象属性
  //文件完整大小
  public int fileSize;

  //当前已经完成的大小
  private int complete;

  //下载路径
  private String urlString;

  public LoadInfo() {}

  public LoadInfo(int fileSize, int complete, String urlString) {
     this.fileSize = fileSize;
     this.complete = complete;
     this.urlString = urlString;
  }

  public int getFileSize() {
    return fileSize;
  }

  public int getComplete() {
	    return complete;
 }
	
  @Override
  public String toString() {
		return "LoadInfo [fileSize=" + fileSize + ", complete=" + complete + ", urlstring=" + urlString + "]";
  }

}
