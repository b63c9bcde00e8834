package cn.m4399.operate;

import android.support.v4.content.FileProvider;

/**
 * The SDK's file provider, declared in the manifest with authority
 * {@code <package>.operate.FileProvider}; it shares APKs with the installer.
 */
public class OpeFileProvider extends FileProvider {
}
