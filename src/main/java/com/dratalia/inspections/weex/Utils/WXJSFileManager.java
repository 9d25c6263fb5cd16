package com.dratalia.inspections.weex.Utils;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.dratalia.inspections.Utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXJSFileManager {

    private final static String KDicKeyFilePath = "filePath";
    private final static String KDicKeyVersion = "version";
    /**
     * Created lazily in getInstance with double-checked locking.
     */
    private static WXJSFileManager instance;
    private static String Weex_JSFile_check_url = "https://api.inspections.example/v1/jsFiles/";
    /**
     * Maps a page name to its "version" and "filePath" entries; init and finished downloads fill
     * it, and lookups and update checks read it.
     */
    private HashMap<String, HashMap<String, String>> jsFileDictionary;

    public static WXJSFileManager getInstance() {
        if (instance == null) {
            synchronized (WXJSFileManager.class) {
                if (instance == null) {
                    instance = new WXJSFileManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Works on the singleton, so getInstance must have been called first.
        instance.initLocalFileMap(context);
    }

    private WXJSFileManager() {
    }

    private void initLocalFileMap(Context context){
        if (jsFileDictionary == null) {
            jsFileDictionary = new HashMap<>();
        }
        HashMap<String, HashMap<String , String>> fileAssets;
        AssetManager assetManager = context.getAssets();
        // Downloaded bundles live in <filesDir>/jsFile, while asset entries keep the
        // "assets/jsFile/" prefix instead.
        String dataDir = context.getFilesDir().getPath() + "/jsFile";
        File file = new File(dataDir);
        try {
            String[] assetJsFiles = assetManager.list("jsFile");
            fileAssets = searchJSFileInList(assetJsFiles,"assets/jsFile/");
            String[] jsFiles = file.list();
            // file.list() returns null when the directory does not exist yet, which yields an
            // empty map. Passing true lets this scan delete superseded downloads.
            HashMap<String, HashMap<String , String>> filesDic = searchJSFileInList(jsFiles,context.getFilesDir().getPath() + "/jsFile/", true);
            Log.d("JSFile",filesDic.toString());
            Log.d("JSFile assets",fileAssets.toString());
            // Assets are merged first, so a download replaces an asset only with a strictly higher
            // version; on equal versions the asset entry stays.
            addJSFileInfoWithMap(fileAssets);
            addJSFileInfoWithMap(filesDic);
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * A page that is already known switches to the new entry only when its version is strictly
     * greater, comparing parsed longs: "1700" beats "1699".
     */
    private void addJSFileInfoWithMap(HashMap<String, HashMap<String , String>> filesDic){
        for(String key : filesDic.keySet()){
            if (!jsFileDictionary.containsKey(key)) {
                jsFileDictionary.put(key,filesDic.get(key));
            }else{
                HashMap<String, String> fileInfo  = jsFileDictionary.get(key);
                Long fileVersion = Long.parseLong(fileInfo.get(KDicKeyVersion));
                HashMap<String, String> curInfo = filesDic.get(key);
                Long version = Long.parseLong(curInfo.get(KDicKeyVersion));
                if (version > fileVersion) {
                    jsFileDictionary.put(key,curInfo);
                }
            }
        }
    }

    private HashMap<String, HashMap<String, String>> searchJSFileInList(String[] jsFiles, String dirPath){
        return searchJSFileInList(jsFiles, dirPath, false);
    }

    // Keeps the newest version of each page found in the file names "XC_<page>_<version>.js".
    private HashMap<String, HashMap<String, String>> searchJSFileInList(String[] jsFiles, String dirPath, boolean deleteOldFile) {
        // Because group 2 must run up to ".js", the page name takes everything before the last
        // underscore. For example, "XC_car_list_1700.js" gives page "car_list" and version "1700".
        // Group 2 may be empty, as in "XC_car_.js", and then Long.parseLong throws
        // NumberFormatException.
        Pattern pattern = Pattern.compile("^.*?\\/?XC_(.*?)_(\\d*)\\.js$");
        HashMap<String, HashMap<String, String>> fileMap = new HashMap<>();
        if (jsFiles == null) {
            return fileMap;
        }
        for (String fileName:jsFiles) {
            Matcher matcher = pattern.matcher(fileName);
            // The pattern fixes groupCount at 2, so only find() decides whether a name is
            // accepted.
            if (matcher.find() && matcher.groupCount() == 2) {
                String filePath = dirPath+fileName;
                String pageName = matcher.group(1);
                String version = matcher.group(2);
                HashMap<String, String> fileInfo = new HashMap<>();
                fileInfo.put(KDicKeyVersion, version);
                fileInfo.put(KDicKeyFilePath, filePath);
                // For a duplicate page in one listing, a file older than the kept one is always
                // deleted. A newer or equal file replaces the kept one and deletes it only when
                // deleteOldFile is set. For example, [XC_p_5.js, XC_p_3.js] keeps 5 and deletes 3.
                if (fileMap.keySet().contains(pageName)) {
                    HashMap<String, String> lastFileInfo = fileMap.get(pageName);
                    if ((Long.parseLong(version) < Long.parseLong(lastFileInfo.get(KDicKeyVersion)))) {
                        deleteFile(filePath);
                    }else{
                        if (deleteOldFile) {
                            deleteFile(lastFileInfo.get(KDicKeyFilePath));
                        }
                        fileMap.put(pageName, fileInfo);
                    }
                } else {
                    fileMap.put(pageName, fileInfo);
                }
            }
        }
        return fileMap;
    }

    public String getFilePathWithPage(String pageName) {
        if (jsFileDictionary.keySet().contains(pageName)) {
            HashMap<String, String> fileInfo = jsFileDictionary.get(pageName);
            return "file://"+fileInfo.get(KDicKeyFilePath);
        }
        return null;
    }

    /**
     * Does nothing for a null context. The file name is the url part after the last "/", so
     * ".../XC_home_1700.js" gives "XC_home_1700.js". On success only that one file is parsed and
     * merged, so a name that does not match the pattern is never registered.
     */
    public void downLoadJSFile(String url, Context context) {
        if (context == null) {
            return;
        }
        String dir = context.getFilesDir().getAbsolutePath() + "/jsFile";
        String fileName = getFileName(url);
        this.ensureDir(dir);
        HttpUtils.downFile(url,dir + "/" +fileName, new HttpUtils.HttpUtilCallback() {
            @Override
            public void callback(Boolean success) {
                if (success) {
                    String[] list = new String[1];
                    list[0] = fileName;
                    HashMap<String, HashMap<String, String>> result = searchJSFileInList(list, dir + "/");
                    addJSFileInfoWithMap(result);
                }
            }
        });
    }

    private void ensureDir(String dirPath) {
        File file;
        try {
            file = new File(dirPath);
            // mkdir returns false when the directory already exists; createNewFile then runs on
            // the same path and returns false if anything is already there.
            if (!file.mkdir()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface WXJSFileCallBack {
        public void httpResult(boolean downLoad,String downLoadUrl);
    }

    /**
     * Network failures and JSON errors report (false, null). A server code of 0 reports (true,
     * url) when the page is unknown locally or its timeStamp is newer, for example local 1699
     * against 1700, and (false, null) otherwise. A non-200 status or a non-zero code invokes no
     * callback.
     */
    public void fileCheckUpdate(String pageName, final WXJSFileCallBack callback){
        String url = Weex_JSFile_check_url + pageName;
        HttpUtils.doGet(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.httpResult(false,null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final int code = response.code();
                    final String content = response.body().string();
                    if (code == 200) {
                        JSONObject jsonObject = new JSONObject(content);
                        if (jsonObject.getInt("code")== 0) {
                            JSONObject object = jsonObject.getJSONObject("jsFile");
                            Long version = object.getLong("timeStamp");
                            HashMap<String, String> fileInfo = jsFileDictionary.get(pageName);
                            if (callback == null) {
                                return;
                            }
                            if (fileInfo != null) {
                                Long curVersion = Long.parseLong(fileInfo.get(KDicKeyVersion));
                                if (curVersion < version) {
                                    String url =  object.getString("url");
                                    callback.httpResult(true,url);
                                }else {
                                    callback.httpResult(false,null);
                                }
                            }else{
                                String url =  object.getString("url");
                                callback.httpResult(true,url);
                            }
                        }
                    }
                }catch (JSONException e){
                    if (callback != null) {
                        callback.httpResult(false, null);
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks only pages found in the assets, one request per page, and a positive answer downloads
     * the file inside the callback. If listing the assets fails, the array stays empty and nothing
     * is checked.
     */
    public void fetchAllUpdate(final Application context) {
        String[] assetJsFiles = new String[0];
        try {
            assetJsFiles = context.getAssets().list("jsFile");
        } catch (IOException e) {
            e.printStackTrace();
        }
        HashMap<String,HashMap<String,String>> fileDic =searchJSFileInList(assetJsFiles,"assets/jsFile/");
        for (String key :fileDic.keySet()) {
            HashMap<String,String> content = fileDic.get(key);
            Log.d("update : ",key +" info: "+content.toString());
            this.fileCheckUpdate(key, new WXJSFileCallBack() {
                @Override
                public void httpResult(boolean downLoad, String downLoadUrl) {
                    if (downLoad) {
                        downLoadJSFile(downLoadUrl,context);
                    }
                }
            });
        }
    }

    /**
     * Deletes only regular files, never directories. It returns true whenever nothing exists at
     * the path afterwards, including when nothing was there before.
     */
    private boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if(file.isFile()) {
            file.delete();
        }
        return !file.exists();
    }

    private String getFileName(String path) {
        // lastIndexOf gives -1 when the path has no "/", so the whole path is returned.
        int start = path.lastIndexOf("/");
        return path.substring(start + 1);
    }
}
