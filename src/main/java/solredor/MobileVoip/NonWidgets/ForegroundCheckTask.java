package solredor.MobileVoip.NonWidgets;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Indicates whether an application is in foreground.<br><br> This task is non-blocking.
 *
 */
public class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Context... params) {
    	Boolean ret = isAppInForeground(params);
        return ret;
    }

    protected Boolean isAppInForeground(Context... params) {
       	// With no context passed, the answer is false.
       	return ((params != null) && (params.length > 0)) && this.isProcessForeground(params[0].getApplicationContext());
    }
    
    /**
     * Checks if the app is in the foreground
     * @return boolean true if the app is in the foreground
     */
    private boolean isProcessForeground(Context context){
         ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
         List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
         if(procInfos != null)
         {
                String pkgName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
                      // Only a process named exactly after the package, with importance exactly
                      // FOREGROUND, counts; other processes of the app are ignored.
                      if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(pkgName)) {
                              return true;
                      }
                }
         }
         return false;
   }
}
