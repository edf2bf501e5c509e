/*
 * Base activity for screens that post notifications, holding a NotifyControler reference for
 * subclasses and a check of whether this app owns the foreground task.
 */
package phone.fb;

import android.app.ActivityManager;
import android.content.ComponentName;

import com.actionbarsherlock.app.SherlockActivity;

public class AbstractNotifyActivity extends SherlockActivity {

    protected NotifyControler m_notifyCtrl = null;

    /**
     * TOP画面のActivityが当アプリかどうか判定する
     *
     * @return true=当アプリ/false=その他
     */
    protected boolean isMe() {

        String topPackageName = getTopPackageName();

        return getPackageName().equals(topPackageName);
    }

    protected String getTopPackageName() {

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // With a limit of 1, the list holds only the topmost task, so index 0 is the foreground
        // one.
        ActivityManager.RunningTaskInfo topTask = activityManager.getRunningTasks(1).get(0);
        ComponentName topActivity = topTask.topActivity;
        String topPackageName = topActivity.getPackageName();

        return topPackageName;
    }
}
