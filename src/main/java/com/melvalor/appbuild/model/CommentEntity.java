/*
 * Holds one comment parsed from server JSON: its author, the article it belongs to, four lists of
 * attached media and two timestamps. getInstanceFromJson builds it field by field, hands nested
 * objects to the other entities' parsers, and keeps the raw JSON text alongside.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentEntity implements Serializable {
	/**
	 * master and article keep these empty instances when the JSON has no object under their key.
	 */
	public UserEntity master = new UserEntity();
	public ArticleEntity article = new ArticleEntity();
	public List<ResourceEntity> videos = new ArrayList<ResourceEntity>();
	public List<ResourceEntity> audios = new ArrayList<ResourceEntity>();
	public List<ResourceEntity> images = new ArrayList<ResourceEntity>();
	public List<ResourceEntity> attachs = new ArrayList<ResourceEntity>();
	public String content;
	public String id;
	private String ctime;
	private String readtime;// 阅读（查看）时间
	public String json;


	public String getCtime() {
		return ctime;
	}

	/**
	 * Stores whatever CommonUtil.getFormatTime returns for the raw string, so getCtime gives the
	 * formatted form rather than necessarily the server's text.
	 */
	public void setCtime(String ctime) {
		this.ctime = CommonUtil.getFormatTime(ctime);
	}

	public String getReadtime() {
		return readtime;
	}

	public void setReadtime(String readtime) {
		this.readtime = CommonUtil.getFormatTime(readtime);
	}

	public static CommentEntity getInstanceFromJson(JSONObject json) {
		CommentEntity entity = null;
		if (json != null) {
			entity = new CommentEntity();
			entity.setCtime(json.optString("ctime"));
			entity.content = json.optString("content");
			JSONObject objMaster = json.optJSONObject("master");
			if (objMaster != null)
				entity.master = UserEntity.getInstanceFromJson(objMaster);

			JSONObject objArticle = json.optJSONObject("article");
			if (objArticle != null)
				entity.article = ArticleEntity.getInstanceFromJson(objArticle);

			// The four media arrays are read the same way. An absent array leaves its list empty,
			// and elements are handed to ResourceEntity in array order.
			JSONArray videos = json.optJSONArray("videos");
			if (videos != null) {
				for (int i = 0; i < videos.length(); i++) {
					ResourceEntity resourceEntity = ResourceEntity
							.getInstanceFromJson(videos.optJSONObject(i));
					entity.videos.add(resourceEntity);
				}

			}
			JSONArray audios = json.optJSONArray("audios");
			if (audios != null) {
				for (int i = 0; i < audios.length(); i++) {
					ResourceEntity resourceEntity = ResourceEntity
							.getInstanceFromJson(audios.optJSONObject(i));
					entity.audios.add(resourceEntity);
				}

			}
			JSONArray images = json.optJSONArray("images");
			if (images != null) {
				for (int i = 0; i < images.length(); i++) {
					ResourceEntity resourceEntity = ResourceEntity
							.getInstanceFromJson(images.optJSONObject(i));
					entity.images.add(resourceEntity);
				}

			}
			JSONArray attachs = json.optJSONArray("attachs");
			if (attachs != null) {
				for (int i = 0; i < attachs.length(); i++) {
					ResourceEntity resourceEntity = ResourceEntity
							.getInstanceFromJson(attachs.optJSONObject(i));
					entity.attachs.add(resourceEntity);
				}

			}
			entity.id = json.optString("id");
			entity.setReadtime(json.optString("readtime"));
			// Keeps the whole received object as text, so keys not mapped to fields above are
			// still available.
			entity.json = json.toString();
		}
		return entity;
	}

}
