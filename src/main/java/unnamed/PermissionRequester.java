package unnamed;

import android.app.Activity;

/**
 * Asks the user for permissions through the activity.
 */
public class PermissionRequester {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
