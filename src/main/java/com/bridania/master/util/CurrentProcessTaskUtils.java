/*
 * Tells whether this app's package, or a given package, belongs to a running process at one exact
 * ActivityManager importance level. getPackageNamesByImportance collects the package names of
 * every process at that level, and containsPackageName tests membership. The application context
 * from ContextHelper supplies both the system service and the app's own package name.
 */
package com.bridania.master.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CurrentProcessTaskUtils {

    public static boolean isFestappRunningInBackground(){

        return isFestappRunningIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
    }

    public static boolean isFestappRunningInForeground(){

        return isFestappRunningIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    /**
     * The importance must match exactly, so IMPORTANCE_FOREGROUND does not count a process that is
     * only visible or running a foreground service.
     */
    public static boolean isFestappRunningIn(int importance){

        return isProccessRunningIn(importance, ContextHelper.getApplicationContext().getPackageName());
    }

    public static boolean isProccessRunningIn(int importance, String pName){

        String[] processPackages = getPackageNamesByImportance(importance);
        return containsPackageName(processPackages, pName);
    }

    public static boolean isFestappRunningInForegroundCompat() {

        String[] processPackages;

        // Above API 20 the process list is used. On older versions only the package of the top
        // activity in the most recent task is checked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            processPackages = getPackageNamesByImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        } else {
            // For versions below lollipop API 21
            ActivityManager activityManager = (ActivityManager) ContextHelper.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
            String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
            processPackages = new String[]{foregroundTaskPackageName};
        }
        return containsPackageName(processPackages, ContextHelper.getApplicationContext().getPackageName());
    }

    private static boolean containsPackageName(String[] packages, String pName){

        // A null array counts as not found.
        if(packages != null){
            for(String s : packages){
                if(s.equals(pName)){
                    return true;
                }
            }
        }
        return false;
    }

    private static String[] getPackageNamesByImportance(int importance){

        ActivityManager activityManager = (ActivityManager) ContextHelper.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();

        // A set drops duplicates when several processes share a package.
        Set<String> pNames = new HashSet<>();

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {

            if(processInfo.importance == importance){
                // pkgList holds every package loaded into that process, so all of them count as
                // running at this importance.
                List<String> packageList = Arrays.asList(processInfo.pkgList);
                pNames.addAll(packageList);
            }
        }

        return pNames.toArray(new String[pNames.size()]);
    }
}
