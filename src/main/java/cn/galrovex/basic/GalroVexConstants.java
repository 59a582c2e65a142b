package cn.galrovex.basic;

/**
 * SDK常量
 */
public class GalroVexConstants {
    //SDK是否已初始化
    public static boolean INIT = false;
    //SDK服务器地址，由GalroVexSDK.init传入
    public static String HOST;
    //SDK文件目录
    public static final String FILE_DIR = "galrovex";
}
