/*
 * Empty FileProvider subclass: every behavior is inherited, and only the class name is its own.
 */
package cn.galrovex.update.utils;

import android.support.v4.content.FileProvider;

public class InstallFileProvider extends FileProvider {
}
