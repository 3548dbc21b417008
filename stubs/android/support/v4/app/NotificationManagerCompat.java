// Stand-in for the Android support library's NotificationManagerCompat, which no registry here
// serves: only getEnabledListenerPackages, read from the secure setting that lists the enabled
// notification listeners.
package android.support.v4.app;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public class NotificationManagerCompat {
    public static Set<String> getEnabledListenerPackages(Context context) {
        Set<String> packages = new HashSet<>();
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners != null) {
            for (String flat : listeners.split(":")) {
                ComponentName component = ComponentName.unflattenFromString(flat);
                if (component != null) {
                    packages.add(component.getPackageName());
                }
            }
        }
        return packages;
    }
}
