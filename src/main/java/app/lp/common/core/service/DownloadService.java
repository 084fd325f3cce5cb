package app.lp.common.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import text.TextHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import settings.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ConfigFetcher;
import util.NetworkUtil;
import util.StorageInfo;
import util.UrlFileNamer;

public class DownloadService extends Service {
    private final int retryCount = 0;

    private Handler handler;

    public DownloadService() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Log.e(TextHelper.text("", ""), TextHelper.text("", ""));
                    stopSelf();
                }
            }
        };
    }

    private void downloadItems(Context context) {
        try {
            String storedItemsJson = SettingsStore.getItems(context);
            if (storedItemsJson == null || storedItemsJson.equals("")) {
                return;
            }
            JSONArray itemsArray = new JSONArray(storedItemsJson);
            JSONArray successfulItems = new JSONArray();
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject item = itemsArray.getJSONObject(i);
                try {
                    String urlToDownload = item.getString(TextHelper.text("", ""));
                    String fileName = new UrlFileNamer().toFileName(urlToDownload);
                    File fileObj = new File(SettingsStore.getStorageDir(context) + TextHelper.text("", "") + fileName);

                    boolean success = true;
                    if (!fileObj.exists()) {
                        String filePath = downloadToFile(urlToDownload, fileObj);
                        if (filePath == null) {
                            success = false;
                        }
                    }

                    if (success) {
                        item.put(TextHelper.text("", ""), fileObj.getAbsolutePath());
                        successfulItems.put(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SettingsStore.setItems(context, successfulItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void downloadAssets(Context context) {
        try {
            String storedAssetsJson = SettingsStore.getAssets(context);
            if (storedAssetsJson == null || storedAssetsJson.equals("")) {
                return;
            }
            JSONArray assetsArray = new JSONArray(storedAssetsJson);
            for (int i = 0; i < assetsArray.length(); i++) {
                JSONObject asset = assetsArray.getJSONObject(i);
                String videoUrl = asset.optString(TextHelper.text("", ""), "");
                String thumbnailUrl = asset.optString(TextHelper.text("", ""), "");
                String mimeType = asset.optString(TextHelper.text("", ""), "");

                try {
                    if (!mimeType.equals("") && !videoUrl.equals("")) {
                        String videoFileName = new UrlFileNamer().toFileName(videoUrl);
                        File videoFile = new File(SettingsStore.getStorageDir(context) + TextHelper.text("", "") + videoFileName);
                        boolean videoDownloaded = videoFile.exists() || downloadToFile(videoUrl, videoFile) != null;
                        if (videoDownloaded) {
                            asset.put(TextHelper.text("", ""), videoFile.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (!mimeType.equals("") && !thumbnailUrl.equals("")) {
                        String thumbFileName = new UrlFileNamer().toFileName(thumbnailUrl);
                        File thumbFile = new File(SettingsStore.getStorageDir(context) + TextHelper.text("", "") + thumbFileName);
                        boolean thumbDownloaded = thumbFile.exists() || downloadToFile(thumbnailUrl, thumbFile) != null;
                        if (thumbDownloaded) {
                            asset.put(TextHelper.text("", ""), thumbFile.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SettingsStore.setAssets(context, assetsArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void downloadGroups(Context context) {
        try {
            String storedGroupsJson = SettingsStore.getGroups(context);
            if (storedGroupsJson == null || storedGroupsJson.equals("")) {
                return;
            }
            JSONObject groupsObject = new JSONObject(storedGroupsJson);
            Iterator<String> keysIterator = groupsObject.keys();
            while (keysIterator.hasNext()) {
                String groupKey = keysIterator.next();
                JSONArray groupItems = groupsObject.getJSONArray(groupKey);
                JSONArray successfulGroupItems = new JSONArray();
                for (int j = 0; j < groupItems.length(); j++) {
                    try {
                        JSONObject item = groupItems.getJSONObject(j);
                        String urlToDownload = item.getString(TextHelper.text("", ""));
                        String fileName = new UrlFileNamer().toFileName(urlToDownload);
                        File fileObj = new File(SettingsStore.getStorageDir(context) + TextHelper.text("", "") + fileName);
                        boolean success = true;
                        if (!fileObj.exists()) {
                            String filePath = downloadToFile(urlToDownload, fileObj);
                            if (filePath == null) {
                                success = false;
                            }
                        }
                        if (success) {
                            item.put(TextHelper.text("", ""), fileObj.getAbsolutePath());
                        }
                        successfulGroupItems.put(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                groupsObject.put(groupKey, successfulGroupItems);
            }
            SettingsStore.setGroups(context, groupsObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Returns the absolute path of the written file, or null when the download fails.
    private String downloadToFile(String url, File dest) {
        FileOutputStream out = null;
        InputStream inputStream = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestMethod(TextHelper.text("", ""));

            int state = conn.getResponseCode();
            if (state == 200) {
                if (!dest.exists() || dest.length() == 0)
                    dest.createNewFile();

                inputStream = conn.getInputStream();

                {
                    out = new FileOutputStream(dest);
                    byte b[] = new byte[8192];
                    int c;
                    while ((c = inputStream.read(b)) != -1)
                        out.write(b, 0, c);
                    out.flush();
                    return dest.getAbsolutePath();
                }
            }
            return null;
        } catch (Error e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (dest.exists())
                dest.delete();
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            if (dest.exists())
                dest.delete();
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public synchronized void checkForUpdates(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NetworkUtil.isOnline(context)) {
                        SettingsStore.clearStatus(context);
                        ConfigFetcher fetcher = new ConfigFetcher(context);
                        String json = fetcher.fetch();
                        if (json.equals("") || json.equals(TextHelper.text("", ""))) {
                            handler.sendEmptyMessage(0);
                            return;
                        }

                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.optInt(TextHelper.text("", "")) < SettingsStore.getCurrentVersion(context)) {
                            handler.sendEmptyMessage(0);
                            return;
                        }
                        SettingsStore.setVersion(context, jsonObject.optInt(TextHelper.text("", "")));
                        SettingsStore.setRetryLimit(context, jsonObject.optInt(TextHelper.text("", ""), 5));
                        SettingsStore.setAppUrl(context, jsonObject.optString(TextHelper.text("", ""), ""));
                        SettingsStore.setUpdateUrl(context, jsonObject.optString(TextHelper.text("", ""), ""));
                        SettingsStore.setItems(context, jsonObject.optString(TextHelper.text("", ""), ""));
                        SettingsStore.setAssets(context, jsonObject.optString(TextHelper.text("", ""), ""));
                        SettingsStore.setGroups(context, jsonObject.optString(TextHelper.text("", ""), ""));
                        SettingsStore.setCheckUrl(context, jsonObject.optString(TextHelper.text("", ""), ""));
                        String storageDir = SettingsStore.getStorageDir(context);

                        if (TextUtils.isEmpty(storageDir)) {
                            handler.sendEmptyMessage(0);
                            return;
                        }

                        if (!(StorageInfo.getInstance().getFreeSpace(storageDir) > 20.0F)) {
                            handler.sendEmptyMessage(0);
                            return;
                        }
                        startDownloads(context);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(0);
                    e.printStackTrace();
                } catch (Error e) {
                    handler.sendEmptyMessage(0);
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void startDownloads(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadItems(context);
                    downloadAssets(context);
                    downloadGroups(context);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    handler.sendEmptyMessage(0);
                }
            }
        });
        thread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(TextHelper.text("", ""), TextHelper.text("", ""));
        checkForUpdates(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
