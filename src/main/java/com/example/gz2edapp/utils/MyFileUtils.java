/*
 * Static helpers for files in app storage: writing a byte array to a private file, reading a file
 * back as UTF-8 text, copying a tree out of the APK's assets, deleting a directory tree, and
 * extracting a zip archive. FileResolve.zipResolve calls unZipFiles, which relies on isInsideDir
 * to keep every extracted entry under the target directory. Most helpers report failure only
 * through a printed stack trace, a false or null result or a toast, rather than by throwing.
 */
package com.example.gz2edapp.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MyFileUtils {

    /**
     * 写到缓存文件中
     * @param fileName  需要保存的文件名
     * @param bytes 需要保存的内容
     * @param context 上下文
     * @return 是否成功
     */
    public static boolean write2CacheFile(String fileName, byte[] bytes, Context context){
        BufferedOutputStream fos = null;
        try {
            // openFileOutput in MODE_PRIVATE creates or truncates the file in the app's internal
            // files directory; a name containing a path separator throws IllegalArgumentException,
            // which the catch turns into false.
            FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // Only logs the external cache directory; the bytes are written to internal storage.
            System.out.println(context.getExternalCacheDir());
            fos = new BufferedOutputStream(fileOutputStream);

            fos.write(bytes);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * 读取缓存中的文件内容
     * @param context 上下文
     * @param filePath 文件的路径
     * @return 文件内容，读取失败时为null
     */
    public static String loadFromCACHEFile(Context context, String filePath){
        String content = null ;
        try {
            File file1 = new File(filePath);
            // The array is sized from the file's length, so readFully fills it exactly; a missing
            // file reports length 0 and then fails to open, giving the toast and a null return.
            byte[] bytes = new byte[(int) file1.length()]; // byte数组用于放入FileInputStream中的数据
            FileInputStream fis = new FileInputStream(file1);
            new DataInputStream(fis).readFully(bytes);// 将FileInputStream流中的数据全部放到bytes数组当中
            fis.close();
            content = new String(bytes, "UTF-8");     // 按UTF-8解码
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context,"没有找到指定文件", Toast.LENGTH_SHORT).show();
        }

        return content;
    }


    /**
     * 将assets文件夹中的文件拷贝到指定文件
     */
    public static void copy(Context context, String assetName, String savePath) {
        if (TextUtils.isEmpty(assetName) || TextUtils.isEmpty(savePath)){
            return;
        }

        File file = new File(savePath);
        file.getParentFile().mkdirs();

        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(context.getAssets().open(assetName));
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            // Failures are only printed, so the caller cannot tell whether the copy happened.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将assets文件夹中所有的文件进行拷贝
     */
    public static void copyAssets(Context context, String assetDir, String destDir) {
        if (TextUtils.isEmpty(assetDir) || TextUtils.isEmpty(destDir)){
            return;
        }

        final String separator = File.separator;
        try {
            // A non-empty listing means assetDir is a folder: the destination is created and each
            // child is handled recursively, so "web" holding "web/index.html" copies to
            // destDir/index.html. An empty listing, given by plain files and empty folders alike,
            // falls through to copy.
            String[] files = context.getResources().getAssets().list(assetDir);
            if (files.length > 0) {
                File myFile = new File(destDir);
                // If the destination folder cannot be created, that whole subtree is skipped
                // without notice.
                if (!myFile.exists() && !myFile.mkdirs()) {
                    return;
                }
                for (String fileName : files) {
                    copyAssets(context, assetDir + separator + fileName, destDir + separator + fileName);
                }
            } else {
                copy(context, assetDir, destDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除文件夹和文件夹里面的文件
    public static void deleteFile(File file) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty; the results of delete are ignored.
        if (file.isDirectory()) {
            System.out.println(file + "是文件夹--");
            File[] files = file.listFiles();
            for (File file2 : files) {
                deleteFile(file2);
            }
            file.delete();
        } else {
            file.delete();
        }
    }



    /**
     * 解压zip文件
     * @param zipFile zip文件
     * @param descDir 解压地址
     * @param isDelete 是否删除zip文件
     * @throws IOException
     */
    @SuppressWarnings("rawtypes")
    public static void unZipFiles(File zipFile, String descDir, boolean isDelete) throws IOException
    {
        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        // Entry names are decoded as UTF-8 so non-ASCII folder names keep their characters.
        ZipFile zip = new ZipFile(zipFile , Charset.forName("UTF-8")); //防止中文目录，乱码
        for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String zipEntryName = entry.getName();

            //指定解压后的文件夹+当前条目的名称
            String outPath = (descDir+"/"+zipEntryName).replaceAll("\\*", "/");
            // After every '*' in the joined path has become '/', this check runs before anything
            // is written for the entry; an entry such as "../a.txt" aborts extraction with an
            // IOException, and earlier entries stay extracted.
            if (!isInsideDir(pathFile, new File(outPath))) {
                throw new IOException("zip entry is outside of the target dir: " + zipEntryName);
            }
            InputStream in = zip.getInputStream(entry);
            //判断路径是否存在,不存在则创建文件路径
            File file = new File(outPath.substring(0, outPath.lastIndexOf('/')));
            if (!file.exists()){
                file.mkdirs();
            }
            //判断文件全路径是否为文件夹,如果是上面已经创建,不需要解压
            if (new File(outPath).isDirectory()){
                in.close();
                continue;
            }
            //输出文件路径信息
            System.out.println(outPath);

            OutputStream out = new FileOutputStream(outPath);
            byte[] buf1 = new byte[1024];
            int len;
            // Copies the entry in 1024-byte chunks until read reports its end.
            while ((len = in.read(buf1)) > 0){
                out.write(buf1,0,len);
            }
            in.close();
            out.close();
            if (isDelete){
                zipFile.delete();
            }
        }
        zip.close();
    }

    /**
     * Same canonical-path containment test as in FileResolve; the base directory itself counts as
     * inside.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }



}
