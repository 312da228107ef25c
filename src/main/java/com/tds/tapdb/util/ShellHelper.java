package com.tds.tapdb.util;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
        // Reads in 512-byte chunks and stops at the first read shorter than that, including end of
        // stream (-1).
        if (null == inputStream) {
            return "";
        }
        int len = 512;

        byte[] content = new byte[len];
        StringBuilder stringBuilder = new StringBuilder();

        try {

            do {
                len = inputStream.read(content);

                if (len > 0) {
                    stringBuilder.append(new String(content, 0, len));
                }
            } while (len >= 512);

        } catch (Exception e) {
            e.printStackTrace();

        }

        return stringBuilder.toString();
    }

    /**
     * 通过 sh 执行命令并返回其输出
     */
    public String runShell(String cmd) {
        Process m_Process = null;
        String result = null;
        BufferedOutputStream writer = null;
        BufferedInputStream reader = null;

        try {

            m_Process = Runtime.getRuntime().exec("sh");
            writer = new BufferedOutputStream(m_Process.getOutputStream());
            reader = new BufferedInputStream(m_Process.getInputStream());
            writer.write(cmd.getBytes());
            writer.write('\n');
            writer.flush();
            // Closing stdin gives sh end of input so it exits. Without it, waitFor() would block.
            writer.close();
            m_Process.waitFor();
            result = readStream(reader);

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

            if (m_Process != null) {
                m_Process.destroy();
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
            Method getMethod = classType.getMethod("get", new Class<?>[]{String.class});
            Object value = getMethod.invoke(null, new Object[]{property});

            if (value != null) {
                return (String) value;
            }
        } catch (Exception ignored) {
        } catch (Throwable ignored) {
        }

        return null;
    }
}
