/*
 * Owns the app's SQLite schema in User.db at version 7: onCreate builds message_center with a
 * unique id plus the two chat tables, and onUpgrade moves an older file forward based on its
 * starting version. createChatTable is shared by both paths, so a new install and an upgrade from
 * version 1 or 2 get the same chat columns. A separate static method copies a bundled emotion
 * database out of the assets on first use and opens it, outside this helper's version handling.
 */
package com.melvalor.appbuild.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "User.db";
	private static final String EMOTION_DB_NAME = "emotion.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
	 * step there has to handle every older starting version.
	 */
	private static final int DB_VERSION = 7;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//unique unique关键字 防止添加重复数据到数据库中
		db.execSQL("CREATE TABLE message_center (_id INTEGER PRIMARY KEY AUTOINCREMENT,username VARCHAR,id VARCHAR,ctime VARCHAR,isread INTEGER,json VARCHAR,unique (id))");
		createChatTable(db);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks for versions 3 and 4 each bring the chat tables to version 5's columns;
		// msg_username and the unique index then follow for every older version that lacks them.
		if(oldVersion==1){
			// Created without the unique clause; the index step at the end of onUpgrade adds
			// uniqueness for this path too.
			db.execSQL("CREATE TABLE message_center (_id INTEGER PRIMARY KEY AUTOINCREMENT,username VARCHAR,id VARCHAR,ctime VARCHAR,isread INTEGER,json VARCHAR)");
			createChatTable(db);
		}
		if (oldVersion==2){
			//聊天
			createChatTable(db);
		}
		if(oldVersion==3){
			db.execSQL("ALTER TABLE chat_history ADD msg_media_url VARCHAR");
			db.execSQL("ALTER TABLE chat_history ADD msg_content_type VARCHAR");
			db.execSQL("ALTER TABLE chat_history ADD msg_media_extra VARCHAR");
			db.execSQL("ALTER TABLE chat_recent ADD msg_media_url VARCHAR");
			db.execSQL("ALTER TABLE chat_recent ADD msg_content_type VARCHAR");
			db.execSQL("ALTER TABLE chat_recent ADD msg_media_extra VARCHAR");
			db.execSQL("ALTER TABLE chat_history ADD msg_usage_type VARCHAR");
			db.execSQL("ALTER TABLE chat_recent ADD msg_usage_type VARCHAR");
			// Fills 'normal' into every existing row, which would otherwise hold NULL after the
			// ALTER.
			db.execSQL("UPDATE chat_history SET msg_usage_type='normal'");
			db.execSQL("UPDATE chat_recent SET msg_usage_type='normal'");
		}
		if(oldVersion==4){
			db.execSQL("ALTER TABLE chat_history ADD msg_usage_type VARCHAR");
			db.execSQL("ALTER TABLE chat_recent ADD msg_usage_type VARCHAR");
			db.execSQL("UPDATE chat_history SET msg_usage_type='normal'");
			db.execSQL("UPDATE chat_recent SET msg_usage_type='normal'");
		}
		// Versions 1 and 2 skip this because createChatTable already includes msg_username, and
		// adding it again would fail as a duplicate column.
		if(oldVersion>=3 && oldVersion<=5){
			db.execSQL("ALTER TABLE chat_history ADD msg_username VARCHAR");
			db.execSQL("ALTER TABLE chat_recent ADD msg_username VARCHAR");
		}
		//创建唯一的索引
		if (oldVersion<=6){
			try {
				// Creating the index throws SQLiteException when message_center already holds
				// duplicate ids.
				db.execSQL("create unique index if not exists index_id on message_center(id)");
			}catch (SQLiteException ex ){
				// Keeps only the row with the highest rowid for each id: rows 3, 7 and 9 sharing
				// id 'a' leave just row 9, so the retried index can be built.
				db.execSQL("delete from message_center where rowid not in(select max(rowid) rowid from message_center group by id)");
				db.execSQL("create unique index if not exists index_id on message_center(id)");
			}
		}
	}

	/*******************
	 * 创建聊天相关的数据表
	 * @param db
	 ********************/
	private void createChatTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE chat_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,username VARCHAR,msg_from VARCHAR,msg_to VARCHAR,msg_content VARCHAR,msg_type VARCHAR,msg_usage_type VARCHAR,msg_time VARCHAR,msg_avatar VARCHAR,msg_nickname VARCHAR,msg_username VARCHAR,msg_media_url VARCHAR,msg_content_type VARCHAR,msg_media_extra VARCHAR,msg_state VARCHAR)");
		// Same columns as chat_history plus msg_unread_count.
		db.execSQL("CREATE TABLE chat_recent (_id INTEGER PRIMARY KEY AUTOINCREMENT,username VARCHAR,msg_from VARCHAR,msg_to VARCHAR,msg_content VARCHAR,msg_type VARCHAR,msg_usage_type VARCHAR,msg_time VARCHAR,msg_avatar VARCHAR,msg_nickname VARCHAR,msg_username VARCHAR,msg_unread_count VARCHAR,msg_media_url VARCHAR,msg_content_type VARCHAR,msg_media_extra VARCHAR,msg_state VARCHAR)");
	}

	/***************
	 * 获取表情的数据库
	 *************/
	public static SQLiteDatabase getEmotionDatabase(){
		SQLiteDatabase database = null;
		try {
			// Takes the directory from the emotion file's own database path, so the copy lands
			// where getDatabasePath finds it below.
			String dbPath=MsgApplication.getInstance().getDatabasePath(EMOTION_DB_NAME).getParent();

			File dbPathDir=new File(dbPath);
			//手机是否存在这个路径
			if(!dbPathDir.exists()){
				dbPathDir.mkdirs();
			}

			File dest=new File(dbPathDir,EMOTION_DB_NAME);
			// The asset is copied only when the file is absent, so an existing copy is never
			// overwritten by the bundled one.
			if (!dest.exists()){
				dest.createNewFile();
				//assets中表情数据库
				InputStream  is =MsgApplication.getInstance().getAssets().open(EMOTION_DB_NAME);
				int size=is.available();

				byte[] buf=new byte[size];
				is.read(buf);
				is.close();

				FileOutputStream fos=new FileOutputStream(dest);
				fos.write(buf);
				fos.close();
			}
			// Opened directly rather than through SQLiteOpenHelper, so no version check or upgrade
			// applies to this file.
			database=SQLiteDatabase.openOrCreateDatabase(MsgApplication.getInstance().getDatabasePath(EMOTION_DB_NAME),null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return database;
	}
}
