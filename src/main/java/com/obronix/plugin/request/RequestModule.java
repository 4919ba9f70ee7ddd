/*
 * Downloads files for a uni-app page through AndroidNetworking: startDownload validates the
 * request, names a temporary "<fileName>.temp" file and hands off to downloadFile, which writes
 * into that file under filePath and renames it to fileName when the transfer completes. Progress
 * goes to one JS callback repeatedly, and the final result goes to the other once. The list
 * TaskerTag holds one entry per running download and is shared by downloadFile, handlerTag and
 * removeTasker, which all synchronize on the module. init sets maxTasker and obstruct and is
 * called lazily by the first startDownload if the page did not call it.
 */
package com.obronix.plugin.request;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.Objects;

/**
 * HTTP请求模块类
 */
public class RequestModule extends UniModule {

    /**
     * Request code handed to PermissionControler when the INTERNET permission is asked for.
     */
    final int REQUEST_CODE = 11111;
    final private static String[] permissions = {Manifest.permission.INTERNET};
    /**
     * Cap on entries in TaskerTag; init never lets it drop below 1.
     */
    int maxTasker = 1;
    /**
     * When true, a new download whose tag is already running is rejected; when false, the running
     * one is cancelled and replaced.
     */
    boolean obstruct = false;
    /**
     * Live task list; each entry is a JSONObject holding only "tag", and entries are compared by
     * identity in removeTasker.
     */
    JSONArray TaskerTag = new JSONArray();

    // 检查是否有一个未给定的权限。
    private boolean lacksPermission(Activity activity, String permission) {
        // True only when the permission is explicitly denied for this activity.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED;
    }

