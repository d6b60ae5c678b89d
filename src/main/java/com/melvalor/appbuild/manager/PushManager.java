/*
 * Polls a server every hour for publications released since the last successful poll and posts one
 * system notification for each. startPolling creates a Timer and a TimerTask. Each run reads the
 * previous poll time from SharedPreferences, fetches and parses the publications through
 * fetchPushInfo, and on success stores the new time before handing the list to showNotification.
 * stopPolling cancels and discards both objects, so a later startPolling builds fresh ones. A
 * cancelled Timer or TimerTask cannot be scheduled again. The single instance comes from
 * getInstance through a lazily loaded holder class.
 */
package com.melvalor.appbuild.manager;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.PushContainerActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class PushManager {

    private static final String SP_PUSH_MANAGER = "sp_push_manager";
    private static final String SP_PUSH_LAST_TIME_KEY = "sp_push_last_time";

    /**
     * AlarmManager.INTERVAL_HOUR is 3,600,000 ms; only its value is used, as the Timer period.
     */
    private static final long PUSH_TIME_PERIOD = AlarmManager.INTERVAL_HOUR; //推送间隔时间 1小时

    private SharedPreferences sp = null;
    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Guards startPolling against scheduling the same TimerTask a second time, which Timer rejects
     * with IllegalStateException, and lets stopPolling do nothing when polling is already stopped.
     */
    private boolean isRunning = false;

    public static PushManager getInstance(){
        return SingletonLoader.mInstance;
    }

    private PushManager(){
        sp = MsgApplication.getInstance().getSharedPreferences(SP_PUSH_MANAGER, Context.MODE_PRIVATE);
    }

    public void startPolling(){
        if(!isRunning){
            isRunning = true;

            if(timer == null){
                timer = new Timer();
            }
            if(timerTask == null){
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Both ends of the query window use this "yyyy-MM-dd HH:mm:ss" format,
                        // with a single space between the date and the time.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String currentTime = df.format(new Date());

                        String lastTime = sp.getString(SP_PUSH_LAST_TIME_KEY, "");
                        if(CommonUtil.isBlank(lastTime)){
                            // With no stored time, the part before the space is the date, and "
                            // 00:00:00" is appended, so the first poll covers everything since
                            // midnight today.
                            lastTime = currentTime.split(" ")[0] + " 00:00:00";
                        }

                        LogUtil.i("", lastTime + " --- " + currentTime);

                        ResultData data = fetchPushInfo(lastTime, currentTime);
                        if(ResultManager.isOk(data)){

                            // The window end is saved only after a successful fetch, so a failed
                            // run leaves lastTime unchanged and the next run asks for the same
                            // start again.
                            sp.edit().putString(SP_PUSH_LAST_TIME_KEY, currentTime).apply();

                            @SuppressWarnings("unchecked")
                            List<PubEntity> pubs = (List<PubEntity>) data.getData();
                            PushManager.this.showNotification(pubs);
                        }
                    }
                };
            }

            // A delay of 0 runs the first poll at once; later runs follow every hour on the
            // Timer's own thread, so the network call never runs on the caller's thread.
            timer.schedule(timerTask, 0, PUSH_TIME_PERIOD);
        }
    }

    public void stopPolling(){
        if(isRunning){
            isRunning = false;
            // Both objects are set to null after cancel because cancelled ones cannot be
            // rescheduled; startPolling recreates them when they are null.
            if(timerTask != null){
                timerTask.cancel();
                timerTask = null;
            }
            if(timer != null){
                timer.cancel();
                timer = null;
            }
        }
    }

    private void showNotification(List<PubEntity> pubs){
        if(pubs != null){
            for(PubEntity pub : pubs){
                NotificationCompat.Builder builder = new NotificationCompat.Builder(MsgApplication.getInstance());
                builder.setTicker(pub.article.desc);
                builder.setContentTitle(pub.article.title);
                builder.setContentText(pub.article.desc);
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setAutoCancel(true);

                Intent intent = new Intent(MsgApplication.getInstance(), PushContainerActivity.class);
                intent.putExtra("pub", pub);

                // A random request code gives each publication its own PendingIntent. Otherwise
                // FLAG_UPDATE_CURRENT would overwrite the "pub" extra of an earlier notification
                // that shares the same Intent target.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        MsgApplication.getInstance(), UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent); // 设置关联PendingIntent

                NotificationManager notificationManager = (NotificationManager)MsgApplication.getInstance()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id comes from pubId, so a publication that is delivered again
                // replaces its earlier notification instead of adding a second one.
                notificationManager.notify(Integer.valueOf(pub.pubId), builder.build());
            }
        }
    }

    private ResultData fetchPushInfo(String lastTime, String currentTime){
        // Both timestamps go into path segments, and only their spaces are escaped as %20.
        ResultData data = APIHttp.get(String.format("https://iapi.appbuild.example/iapi/app/publication/push/%s/%s/", lastTime, currentTime).replace(" ", "%20"));
        if(ResultManager.isOk(data)){
            try {
                JSONArray array = new JSONArray((String)data.getData());
                List<PubEntity> pubs = new ArrayList<>();
                int size = array.length();
                for(int i = 0; i < size; i++) {
                    PubEntity pub = PubEntity.getInstanceFromJson(array.optJSONObject(i));
                    pubs.add(pub);
                }
                data.setData(pubs);
            } catch (JSONException e) {
                e.printStackTrace();
                data = ResultManager.createFailData("数据错误");
            }
        }
        return data;
    }

    private static class SingletonLoader{
        /**
         * Built when SingletonLoader is first touched, that is on the first getInstance call;
         * class initialization makes this happen once.
         */
        private static final PushManager mInstance = new PushManager();
    }
}
