/*
 * Downloads one URL into a local file in parallel byte ranges and keeps each range's progress in
 * the database through DownloadInfoManager, so a download can resume. initLoadInfo either splits a
 * new file into threadCount ranges and stores them, or rebuilds totals from stored ranges.
 * getCompleteSize then reports bytes done and, unless a download is already running, starts a
 * DownloadThread for each unfinished range. Threads write into the preallocated file at their own
 * offsets, record progress and report each chunk to the handler. pause and cancel change the
 * shared state so threads stop after their next chunk.
 */
package com.galberex.hp.bean;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao2.DownloadInfoManager;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
* 文件下载
*
*/
	public class FileDownloader {

		private Context context;
		private int threadCount;
		private Handler handler;
		
		private List<DownloadInfo> downloadInfos;  // 同一url的各线程下载信息
		
		/**
		 * 1 at construction means neither running nor paused; getCompleteSize starts threads
		 * whenever state is not start, so a new or paused downloader resumes on the next call.
		 */
		private int state = 1;
		private final int start = 2;
		private final int pause = 3;
		
		
		private String url; // 在线文件的URL
		private String filePath;  // 本地保存
		/**
		 * Set only by fetchFileLength; -1 from a failure or a missing content length marks the
		 * size as unknown.
		 */
		private int fileLength;  // 文件大小
		
		
		/**
		* @param url 文件请求的网络地址
		* @param filePath 文件保存到本地的路径（包括文件名）
		* @param threadNum 线程数量
		*/
		public FileDownloader(String url, String filePath, int threadNum, Context context, Handler handler) {

			this.url = url;
			this.filePath = filePath;
			this.threadCount = threadNum;
			this.handler = handler;
			this.context = context;
		}
		
		
		/**
		* 获取下载信息（文件大小与已完成大小）
		* @return
		*/
		public LoadInfo initLoadInfo(){
			
	        LoadInfo loadInfo = null;
	        
			if(isNewTask(url)) {  // 线程表中没有，数据库原来没有
				Logger.logVerbose("TAG", "isFirst");
			    fetchFileLength();
				// A null return means the length could not be fetched; a failure broadcast is sent
				// and nothing is written to the database.
				if (fileLength <= 0) {  // 获取文件大小失败，不写入数据库
					O2obApplication.getInstance().sendBroadcast(new Intent("com.galberex.hp.action.DOWNLOAD_FAIL"));
					return loadInfo;
				}
				// The last range takes the remainder. For example, fileLength 10 with threadCount
				// 3 gives range 3 and the ranges 0-2, 3-5 and 6-9; each range's thread id is the
				// URL with its index appended.
				int range = fileLength / threadCount;
				downloadInfos = new ArrayList<DownloadInfo>();
				for(int i = 0; i < threadCount - 1; i ++){ 
				    DownloadInfo info = new DownloadInfo(url+i, i * range, (i + 1) * range - 1, 0, url);
				    downloadInfos.add(info);
				}
				DownloadInfo info = new DownloadInfo(url+(threadCount - 1),(threadCount - 1) * range, fileLength - 1,0, url);
				downloadInfos.add(info);
				DownloadInfoManager.getInstance().insertAll(downloadInfos);  // 插入数据库

				loadInfo = new LoadInfo(fileLength, 0, url);
				
			}else {
				downloadInfos = DownloadInfoManager.getInstance().findByUrl(url); // 此url的队列
				Logger.logVerbose("TAG", "not isFirst size="+downloadInfos.size());
				// Totals are rebuilt from the stored ranges, each contributing end minus start
				// plus one bytes, so the ranges 0-2, 3-5 and 6-9 sum back to 10.
				int size = 0;
				int completeSize = 0;
				for(DownloadInfo info : downloadInfos){
					completeSize += info.getCompeleteSize(); // 已经下载的大小
					size += info.getEndPos() - info.getStartPos() + 1;  // 结束位置- 起始位置
				}
				
				loadInfo = new LoadInfo(size, completeSize, url);  // 自己定义的下载元素结构LoadInfo
				
			}//end if
			
			return loadInfo;
		}
		
		/**
		* 获取Http响应头字段，拿到文件长度，创建好本地文件
		*/
		private void fetchFileLength() {
			try {
				URL url = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setRequestMethod("GET");

				// 获取文件大小
				fileLength = conn.getContentLength();
				
				// files路径
				File local = new File(filePath);
				
				if(!local.exists()){
					local.createNewFile();	//创建
				}
				
				// Setting the length up front preallocates the whole file, so each thread can seek
				// to its own offset and write in any order.
				RandomAccessFile accessFile = new RandomAccessFile(local, "rwd");  // 读写这个文件
				accessFile.setLength(fileLength);  // 设置长度
				accessFile.close();
				conn.disconnect();
			} catch(Exception e){
				// Any failure, whether in the connection or the file work, is reported as length
				// -1.
				fileLength = -1;
				Logger.logThrowable("Downloader", e);
			}
		}
		
		/**
		 * 判断数据库是否有数据，是不是第一次下载这个文件
		 * @return
		 */
	    private boolean isNewTask(String url){
			boolean isFirst = true;
			// Any stored record for the URL counts as an existing task, however much of it is
			// done.
			if (DownloadInfoManager.getInstance().hasDownload(url)) {
				isFirst = false;
			}
			return isFirst;
	     }
	    
	    
	    /**
	     * 获取已经下载过的字节长度，未在下载时启动下载线程
	     * @return
	     */
	    public long getCompleteSize(){
	    	
	        // The lock is a string literal, which Java interns, so this block and the write block
	        // in DownloadThread share one lock across every FileDownloader instance.
	        synchronized("Downloader") {
		    	downloadInfos = DownloadInfoManager.getInstance().findByUrl(url);  // 准备
		    	int completeSize = 0;
		        for(DownloadInfo info : downloadInfos){
		        	completeSize += info.getCompeleteSize();
		        }
	        
		        // Already running: report progress only and start no further threads.
		        if (state == start ) return completeSize;  //正在下载了，直接返回
		        
		        state = start; //下载状态为开始
		        for(DownloadInfo info : downloadInfos){
		        	// A range holds end minus start plus one bytes, so it is unfinished while
		        	// completeSize is at most end minus start. For range 0-2, completeSize 3 is
		        	// done and gets no thread, while 2 gets one.
		        	if (info.getCompeleteSize() <= info.getEndPos() - info.getStartPos()) {
		        		new DownloadThread(info).start(); // 开始下载队列的信息
		        	}
		        }
		        
			    return completeSize;
	        }
	    }
	    
	    
	    /**
	     * 清除任务 ,直接删除
	     * @param url
	     */
	    public void deleteTask(String url){
	    	// Removes only the database records for the URL; the local file is not touched here.
	    	DownloadInfoManager.getInstance().deleteByUrl(url);
	    }
	    
	    public void pause(){
	        // Running threads see this after writing their current chunk and return, and the
	        // stored completeSize lets a later getCompleteSize resume from there.
	        state = pause;  // 停止
	    }
	    
	    public void cancel(){
	    	 state = pause;  // 停止下载
	    	 deleteTask(url);  // 删除此url的记录
	    }

		/**
		* 下载线程
		*/
		public class DownloadThread extends Thread{

			private int startPos;
			private int endPos;
			private int completeSize;
			private String downloadUrl;
			private String threadId;
			
			private DownloadInfo info;

			/**
			 * Copies the range and its progress out of info, so the thread resumes at startPos
			 * plus completeSize.
			 */
			public DownloadThread(DownloadInfo info) {
				this.threadId = info.getThreadId();
				this.startPos = info.getStartPos();
				this.endPos = info.getEndPos();
				this.completeSize = info.getCompeleteSize();  //  已经完成的段
				this.downloadUrl =info.getDownloadUrl(); // 再哪里下载的
				this.info = info;
			}


			@Override
			public void run() {	
				RandomAccessFile accessFile = null;
				InputStream is = null;
				HttpURLConnection conn = null;
				try{
					
					URL url = new URL(downloadUrl);
					conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setRequestMethod("GET");
					//实际是 bytes=0-2120805
					conn.setRequestProperty(
							"Range",
							"bytes=" + (startPos + completeSize) + "-"+ endPos);  // 输出已经完成部分的位置就行
					
					// The Range header asks only for bytes not yet written, from startPos plus
					// completeSize to endPos. For range 3-5 with 1 byte done, that is bytes=4-5,
					// and the file handle then seeks to offset 4. Each thread opens its own handle
					// on the file, and rwd mode writes content through to storage on every write.
					accessFile = new RandomAccessFile(filePath, "rwd");
					
					accessFile.seek(startPos + completeSize); // 实际位置
					
					is = conn.getInputStream();
					byte[] buffer = new byte[1024 * 4];
					int length = -1;
					while ((length = is.read(buffer)) != -1) {  // 读取网络数据
						// Writing, the progress update, the database update and the handler
						// message all happen under the shared lock, so the stored completeSize
						// moves in step with the bytes written.
						synchronized("Downloader") {  // 对象名，相同的加锁
							accessFile.write(buffer, 0, length);
							completeSize += length;
							info.setCompeleteSize(completeSize);
							DownloadInfoManager.getInstance().updateCompleteSize(threadId, completeSize, downloadUrl); // 重新有数据库更新已经完成的字节数据
							
							Message msg = Message.obtain();
							// what 1 marks a progress chunk; arg1 holds only this chunk's byte
							// count, so the receiver must add these up per URL, which is carried
							// in obj.
							msg.what = 1;
							msg.obj = downloadUrl;  // 哪个文件
							msg.arg1  = length;  // 完成长度
							handler.sendMessage(msg);
							
							// A pause takes effect only between chunks, after the current chunk is
							// recorded; the finally block still closes the stream, file and
							// connection.
							if(state == pause){	 return;	 }// 停止下载
						}//end sync
					}//end while
					
				    // Reached only when the stream ends, not when paused.
				    downloadInfos.remove(info);  // 从队列中删除
				    Logger.logError("Downloader", "下载完成");
				}catch (Exception e) {
					Logger.logThrowable("Downloader", e);
					// An error ends this range only and broadcasts the download failure; its
					// stored completeSize lets a later getCompleteSize resume it.
					Intent intent = new Intent("com.galberex.hp.action.DOWNLOAD_FAIL");
					O2obApplication.getInstance().sendBroadcast(intent);
				} finally {
					try {
						if (is != null) is.close();
					} catch (Exception e) {
						Logger.logThrowable("Downloader", e);
					}
					try {
						if (accessFile != null) accessFile.close();
					} catch (Exception e) {
						Logger.logThrowable("Downloader", e);
					}
					if (conn != null) conn.disconnect();
				}
			}
		}

}