    // 请求缺少的权限
    public void requestPermissions() {
        // Runtime permission requests exist only from API 23 (M) on; older versions grant at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 判断是否有一个未给定的权限
            for (String perm : permissions) {
                if (mUniSDKInstance.getContext() != null) {
                    // Assumes the instance context is an Activity; another Context type would
                    // throw ClassCastException here.
                    Activity activity = (Activity) mUniSDKInstance.getContext();
                    if (lacksPermission(activity, perm)) {
                        // Requests the whole permissions array, not just the missing one, whenever
                        // any is lacking.
                        PermissionControler.requestPermissions(activity, permissions, REQUEST_CODE);
                    }
                }
            }
        }
    }

    /**
     * Set by init so startDownload knows whether it must initialise with defaults first.
     */
    boolean isInitialize = false;

    /**
     * 初始化下载模块
     *
     * @param args app配置参数
     * @maxTasker args 最大任务数
     * @obstruct args 是否受阻
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject args) {
        // Uses the application context so the networking client does not hold on to the page's
        // activity.
        AndroidNetworking.initialize(mUniSDKInstance.getContext().getApplicationContext());
        // 清除全部下载请求
        cancelDownloadAll();
        if (args.containsKey("maxTasker")) {
            // Clamps the limit, so 0 or -3 both become 1.
            maxTasker = Math.max(args.getInteger("maxTasker"), 1);
        }
        if (args.containsKey("obstruct")) {
            obstruct = args.getBoolean("obstruct");
        }
        isInitialize = true;
    }

    /**
     * 开始下载资源
     *
     * @param object  下载配置项
     * @url object string 下载文件的url地址
     * @fileName object string 保存的文件名
     * @filePath object string 保存的文件路径
     * @param Callback 异步数据回调，用于返回下载进度
     * @param CallbackResult 下载结果回调，用于返回下载成功失败
     */
    @UniJSMethod(uiThread = false)
    public void startDownload(JSONObject object, final UniJSCallback Callback, final UniJSCallback CallbackResult) {
        // First check: all three keys must be present.
        if (!object.containsKey("url") || !object.containsKey("fileName") || !object.containsKey("filePath")) {
            JSONObject callbackObject = new JSONObject();
            callbackObject.put("status", 400);
            callbackObject.put("data", "");
            callbackObject.put("msg", "The required parameter cannot be empty");
            CallbackResult.invoke(callbackObject);
            return;
        }
        // Second check: present values must not be null, empty or whitespace only, e.g. "  " is
        // rejected.
        if (isStrEmpty(object.getString("url")) || isStrEmpty(object.getString("fileName")) || isStrEmpty(object.getString("filePath"))) {
            JSONObject callbackObject = new JSONObject();
            callbackObject.put("status", 400);
            callbackObject.put("data", "");
            callbackObject.put("msg", "The required parameter cannot be empty");
            CallbackResult.invoke(callbackObject);
            return;
        }
        // Lazy init with an empty object keeps maxTasker 1 and obstruct false, and also cancels
        // all running downloads.
        if (!isInitialize) {
            init(new JSONObject());
        }
        requestPermissions();
        String fileName = object.getString("fileName");
        // The transfer writes to a side file so a partial download never appears under the final
        // name, e.g. "a.mp3" downloads as "a.mp3.temp".
        String cacheFileName = fileName + ".temp";
        // A missing or blank tag becomes "default", which is the tag cancelDownload targets.
        final String downloadTag = object.containsKey("tag") && !isStrEmpty(object.getString("tag")) ? object.getString("tag") : "default";
        // 设置下载标记和缓存文件名
        object.put("tag", downloadTag);
        // The request object is mutated here because downloadFile reads "tag" and "cacheFile" back
        // from it.
        object.put("cacheFile", cacheFileName);
        downloadFile(object, new OnDownloadListener() {
            @Override
            public void onDownloading(int progress, long current, long size) {
                // 下载进度                  
                JSONObject callbackObject = new JSONObject();
                callbackObject.put("progress", progress);
                callbackObject.put("current", current);
                callbackObject.put("size", size);
                // invokeAndKeepAlive lets this same JS callback fire on every progress event; the
                // result callback is invoked once only.
                Callback.invokeAndKeepAlive(callbackObject);
            }

            @Override
            public void onDownloadSuccess(JSONObject callbackData) {
                // 下载完成            
                JSONObject callbackObject = new JSONObject();
                // Adds the tag to the success data so the page can tell which download finished.
                callbackData.put("tag", downloadTag);
                callbackObject.put("status", 200);
                callbackObject.put("data", callbackData);
                callbackObject.put("msg", "success");
                CallbackResult.invoke(callbackObject);
            }

            @Override
            public void onDownloadFailed(String errMessage) {
                // 下载失败
                JSONObject callbackObject = new JSONObject();
                callbackObject.put("status", 400);
                callbackObject.put("data", "");
                // Failure messages are prefixed with the tag, e.g. "default:error" when no detail
                // is given.
                String defaultMessage = downloadTag + ":";
                defaultMessage += isStrEmpty(errMessage) ? "error" : errMessage;
                callbackObject.put("msg", defaultMessage);
                CallbackResult.invoke(callbackObject);
            }
        });
    }

    /**
     *  取消下载
     */
    @UniJSMethod(uiThread = false)
    public void cancelDownload() {
        // Cancels only downloads started without a tag, since they all share "default".
        AndroidNetworking.forceCancel("default");
    }

    /**
     * 根据标记取消下载
     *
     * @tag tag 下载的标记
     */
    @UniJSMethod(uiThread = false)
    public void cancelDownloadTag(String tag){
        AndroidNetworking.forceCancel(tag);
    }

    /**
     * 取消所有下载
     */
    @UniJSMethod(uiThread = false)
    public void cancelDownloadAll() {
        AndroidNetworking.forceCancelAll();
    }

    /**
     * 获取下载任务
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getDownloadTasker() {
        // Returns the live list itself, so its contents change as downloads start and finish.
        return TaskerTag;
    }

    /**
     * 开始下载资源
     *
     * @param object 下载配置项
     * @url object string 下载文件的url地址
     * @fileName object string 保存的文件名
     * @filePath object string 保存的文件路径
     * @param Listener 回调下载状态
     */
    public synchronized void downloadFile(JSONObject object, final OnDownloadListener Listener) {
        String url = object.getString("url");
        final String fileName = object.getString("fileName");
        final String cacheFileName = object.getString("cacheFile");
        final String filePath = object.getString("filePath");
        final String tag = object.getString("tag");
        // 是否受阻塞
        if (obstruct && handlerTag(tag,false,false)) {
            // With obstruct on, handlerTag is only a lookup here (no remove, no cancel), and a
            // duplicate tag fails without touching the running task.
            Listener.onDownloadFailed("The current tag is currently being downloaded");
            return;
        }
        // Without obstruct, any running task with this tag is dropped from the list and
        // force-cancelled before the new one starts.
        handlerTag(tag,true,true);
        // Checked after the same-tag cancel, so replacing a download frees its slot first; with
        // maxTasker 1, a second different tag is rejected.
        if (TaskerTag.size() >= maxTasker) {
            Listener.onDownloadFailed("Download task has reached the maximum limit");
            return;
        }
        final JSONObject TaskerObject = new JSONObject();
        TaskerObject.put("tag", tag);
        // The entry is added before the request starts, and exactly this object is later removed
        // by removeTasker.
        TaskerTag.add(TaskerObject);
        AndroidNetworking.download(url, filePath, cacheFileName)
                .setTag(tag)
                .setPriority(Priority.MEDIUM)
                .doNotCacheResponse()
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long current, long size) {
                        // 进度设置
                        int progress = size > 0 ? (int) ((float) current / size * 100.0f) : 0;
                        // Integer percent: 512 of 2048 bytes gives 25; an unknown or zero size
                        // reports 0.
                        Listener.onDownloading(progress, current, size);
                    }
                }).startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        try {
                            // The finished bytes sit in the temporary file until the rename below
                            // succeeds.
                            File file = new File(filePath, cacheFileName);
                            if (!file.exists()){
                                Listener.onDownloadFailed("file does not exist");
                            } else {
                                File newFilePath = new File(filePath, fileName);
                                // renameTo returns false instead of throwing, so the temporary
                                // file is deleted explicitly on that path.
                                boolean isRename = file.renameTo(newFilePath);
                                if (isRename) {
                                    JSONObject callbackData = new JSONObject();
                                    callbackData.put("size", newFilePath.length());
                                    callbackData.put("filePath", newFilePath.getPath());
                                    callbackData.put("fileName", newFilePath.getName());
                                    Listener.onDownloadSuccess(callbackData);
                                } else {
                                    Listener.onDownloadFailed("File rename failed");
                                    clearCacheFile(filePath, cacheFileName);
                                }
                            }
                        } catch (Exception e) {
                            Listener.onDownloadFailed("Processing file failed");
                            clearCacheFile(filePath, cacheFileName);
                        }
                        // Runs after every completion outcome, freeing the slot whether the rename
                        // worked or not.
                        removeTasker(TaskerObject);
                    }

                    @Override
                    public void onError(ANError error) {
                        Listener.onDownloadFailed(error.getErrorDetail());
                        // 同标记重新下载时，缓存文件已属于新的下载
                        if (removeTasker(TaskerObject)) {
                            // A false result means a same-tag restart already removed this entry,
                            // so the temporary file is left for the new download.
                            clearCacheFile(filePath, cacheFileName);
                        }
                    }
                });
    }

    /**
     * 下载资源回调接口类
     */
    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(JSONObject callData);

        /**
         * 下载进度
         */
        void onDownloading(int progress, long current, long size);

        /**
         * 下载失败     
         */
        void onDownloadFailed(String errMessage);
    }

    /**
     * 根据关键词操作任务
     */
    public synchronized boolean handlerTag(String tag, boolean remove, boolean cancel) {
        // Scans every entry and reports whether any matched the tag.
        boolean status = false;
        for (int i = 0; i < TaskerTag.size(); i++) {
            if (Objects.equals(((JSONObject) TaskerTag.get(i)).getString("tag"), tag)) {
                status = true;
                if (remove) {
                    // Removing shifts later entries down one index while the loop still advances
                    // i.
                    TaskerTag.remove(i);
                }
                if (cancel) {
                    // Force-cancels by tag, which stops every request carrying it, not only this
                    // entry's.
                    cancelDownloadTag(tag);
                }
            }
        }
        return status;
    }

    /**
     * 移除本任务，同标记的其他任务不受影响
     */
    public synchronized boolean removeTasker(JSONObject taskerObject) {
        for (int i = 0; i < TaskerTag.size(); i++) {
            // Reference comparison, so an entry added by a newer download with the same tag is
            // never removed here.
            if (TaskerTag.get(i) == taskerObject) {
                TaskerTag.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * 清除缓存文件
     */
    public boolean clearCacheFile(String filePath, String cacheFileName) {
        try {
            File temp = new File(filePath, cacheFileName);
            // True only when the file existed and was deleted; a missing file gives false.
            if (temp.exists() && temp.delete()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    // 创建文件夹
    public boolean createDir(String dirPath) {
        File dir = new File(dirPath);
        // An existing path counts as success even if it is a file rather than a folder.
        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return true;
    }

    // 字符串是否为空或者为NULL
    public static boolean isStrEmpty(String str) {
        // Trimming makes whitespace-only strings count as empty.
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }
}
