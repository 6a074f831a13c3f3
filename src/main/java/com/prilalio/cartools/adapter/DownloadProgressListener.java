package com.prilalio.cartools.adapter;

import java.util.List;

/**
 * 
 * 类描述：下载进度接口
 */
public interface DownloadProgressListener {
    /**
     * 设置文件总长度
     * @param filename 文件名
     * @param size 长度
     */
    public void setFileSize(String filename,int size);

    /**
     * 下载进度
     * @param filename 文件名
     * @param size 已下载长度
     */
    public void onDownloadProgress(String filename,int size);
    
    /**
     * 设置下载状态
     * @param filename 文件名
     * @param status 下载状态
     */
    public void setDownloadStatus(String filename,int status);
    
    /**
     * 删除完成下载列表
     * @param files 完成下载列表
     */
    public void onDeleteDownload(List<String> files);
}
