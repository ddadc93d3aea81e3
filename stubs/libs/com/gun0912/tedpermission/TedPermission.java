// Stand-in for com.gun0912.tedpermission.TedPermission (not served by any registry): a fluent
// permission check. check() compares the asked permissions with the ones this process holds and
// calls the listener at once; no request dialog is shown. When some are missing, the denied
// message (if any) is shown as a Toast.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions != null ? permissions : new String[0];
        return this;
    }

    public void check() {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            int state = context.checkPermission(permission, Process.myPid(), Process.myUid());
            if (state != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted();
            }
            return;
        }
        if (!TextUtils.isEmpty(deniedMessage)) {
            Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
        }
        if (listener != null) {
            listener.onPermissionDenied(denied);
        }
    }
}
