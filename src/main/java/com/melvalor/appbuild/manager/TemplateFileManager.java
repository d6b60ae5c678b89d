/*
 * Keeps three HTML template bundles (hunpai, zhuanti, dianshang) under a "Template" folder in the
 * app's files directory. refreshTemplate reads each bundle's version from its local readme.txt and
 * compares it with the version and url the server lists. It downloads and unzips each bundle whose
 * server version is higher, in fixed order, and stops at the first failure. A failed refresh is
 * still reported as OK when all three index.html files exist. getTemplatePath and
 * isTemplateAvailable both resolve paths against the same TEMPLATE_DIR, and the download
 * overwrites a single Template.zip, which the synchronized refresh keeps to one writer at a time.
 */
package com.melvalor.appbuild.manager;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class TemplateFileManager {

    private static final String TAG = "TemplateFileManager";

    public static final String HUNPAI = "hunpai";// 混排
    public static final String ZHUANTI = "zhuanti";// 专题
    public static final String DIANSHANG = "dianshang";// 电商

    /**
     * Resolved once, when the class is loaded, from the application instance, and it ends with a
     * separator; every path in this class is plain string concatenation onto it.
     */
    private static String TEMPLATE_DIR = MsgApplication.getInstance()
            .getFilesDir() + File.separator + "Template" + File.separator;

    /**
     * 检查更新
     */
    public synchronized static ResultData refreshTemplate() {
        ResultData result = APIHttp.get("https://iapi.appbuild.example/iapi/app/publication/tmpl/");
        if (ResultManager.isOk(result)) {
            // 更新模板
            try {
                // 本地文件信息
                TempEntity localHunpai = getInstanceFromFile(new File(TEMPLATE_DIR + HUNPAI
                        + File.separator + "readme.txt"));
                TempEntity localZhuanti = getInstanceFromFile(new File(TEMPLATE_DIR + ZHUANTI
                        + File.separator + "readme.txt"));
                TempEntity localDianshang = getInstanceFromFile(new File(TEMPLATE_DIR + DIANSHANG
                        + File.separator + "readme.txt"));

                //云端文件信息
                JSONObject serverTemplates = new JSONObject((String)result.getData());
                // optJSONObject returns null for a missing key, getInstanceFromJson then returns
                // null, and reading .version throws; the catch below turns that into the "数据错误"
                // failure.
                TempEntity hunpaiTemp = getInstanceFromJson(serverTemplates.optJSONObject(HUNPAI));
                LogUtil.i(TAG, HUNPAI + ": local-V" + localHunpai.version + "  server-V" + hunpaiTemp.version);
                // Versions compare as integers after their dots are removed, so "1.2.3" becomes
                // 123.
                if(hunpaiTemp.version > localHunpai.version){//云端版本较新时下载模板
                    result = downLoadTemplate(hunpaiTemp.url);
                }

                // The zhuanti bundle is checked only if the hunpai step left result OK, and
                // dianshang likewise, so one failed download skips the remaining bundles.
                if (ResultManager.isOk(result)) {
                    TempEntity zhuantiTemp = getInstanceFromJson(serverTemplates.optJSONObject(ZHUANTI));
                    LogUtil.i(TAG, ZHUANTI + ": local-V" + localZhuanti.version + "  server-V" + zhuantiTemp.version);
                    if(zhuantiTemp.version > localZhuanti.version){//云端版本较新时下载模板
                        result = downLoadTemplate(zhuantiTemp.url);
                    }

                    if (ResultManager.isOk(result)) {
                        TempEntity dianshangTemp = getInstanceFromJson(serverTemplates.optJSONObject(DIANSHANG));
                        LogUtil.i(TAG, DIANSHANG + ": local-V" + localDianshang.version + "  server-V" + dianshangTemp.version);
                        if(dianshangTemp.version > localDianshang.version){//云端版本较新时下载模板
                            result = downLoadTemplate(dianshangTemp.url);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = ResultManager.createFailData("数据错误");
            }
        }
        // Downgrading a failure to OK lets callers keep using the older local templates; any
        // failure message or data stays in result, and only the code changes.
        if (!ResultManager.isOk(result) && isTemplateAvailable()) {//只有网络模板更新失败了 本地模板可用时 这里才判定更新成功
            result.setCode(ResultManager.OK);
        }

        return result;
    }

    public static String getTemplatePath(String templateMark) {
        return "file://" + TEMPLATE_DIR + templateMark + File.separator + "index.html";
    }

    /*============= private methods ==================*/

    private static ResultData downLoadTemplate(String url){
        // Returned unchanged when download and extraction finish; any exception along the way
        // replaces it with a failure result.
        ResultData result = new ResultData();
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        ZipInputStream zipInputStream = null;

        try {
            //开始请求
            URL requestURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
            connection.setRequestMethod("GET");
            // The limits are 10 s to connect and 60 s for each blocking read.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(60 * 1000);
            connection.setUseCaches(false);
            inputStream = connection.getInputStream();

            //开始写文件
            String finalPath = TEMPLATE_DIR + "Template.zip";
            // Every bundle downloads to this one Template.zip; it stays on disk after extraction
            // and is replaced by the next download.
            File f = new File(finalPath);
            File fDir = f.getParentFile();
            if (!fDir.exists()) {
                if (!fDir.mkdirs()) {//创建多级文件夹
                    throw new Exception("template file cant create");
                }
            }
            if (!f.exists()) {// 判断文件是否存在 不存在则创建
                f.createNewFile();
            } else {// 否则删除后重新创建
                f.delete();
                f.createNewFile();
            }

            outputStream = new FileOutputStream(f);// 构造文件输出流

            byte[] buf = new byte[1024];// 1k字节缓存
            int len = 0;// 缓存的数据长度
            while ((len = inputStream.read(buf)) != -1) {// 如果未读完文件,读数据到缓存
                outputStream.write(buf, 0, len);// 缓存读入文件
            }
            // The archive is fully written and flushed before being reopened for reading. Entries
            // extract relative to TEMPLATE_DIR itself, so names must already include the bundle
            // folder (for example hunpai/index.html) for isTemplateAvailable to find them.
            outputStream.flush();

            //开始解压
            zipInputStream = null;
            ZipEntry zipEntry = null;
            buf = new byte[1024];
            int readedBytes;
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
            // The trailing separator keeps a sibling such as ".../TemplateX/a" from passing the
            // prefix test. Entries whose canonical path leaves the folder, through ".." or an
            // absolute name, are skipped.
            String templateDirPath = new File(TEMPLATE_DIR).getCanonicalPath() + File.separator;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File file = new File(TEMPLATE_DIR + zipEntry.getName());
                // 跳过解压到模板目录之外的条目
                if (!file.getCanonicalPath().startsWith(templateDirPath)) {
                    continue;
                }
                LogUtil.i(TAG, "unzipping " + file.getAbsolutePath());
                if (zipEntry.isDirectory()) {
                    // The mkdirs result is ignored; it also returns false for folders that already
                    // exist.
                    if (!file.mkdirs()) {//创建多级文件夹
                    }
                    continue;
                } else {
                    File fDirUnzip = file.getParentFile();
                    if (!fDirUnzip.exists()) {
                        if (!fDirUnzip.mkdirs()) {//创建多级文件夹
                        }
                    }
                    if (!file.exists()) {// 判断文件是否存在 不存在则创建
                        file.createNewFile();
                    } else {// 否则删除后重新创建
                        file.delete();
                        file.createNewFile();
                    }

                    FileOutputStream fileoutputstream = new FileOutputStream(file);
                    // ZipInputStream.read only returns bytes of the current entry and signals its
                    // end, so this loop copies exactly one file.
                    while ((readedBytes = zipInputStream.read(buf)) > 0) {
                        fileoutputstream.write(buf, 0, readedBytes);
                    }
                    fileoutputstream.close();
                    zipInputStream.closeEntry();
                }
            }
            LogUtil.i(TAG, "finish download and unzip " + url);
        } catch (Exception e) {
            e.printStackTrace();
            result = ResultManager.createFailData("download or unzip file error");
        } finally {
            //关闭流
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * All three index.html files must exist; a bundle folder without its index does not count.
     */
    public static boolean isTemplateAvailable(){
        File hunpaiIndex = new File(TEMPLATE_DIR + HUNPAI + File.separator + "index.html");
        File zhuantiIndex = new File(TEMPLATE_DIR + ZHUANTI + File.separator + "index.html");
        File dianshangIndex = new File(TEMPLATE_DIR + DIANSHANG + File.separator + "index.html");

        return hunpaiIndex.exists() && zhuantiIndex.exists() && dianshangIndex.exists();
    }

    /**
     * Returns the default TempEntity (version 0, url "") when the file is missing or its joined
     * lines fail to parse as JSON, since the exception is only printed.
     */
    private static TempEntity getInstanceFromFile(File f) {
        TempEntity instance = new TempEntity();
        if (f.exists()) {
            FileReader fr = null;
            BufferedReader br = null;

            try {
                fr = new FileReader(f);
                br = new BufferedReader(fr);
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                instance = getInstanceFromJson(new JSONObject(sb.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if(br != null){
                        br.close();
                    }
                    if(fr != null){
                        fr.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    private static TempEntity getInstanceFromJson(JSONObject jsonObject) {
        TempEntity temp = null;
        if (jsonObject != null) {
            temp = new TempEntity();
            // An empty or non-numeric version throws NumberFormatException. refreshTemplate
            // reports it as a data error, and getInstanceFromFile falls back to version 0.
            temp.version = Integer.valueOf(jsonObject.optString("version").replace(".", ""));
            temp.url = jsonObject.optString("url");
        }
        return temp;
    }

    /*============= inner class ===============*/
    private static class TempEntity {
        /**
         * Version 0 is the "nothing installed" baseline that any server version above it beats.
         */
        public int version = 0;
        public String url = "";
    }
}
