// Stand-in for com.gun0912.tedpermission.PermissionListener (not served by any registry):
// told by TedPermission.check() whether the asked permissions are all held by the app.
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
