/*
 * Holds one download row for the download list: title, sizes, status, ids, address, directory and
 * type. DownloadList fills it from query columns and passes it to the list adapter.
 */
package com.meltalix.ebook.simpichi;

class DownloadFileItem {
	 public String title;
	 public int totalSize;
	 public int downloaded;
	 public int status;
	 public int fileId;
	 public long dlId;
	 public long postId;
	 public String address;
	 public String fileDir;
	 public int type;
	 
   /**
    * Stores each argument as given, with no checks; fileId comes before status in the parameter
    * order.
    */
   public DownloadFileItem(String title, int totalSize, int downloaded, int fileId, int status, long dlId, long postId, String address, String fileDir, int type) {
       this.title = title;
       this.status = status;
       this.downloaded = downloaded;
       this.fileId = fileId;
       this.totalSize = totalSize;
       this.dlId = dlId;
       this.postId = postId;
       this.address = address;
       this.fileDir = fileDir;
       this.type = type;
   }
}
