// Stand-in for the Baidu location SDK (not served), a device: it reports the position given by the
// system property stub.location, "lat,lng" optionally followed by ",province,city,district,street",
// on the main thread after start() and each requestLocation(); without the property it reports none.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		report();
	}

	public void stop() {
		started = false;
	}

	/**
	 * @return 0 when a report is on its way, 1 when the client is not started, 6 when there is no position
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		return report() ? 0 : 6;
	}

	private boolean report() {
		String setting = System.getProperty("stub.location");
		if (setting == null || setting.trim().length() == 0) {
			return false;
		}
		String[] parts = setting.split(",");
		final BDLocation location = new BDLocation();
		location.latitude = Double.parseDouble(parts[0].trim());
		location.longitude = Double.parseDouble(parts[1].trim());
		location.province = parts.length > 2 ? parts[2].trim() : null;
		location.city = parts.length > 3 ? parts[3].trim() : null;
		location.district = parts.length > 4 ? parts[4].trim() : null;
		location.street = parts.length > 5 ? parts[5].trim() : null;
		location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
						l.onReceiveLocation(location);
					}
				}
			}
		});
		return true;
	}
}
