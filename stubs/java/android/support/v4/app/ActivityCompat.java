// Stand-in for the support library's ActivityCompat, which no registry serves: PermissionHelper 1.1.0
// calls its static checkSelfPermission, shouldShowRequestPermissionRationale and requestPermissions,
// which androidx's ActivityCompat holds.
package android.support.v4.app;

public class ActivityCompat extends androidx.core.app.ActivityCompat {
}
