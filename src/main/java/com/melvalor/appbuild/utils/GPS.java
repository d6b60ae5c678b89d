/*
 * Keeps one shared Baidu location client and caches the last fix it reports, so callers can read a
 * position without waiting. getInstance builds the client once, and start() must run before any
 * fixes arrive. onReceiveLocation overwrites the cached location. requestLocation returns that
 * cache and asks the client for a fresh fix when the cache is empty or more than a minute old.
 */
package com.melvalor.appbuild.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GPS implements BDLocationListener{
    private static GPS mInstance = null;
    private LocationClient locationClient = null;
    private BDLocation location = null;
    private boolean locked = false;
    /**
     * A private Constructor prevents any other class from instantiating.
     */
    private GPS(Context cxt){
        LogUtil.i("GPS","GPS");
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // Gps
        option.setCoorType("bd09ll"); // indicate the type of geographic coordinates, 百度包含经度纬度：bd09ll
        locationClient = new LocationClient(cxt);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(this);
    }
    /**
     * Static 'instance' method
     */
    public static GPS getInstance(Context cxt) {
        // Not synchronized; only the Context from the first call reaches the LocationClient.
        if (mInstance == null) {
            mInstance = new GPS(cxt);
        }
        return mInstance;
    }
	/**
	 * start a location service
	 */
	public void start() {
        if (!locationClient.isStarted()) {
        	locationClient.start();
		}
	}
	public void stop() {
        if (locationClient.isStarted()) {
        	locationClient.stop();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
        this.location = location;
	}

	@Override
	public void onReceivePoi(BDLocation bdLocation) {
	}
	
	/**
	 * Returns the cached fix at once, possibly null; a refresh it triggers only lands later
	 * through onReceiveLocation. Example: a fix at 10:00:00 read at 10:01:30 gives diff 90000 ms,
	 * which is above 60000, so a new request is sent.
	 */
	public BDLocation requestLocation(){
		if (location != null) {
			try {
			    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    Date fixTime = simpleDateFormat.parse(location.getTime());
			    Date now = new Date();
			    long diff = now.getTime() - fixTime.getTime();
			    LogUtil.i("requestLocation", "diff "+(diff/(1000)));
			    if ( diff > 1*60*1000) {
			    	doRequestLocation();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			doRequestLocation();
		}
		return location;
	}
	private void doRequestLocation(){
		int requestCode = locationClient.requestLocation();
    	LogUtil.i("","doRequestLocation "+requestCode);
	}
}
