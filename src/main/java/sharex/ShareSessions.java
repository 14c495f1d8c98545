/*
 * Keeps at most one share popup per activity class and reuses it while the same context instance
 * asks again. It also shows a cropped-image share popup after decoding the image on a background
 * job.
 */
package sharex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ShareSessions {
    /**
     * Keyed by the activity's class name; an entry stays until removeSession is called or it is
     * replaced.
     */
    public static HashMap<String, SharePopup> sessions = new HashMap<>();


    public static final SharePopup obtainSharePopup(Context context, Intent intent, ShareData shareInfo) {
        String activityName = context.getClass().getName();
        SharePopup share = sessions.get(activityName);
        // An entry is reused only for the same context instance. A new instance of the same class,
        // such as a recreated activity, replaces the entry with a new popup.
        if (sessions.get(activityName) == null || !(sessions.get(activityName).getContext() == context)) {
            share = new SharePopup(context, intent, shareInfo);
            sessions.put(activityName, share);
        } else {
            // The reused popup is dismissed at once, then given the new intent and share data.
            share.dismissNow();
            share.intent = intent;
            share.shareInfo = shareInfo;
        }

        return share;
    }


    /**
     * Without this call the map keeps holding the popup and, through it, its context.
     */
    public static void removeSession(Activity activity) {
        String activityName = activity.getClass().getName();
        if (sessions.get(activityName) != null) {
            sessions.remove(activityName);
        }
    }

    public static void showSharePopDialog(final Context context, final ShareData shareInfo) {
        // Decode the image in the background, then show the popup on the posting thread
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                // Decoding runs inside the scheduled job; only the popup is posted through Busy.
                final Bitmap image = ImageUtils.decodeBitmap(shareInfo.imgPath);
                Busy.INSTANCE.post(new Runnable() {
                    @Override
                    public final void run() {
                        new CutSharePopup(context, image, shareInfo).showOnce("SharePop_cutPop_Dialog");
                    }
                });
            }
        };
        // Wraps the task as a job with no delay, no state callback and LIGHT priority.
        Function0<Unit> function = (Function0) new Busy.RunnableFunction(task);
        Job.Builder builder = new Job.Builder().block(function).delay(0L, TimeUnit.MILLISECONDS);
        builder.setOnStateChange(null);
        Busy.schedule(builder.priority(Job.Priority.LIGHT).build());
    }
}
