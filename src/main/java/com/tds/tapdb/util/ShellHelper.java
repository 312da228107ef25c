package com.tds.tapdb.util;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 设备信息获取工具类
 */
public class ShellHelper {

    private ShellHelper() {
    }

    private static class SingletonHolder {
        private static final ShellHelper INSTANCE = new ShellHelper();
    }

    public static final ShellHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 将InputStream转成字符串
     *
     * @param inputStream 输入流
     * @return 字符串
     */
    private static String readStream(BufferedInputStream inputStream) {
        // Reads in 512-byte chunks until end of stream (-1). The bytes are decoded once at the
        // end, so a character split across two chunks stays whole.
        if (null == inputStream) {
            return "";
        }
        int len = 512;

        byte[] content = new byte[len];
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {

            do {
                len = inputStream.read(content);

                if (len > 0) {
                    output.write(content, 0, len);
                }
            } while (len != -1);

        } catch (Exception e) {
            e.printStackTrace();

        }

        return output.toString();
    }

    /**
     * 通过 sh 执行命令并返回其输出
     */
    public String runShell(String cmd) {
        Process process = null;
        String result = null;
        BufferedOutputStream writer = null;
        BufferedInputStream reader = null;

        try {

            process = Runtime.getRuntime().exec("sh");
            writer = new BufferedOutputStream(process.getOutputStream());
            reader = new BufferedInputStream(process.getInputStream());
            // Nothing reads stderr, so it is discarded; a full pipe would block the shell.
            writer.write("exec 2>/dev/null\n".getBytes());
            writer.write(cmd.getBytes());
            writer.write('\n');
            writer.flush();
            // Closing stdin gives sh end of input so it exits. Without it, the read would block.
            // The output is read before waitFor(), so the shell never blocks on a full pipe.
            writer.close();
            result = readStream(reader);
            process.waitFor();

        } catch (Exception ignored) {

        } finally {

            if (writer != null) {

                try {
                    writer.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {

                try {
                    reader.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (process != null) {
                process.destroy();
            }
        }

        return result;
    }

    @SuppressLint("PrivateApi")
    public String getSystemProperty(String property) {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection. Any
            // failure or a null value yields null.
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", String.class);
            Object value = getMethod.invoke(null, property);

            if (value != null) {
                return (String) value;
            }
        } catch (Exception ignored) {
        } catch (Throwable ignored) {
        }

        return null;
    }
}
