/*
 * Blocks the calling thread until one location fix arrives. req() starts a worker thread with its
 * own Looper, which creates and starts a Baidu location client. On the first fix, the listener
 * stops the client, quits the Looper and wakes the waiting caller. The client and Looper fields
 * are written by the worker and used by the listener, and both sides lock on the same
 * locationThread object.
 */
package com.melvalor.appbuild.utils;

import android.content.Context;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class GPSTool {
    private LocationClient locationClient = null;
    private MyBDLocationListener myBDLocationListener = null;
    private LocationThread locationThread = null;
    private Looper mLooper;
    private Context cxt = null;
	public GPSTool(Context cxt) {
		this.cxt = cxt;
	}
	/**
	 * Each call creates a new thread and client; the fix itself is only logged, not returned.
	 */
	public void req(){
		locationThread = new LocationThread();
		// The lock is taken before start(). The listener syncs on locationThread, so its notify cannot
		// run before wait() releases the lock.
		synchronized (locationThread) {
			try {
				LogUtil.i("","Waiting for LocationThread to complete...");
				locationThread.start();
				// wait() has no timeout, so req() returns only after the listener calls notify.
				locationThread.wait();
				LogUtil.i("","Completed.Now back to main thread");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private class LocationThread extends Thread {
	    public void run(){
			try {
				// Runs before Looper.prepare(), so the worker holds off two seconds before
				// creating the client.
				Thread.sleep(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        LogUtil.i("","--start--");
	        // prepare() must come before myLooper(), which otherwise returns null on this thread.
	        Looper.prepare();
	        mLooper = Looper.myLooper();
	        LocationClientOption option = new LocationClientOption();
	        option.setOpenGps(true); // Gps
	        option.setCoorType("bd09ll"); // indicate the type of geographic coordinates, 百度包含经度纬度：bd09ll
	        locationClient = new LocationClient(cxt);
	        locationClient.setLocOption(option);
	        myBDLocationListener = new MyBDLocationListener();
	        locationClient.registerLocationListener(myBDLocationListener);
	        locationClient.start();
	        // Blocks here until the listener calls mLooper.quit().
	        Looper.loop();
	        LogUtil.i("","--end--");
	    }
	}
	private class MyBDLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			LogUtil.i("",""+location.getLongitude());
			synchronized (locationThread) {
				try {
					// Stops the client, then ends Looper.loop() so run() can finish after the
					// first location.
					locationClient.stop();
					mLooper.quit();
					locationThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onReceivePoi(BDLocation bdLocation) {
		}
	}
}
