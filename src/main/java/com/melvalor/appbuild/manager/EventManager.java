/*
 * Process-wide holder for shares received but not yet read.
 */
package com.melvalor.appbuild.manager;

import com.melvalor.appbuild.model.ShareEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用内事件：收到但还未读的分享
 */
public class EventManager {

	private static EventManager instance = null;

	/**
	 * Created once and never reassigned here, so callers change this same list in place.
	 */
	private List<ShareEntity> unreadShareList = new ArrayList<ShareEntity>();

	public static synchronized EventManager getInstance() {
		if (instance == null) {
			instance = new EventManager();
		}
		return instance;
	}

	/**
	 * 未读的分享列表，不为null
	 */
	public List<ShareEntity> getUnreadShareList() {
		return unreadShareList;
	}
}
