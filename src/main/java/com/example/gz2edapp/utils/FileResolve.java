/*
 * Receives files pushed over a socket into the app's private "web" directory. fileResolve reads
 * records made of a 100-byte header, which MyHeadHelper decodes into a MyHead with file name,
 * project name and length, followed by that many bytes. It saves page assets to web/ and other
 * files to pjs/<project>/. zipResolve reads records of a UTF project name and a long length,
 * stores the bytes in zips/zipp.zip and unpacks them into pjs/<project>/ with
 * MyFileUtils.unZipFiles. Each path is checked with isInsideDir before writing, and progress and
 * outcome go to a ReceiveFileListener.
 */
package com.example.gz2edapp.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

public class FileResolve
{
    /**
     * Refilled for each record and held by the instance, so fileResolve calls on one instance must
     * not overlap.
     */
    private byte[] myHeadr = new byte[100];

    /**
     *
     * @param socket 接收文件的连接
     * @param context 上下文
     * @param listener 进度监听
     */
    public void fileResolve(Socket socket, Context context, ReceiveFileListener listener) throws IOException {


        String rootpath = context.getDir("web", Context.MODE_PRIVATE).getAbsolutePath();
        String savePath;
        //接收文件
        DataInputStream inputStream = new DataInputStream(socket.getInputStream());

        //读取完头部信息，将以二进制存储的头部信息变成一个对象
        int got;
        // A plain read comes first so that end of stream at a record boundary ends the loop
        // normally; readFully then waits for the rest, and a stream ending inside a header throws
        // EOFException out of the method.
        while ((got = inputStream.read(myHeadr, 0, myHeadr.length)) != -1)
        {
            inputStream.readFully(myHeadr, got, myHeadr.length - got);
            // A null head means the header could not be decoded, so the listener gets erro() and
            // nothing more is read.
            MyHead myHead = MyHeadHelper.getHead(myHeadr);
            if (myHead == null){
                listener.erro();
                return;
            }

            String filename = myHead.getName();
            String pjName = myHead.getPjName();
            long fileLength = myHead.getLength();

            long count = 0;
            try    //接受文件异常
            {
                savePath = rootpath;
                // Names containing ".html", ".js" or ".css" after their first character go to
                // web/: "index.html" lands in <root>/web, while "logo.png" of project "p1" lands
                // in <root>/pjs/p1.
                if (filename.indexOf(".html") > 0 || filename.indexOf(".js") > 0 || filename.indexOf(".css") > 0 ) {
                    savePath += "/web";
                }else {
                    savePath += "/pjs/" + pjName;
                }
                File file1 = new File(savePath);
                File target = new File(savePath, filename);
                // These canonical-path checks reject names holding "../" that would leave the root
                // or the chosen folder, before any folder or file is created.
                if (!isInsideDir(new File(rootpath), file1) || !isInsideDir(file1, target)) {
                    listener.erro();
                    return;
                }
                if (!file1.exists())
                {
                    file1.mkdirs();
                }
                //构建文件输出路径流
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target));

                //构建一个缓冲读取流
                int index = 1024;
                byte[] bytes = new byte[index];
                // Each read is capped at 1024 bytes and at what remains, so the next header's
                // bytes stay in the stream.
                while (count < fileLength)
                {
                    int len = inputStream.read(bytes, 0, (int) Math.min(index, fileLength - count));
                    if (len == -1) throw new EOFException();
                    out.write(bytes, 0, len);
                    count += len;
                    // When 1 to 1023 bytes remain they are fetched by one readFully, ending the
                    // loop; a 2500-byte file read in full chunks goes 1024, 1024, then 452.
                    if ((int)(fileLength - count) < index && (int)(fileLength - count) > 0)
                    {
                        int remain = (int)(fileLength - count);
                        byte[] buf = new byte[remain];
                        inputStream.readFully(buf);
                        out.write(buf, 0, remain);
                        count += remain;
                    }
                }
                out.flush();
                out.close();
                Log.i("count", count + "");
            }
            catch (EOFException e)
            {
                // Only early end of stream is caught here; other IOExceptions, such as failing to
                // open the output file, propagate to the caller.
                e.printStackTrace();
                listener.erro();
                return;
            }

        }
        // Reached only on a clean end of stream at a header boundary.
        System.out.println("文件上传结束！");
        listener.over();
        inputStream.close();
    }





    public void zipResolve(Socket socket, Context context, ReceiveFileListener listener) {

        String rootpath = context.getDir("web", Context.MODE_PRIVATE).getAbsolutePath();
        File zippath = new File(rootpath + "/zips/zipp.zip");
        try {
            DataInputStream inputStream = new DataInputStream(socket.getInputStream());

            while ( true ) {
                String pjName ;
                long fileLength ;

                // The loop has no other exit, so when the sender closes the stream readUTF throws
                // EOFException and the listener gets erro().
                try {
                    //项目名
                    pjName = inputStream.readUTF();
                    //文件长度
                    fileLength = inputStream.readLong();

                } catch (IOException e) {
                    e.printStackTrace();
                    listener.erro();
                    return;
                }

                System.out.println(pjName+fileLength);

                // Rejects a project name such as "../x" that would resolve outside the root,
                // before anything is written for it.
                if (!isInsideDir(new File(rootpath), new File(rootpath + "/pjs/" + pjName + "/"))) {
                    listener.erro();
                    return;
                }

                File file1 = new File(rootpath+"/zips/");
                if (!file1.exists()) {
                    file1.mkdirs();
                }

                try {
                    //构建文件输出路径流
                    DataOutputStream out = new DataOutputStream(new FileOutputStream(zippath));

                    //构建一个缓冲读取流
                    int index = 1024;
                    byte[] bytes = new byte[index];
                    long count = 0;
                    while (count < fileLength) {
                        int len = inputStream.read(bytes, 0, (int) Math.min(index, fileLength - count));
                        if (len == -1) throw new EOFException();
                        out.write(bytes, 0, len);
                        count += len;
                        if ((int)(fileLength - count) < index && (int)(fileLength - count) > 0){
                            int remain = (int)(fileLength - count);
                            byte[] buf = new byte[remain];
                            inputStream.readFully(buf);
                            out.write(buf, 0, remain);
                            count += remain;
                        }
                        // Progress is a percentage with two decimals, e.g. 512 of 2048 bytes gives
                        // 25.00; a zero length skips the loop, so no division by zero occurs.
                        double progress = (double) count / fileLength;
                        listener.receive(pjName ,String.format("%.2f",progress*100));
                    }
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    listener.erro();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.erro();
                    return;
                }

                // ziping() marks the switch from receiving to extracting; over() follows once for
                // each project.
                listener.ziping();

                try {
                    MyFileUtils.unZipFiles(zippath, rootpath + "/pjs/" + pjName + "/", true);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.erro();
                    return;
                }

                listener.over();
            }
        } catch (IOException e) {
            // Reached if the socket stream cannot be opened or a canonical path cannot be
            // resolved; no listener callback is made.
            e.printStackTrace();
        }


    }

    /**
     * Canonical paths resolve "..", "." and symbolic links; the added separator keeps /root/web2
     * from passing as inside /root/web, while the base itself counts as inside.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

}
