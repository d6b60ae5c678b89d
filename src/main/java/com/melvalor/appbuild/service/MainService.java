/*
 * Android service that, on each start command, starts message-center and push polling, starts
 * ActiveManager and launches MsgChatService. On destroy it stops the same four. Binding is refused
 * because onBind returns null.
 */
package com.melvalor.appbuild.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melvalor.appbuild.manager.ActiveManager;
import com.melvalor.appbuild.manager.MessageCenterManager;
import com.melvalor.appbuild.manager.PushManager;
import com.melvalor.appbuild.utils.LogUtil;

public class MainService extends Service {

    private static final String TAG = "MainService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every startService call, so all three managers are started again each time.
        // The return value is Service's default restart mode.
        LogUtil.i(TAG, "onStartCommand");
        MessageCenterManager.getInstance().startPolling();
        PushManager.getInstance().startPolling();
        ActiveManager.getInstance().start();
        startService(new Intent(this, MsgChatService.class));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // ActiveManager is stopped first here, although it was started last.
        ActiveManager.getInstance().stop();
        MessageCenterManager.getInstance().stopPolling();
        PushManager.getInstance().stopPolling();
        stopService(new Intent(this, MsgChatService.class));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
