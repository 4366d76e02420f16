// Stand-in for the Play Core AppUpdateManager (in-app updates through the Play Store).
package com.google.android.play.core.appupdate;

import com.google.android.play.core.tasks.Task;

public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();
}
