/*
 * Reports the package name from each package-added broadcast. The filter includes the "package"
 * data scheme because these broadcasts carry a data URI, and a filter with no scheme does not
 * match intents that have data. The name is the URI's scheme-specific part, so
 * "package:com.example.app" gives "com.example.app". Intents without data or without a name are
 * ignored.
 */
package com.ralrevio.common.intents;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

public abstract class PackageInstallIntentListener extends GlobalIntentListener {

  /**
   * @param pkgName
   *          the name of the package reported by PACKAGE_ADDED.
   */
  public abstract void onPackageAdded(String pkgName);

  @Override
  public final void onReceive(String action, Intent intent) {
    if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
      final Uri data = intent.getData();
      if (data != null) {
        final String pkgName = data.getEncodedSchemeSpecificPart();
        if (pkgName != null)
          this.onPackageAdded(pkgName);
      }
    }
  }

  @Override
  public final void populateFilter(IntentFilter intentFilter) {
    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    intentFilter.addDataScheme("package");
  }

}
