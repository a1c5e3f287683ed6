/*
 * Runs an action only once a set of Android runtime permissions is granted, with separate
 * callbacks for denial and a cancelled request. execWithPermissions creates a PermissionExec and
 * stores it as the single static pending request, replacing any earlier one. The caller sets the
 * actions with onGranted, onDenied and onRequestCancelled, then calls execute; onGranted must be
 * set first, since execute runs it directly when every permission is already held. Otherwise the
 * system dialog is shown, and the activity's permission result must be forwarded to
 * processOnRequestPermissionsResult, which runs one action and clears the pending request.
 */
package com.obnomex.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;

public class PermissionHandler {

    /**
     * API level 23 is Android 6.0, where runtime permission checks and requests began.
     */
    public static final int ANDROID6_API_SDK_INT = 23;
    public static final String[] STORAGE_PERMISSION = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private static PermissionHandler instance;
    /**
     * Only one request is tracked at a time; a newer exec overwrites an unanswered one.
     */
    private static PermissionExec pendingExec;
    /**
     * Used both to send the request and to recognise its result.
     */
    public static int ASK_FOR_PERMISSION_REQUEST_CODE = 10001;

    /**
     * Lazily creates the one shared instance on first use.
     */
    public static PermissionHandler get() {
        if (instance == null) {
            instance = new PermissionHandler();
        }
        return instance;
    }

    public synchronized PermissionExec execWithPermissions(String[] permission){
        PermissionExec exec = new PermissionExec(permission);
        pendingExec = exec;
        return exec;
    }

    /**
     * Returns true when the result belonged to the pending request and was handled, false
     * otherwise so the caller can handle other request codes.
     */
    public synchronized boolean processOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (requestCode == ASK_FOR_PERMISSION_REQUEST_CODE && pendingExec != null) {
            // With empty arrays the cancelled action runs, and the rest below is skipped. A null
            // array is treated the same way.
            if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0){
                // cancelled
                try{pendingExec.cancelledAction.run();}catch(Throwable t){}
                pendingExec = null;
                return true;
            }

            // Each granted permission leaves the pending set; grantResults is read at the same
            // index as permissions. Example: asking for both storage permissions with only WRITE
            // granted leaves READ pending, so the denied action runs.
            for (int i=0;i<permissions.length;i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    pendingExec.pendingPermissions.remove(permissions[i]);
                }
            }

            // process result
            boolean hasAllPermissions = pendingExec.pendingPermissions.isEmpty();

            // Any exception from an action is swallowed, so the pending request is still cleared
            // below.
            try {
                if (hasAllPermissions) {
                    pendingExec.grantedAction.run();
                } else {
                    pendingExec.deniedAction.run();
                }
            }catch (Throwable t){}

            pendingExec = null;

            return true;
        }
        return false;
    }

    public static class PermissionExec{
        String[] permissions;
        /**
         * Starts with every requested permission; duplicates in the array collapse into one entry.
         */
        HashSet<String> pendingPermissions = new HashSet<>();

        Runnable deniedAction;
        Runnable grantedAction;
        Runnable cancelledAction;

        /**
         * A null permissions array throws here while the set is filled.
         */
        protected PermissionExec(String[] permissions){
            this.permissions = permissions;
            for (int i=0;i<this.permissions.length;i++){
                pendingPermissions.add(this.permissions[i]);
            }
        }

        public boolean execute(Activity act){
            // Returns true when the granted action ran at once; false means the outcome arrives
            // later through processOnRequestPermissionsResult.
            if (hasAllRequestedPermissions(act)) {
                grantedAction.run();
                pendingExec = null;
                return true;
            }else{
                if (Build.VERSION.SDK_INT >= ANDROID6_API_SDK_INT) {
                    act.requestPermissions(permissions, PermissionHandler.ASK_FOR_PERMISSION_REQUEST_CODE);
                }
                return false;
            }
        }

        public boolean hasAllRequestedPermissions(Activity act){
            // Below API 23, or with a null array, every permission counts as held, so execute runs
            // the granted action directly.
            if(permissions != null && Build.VERSION.SDK_INT >= ANDROID6_API_SDK_INT) {
                for (int i=0;i<permissions.length;i++)
                    if (act.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
                        return false;
                return true;
            }else
                return true;
        }

        /**
         * Each setter returns this so the actions can be chained before execute.
         */
        public PermissionExec onDenied(Runnable deniedAction){
            this.deniedAction = deniedAction;
            return this;
        }

        public PermissionExec onGranted(Runnable grantedAction){
            this.grantedAction = grantedAction;
            return this;
        }

        public PermissionExec onRequestCancelled(Runnable cancelledAction){
            this.cancelledAction = cancelledAction;
            return this;
        }
    }

}
