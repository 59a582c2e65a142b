/*
 * Copies a file byte for byte in 8 KB chunks. It returns false, and logs the error, when the
 * source is missing or any I/O step throws.
 */
package cn.galrovex.basic.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtil {
    //源文件存在时复制，覆盖目标文件
    public static boolean copyFile(String from, String to) {
        File source = new File(from);
        if (!source.exists()) return false;
        // try-with-resources closes both streams even on failure, and opening the output creates
        // or truncates the target.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            LogAgent.error("文件复制失败：" + e.getMessage());
            return false;
        }
    }
}
