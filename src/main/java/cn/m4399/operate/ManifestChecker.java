/*
 * Validates the host app's manifest through PackageManager and fails hard with
 * ExceptionInInitializerError when a required entry is absent. runChecks picks the checks. The
 * file-provider check needs target SDK 24 or later, and the install-permission check needs target
 * SDK 26 or later. The login-activity check runs at any SDK level. skipVerify turns off the
 * provider and activity checks but not the permission check. The checks run as provider, then
 * permission, then activity, so the first failure stops the rest.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Process;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.Logger;

/**
 * Check the internal configurations in AndroidManifest.xml.
 */
class ManifestChecker {

  private static final String PROVIDER_CLASS_NAME = "cn.m4399.operate.OpeFileProvider";
  private static final String INSTALL_PERMISSION = "android.permission.REQUEST_INSTALL_PACKAGES";
  private static final String LOGIN_ACTIVITY = "com.cmic.gen.sdk.view.GenLoginAuthActivity";

  private void showDebugWarning(Activity activity, boolean isDebug) {
    // Only logs and shows a toast; it never throws.
    if (isDebug) {
      String msg =
          OperateSession.SDK_NAME
              + ": WARNING, please disable debug flag when App released";
      Logger.wtfFormat(msg);
      Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Check that {@link #PROVIDER_CLASS_NAME} is declared with the authority
   * {@code <package>.operate.FileProvider}.
   */
  private void checkFileProvider(Context context) {
    String packageName = context.getPackageName();
    String expectedAuthority = packageName + ".operate.FileProvider";

    boolean isValid = false;
    List<ProviderInfo> providers = context.getPackageManager().queryContentProviders(
        packageName, Process.myUid(), 0);
    // A null or empty list leaves isValid false, so the throw below fires.
    if (providers != null && providers.size() > 0) {
      try {
        for (ProviderInfo provider : providers) {
          // Both the class name and the authority must match on the same entry; package
          // com.example.game needs authority com.example.game.operate.FileProvider.
          if (PROVIDER_CLASS_NAME.equals(provider.name)
              && expectedAuthority.equals(provider.authority)) {
            isValid = true;
            break;
          }
        }
      } catch (Exception ignore) {
      }
    }
    if (!isValid) {
      String msg = OperateSession.SDK_NAME
          + ": Unexpected " + PROVIDER_CLASS_NAME + ", check its existence and its authority"
          + " matched with '" + packageName + ".operate.FileProvider'";
      throw new ExceptionInInitializerError(msg);
    }
  }

  private void checkInstallPermission(Context context) {
    // Exact string match against the requested permissions.
    if (getRequestedPermissions(context).contains(INSTALL_PERMISSION)) return;

    throw new ExceptionInInitializerError("Permission '" + INSTALL_PERMISSION
        + "' not registered in AndroidManifest.xml may cause compatibility issue"
        + " on Android 8.0+");
  }

  /**
   * Check whether the cmcc login activity {@link #LOGIN_ACTIVITY} is declared in {@code
   * AndroidManifest.xml}.
   */
  private void checkLoginActivity(Context context) {
    String packageName = context.getPackageName();
    // Any exception from the lookup is swallowed and falls through to the throw, just as a missing
    // activity does.
    try {
      ActivityInfo[] activities =
          context
              .getPackageManager()
              .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
              .activities;
      if (activities != null && activities.length > 0) {
        for (ActivityInfo info : activities) {
          if (LOGIN_ACTIVITY.equals(info.name)) {
            return;
          }
        }
      }
    } catch (Exception ignore) {
    }
    String msg = OperateSession.SDK_NAME
        + ": Unexpected " + LOGIN_ACTIVITY
        + ", check whether this activity is declared in your AndroidManifest.xml";
    throw new ExceptionInInitializerError(msg);
  }

  private List<String> getRequestedPermissions(Context context) {
    List<String> permissionsList = new ArrayList<>();
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      String[] neededPermissionArray = packageInfo.requestedPermissions;
      permissionsList = Arrays.asList(neededPermissionArray);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return permissionsList;
  }

  void runChecks(Activity activity, boolean isDebug, boolean skipVerify) {
    showDebugWarning(activity, isDebug);

    int targetSdkVersion =
        activity.getApplication().getApplicationInfo().targetSdkVersion;
    if (targetSdkVersion >= Build.VERSION_CODES.N && !skipVerify) {
      checkFileProvider(activity);
    }
    if (targetSdkVersion >= Build.VERSION_CODES.O) {
      checkInstallPermission(activity);
    }
    if (!skipVerify) {
      checkLoginActivity(activity);
    }
  }
}
