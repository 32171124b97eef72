/*
 * Keeps one row of daily figures (steps, deep sleep, light sleep, awake) per date in an SQLite
 * file, user_info.db3, under the app's files directory. A single shared instance holds the open
 * database. setupInstance must run first, since only it opens the file and creates the table;
 * getInstance just returns whatever instance exists. insertUserInfo adds a date only when
 * selectUserInfo finds none, alterUserInfo rewrites rows by date, selectAllUserInfo lists the rows
 * whose date starts with a prefix in date order, and deleteAllUserInfo empties the table.
 */
package com.calmero.maginawin.calmero;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UserInfoManager {
	
	/**
	 * Shared by both factory methods, which are synchronized, so concurrent first calls still
	 * create one instance.
	 */
	private static UserInfoManager instance;
	private SQLiteDatabase database;
	private Context context;
	
	private static final String USER_INFO_TABLE = "user_info_table";
	private static final String USER_INFO_DATE = "user_date";
	private static final String USER_INFO_STEPS = "user_steps";
	private static final String USER_INFO_DEEP_SLEEP = "user_deep_sleep";
	private static final String USER_INFO_LIGHT_SLEEP = "user_light_sleep";
	private static final String USER_INFO_AWAKE = "user_awake";
	
	private UserInfoManager() {
	}
	
	/**
	 * Later calls return the first instance and ignore their Context, so the database path always
	 * comes from the first call.
	 */
	public static synchronized UserInfoManager setupInstance(Context _context) {
		if (instance == null) {
			instance = new UserInfoManager();
			
			instance.context = _context;
			instance.database = SQLiteDatabase.openOrCreateDatabase(
					instance.context.getFilesDir().toString() + "/user_info.db3", null);
			
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("create table if not exists ");
				builder.append(USER_INFO_TABLE);
				// Columns other than _id have no declared type, so SQLite stores each value with
				// the type it is given.
				builder.append(" (_id integer primary key autoincrement, ");
				builder.append(USER_INFO_DATE);
				builder.append(", ");
				builder.append(USER_INFO_STEPS);
				builder.append(", ");
				builder.append(USER_INFO_DEEP_SLEEP);
				builder.append(", ");
				builder.append(USER_INFO_LIGHT_SLEEP);
				builder.append(", ");
				builder.append(USER_INFO_AWAKE);
				builder.append(")");
				
				instance.database.execSQL(builder.toString());
			} catch (Exception e) {
			}
		}
		
		return instance;
	}
	
	/**
	 * Returns the shared instance, which has a database only once setupInstance has run.
	 */
	public static synchronized UserInfoManager getInstance() {
		if (instance == null) {
			instance = new UserInfoManager();
		}
		
		return instance;
	}
	
	/**
	 * 插入日期数据
	 * @param _userInfo
	 */
	public void insertUserInfo(UserInfo _userInfo) {
		if (_userInfo != null) {
			//查找后决定是否插入
			UserInfo userInfo = selectUserInfo(_userInfo.getDate());
			
			if (userInfo == null) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(USER_INFO_DATE, _userInfo.getDate());
				contentValues.put(USER_INFO_STEPS, _userInfo.getSteps());
				contentValues.put(USER_INFO_DEEP_SLEEP, _userInfo.getDeepSleep());
				contentValues.put(USER_INFO_LIGHT_SLEEP, _userInfo.getLightSleep());
				contentValues.put(USER_INFO_AWAKE, _userInfo.getAwake());
				
				database.insert(USER_INFO_TABLE, null, contentValues);
			}
		}
	}
	
	/**
	 * 修改日期数据
	 * @param _userInfo
	 */
	public void alterUserInfo(UserInfo _userInfo) {
		if (_userInfo != null) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(USER_INFO_DATE, _userInfo.getDate());
			contentValues.put(USER_INFO_STEPS, _userInfo.getSteps());
			contentValues.put(USER_INFO_DEEP_SLEEP, _userInfo.getDeepSleep());
			contentValues.put(USER_INFO_LIGHT_SLEEP, _userInfo.getLightSleep());
			contentValues.put(USER_INFO_AWAKE, _userInfo.getAwake());
			
			// Every row whose date equals the given one is rewritten, date included; if none
			// matches, nothing is added.
			database.update(USER_INFO_TABLE, contentValues, USER_INFO_DATE + " = ?", new String[] { _userInfo.getDate() });
		}
	}
	
	/**
	 * 查询指定日期的用户信息
	 * @param _date
	 * @return
	 */
	public UserInfo selectUserInfo(String _date) {
		//1.将表中数据读取到cursor中
		//2.遍历cursor，判断是否为有效数据
		//3.读取数据
		//4.根据标签获取信息
		//5.后返回
		//6.关闭
		UserInfo userInfo = null;
		
		if (_date != null) {
			String date = String.format("%s%%", _date);
			
			// The date column is matched with LIKE against _date itself. Without % or _ in it,
			// only rows with exactly that text match, ignoring ASCII case as SQLite's LIKE does.
			Cursor cursor = database.query(USER_INFO_TABLE, 
					new String[] { USER_INFO_DATE, USER_INFO_STEPS, USER_INFO_DEEP_SLEEP, USER_INFO_LIGHT_SLEEP, USER_INFO_AWAKE },
					USER_INFO_DATE + " like ?", new String[] { _date }, null, null, null, null);
			
			userInfo = new UserInfo();
			
			// An empty result sets the result back to null; the loop below then does not run,
			// since an empty cursor is already past its last row.
			if (!cursor.moveToFirst()) {
				userInfo = null;
			}
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int dateTag = cursor.getColumnIndex(USER_INFO_DATE);
				int stepsTag = cursor.getColumnIndex(USER_INFO_STEPS);
				int deepSleepTag = cursor.getColumnIndex(USER_INFO_DEEP_SLEEP);
				int lightSleepTag = cursor.getColumnIndex(USER_INFO_LIGHT_SLEEP);
				int awakeTag = cursor.getColumnIndex(USER_INFO_AWAKE);
				
				String t_date = cursor.getString(dateTag);
				int t_steps = cursor.getInt(stepsTag);
				int t_deepSleep = cursor.getInt(deepSleepTag);
				int t_lightSleep = cursor.getInt(lightSleepTag);
				int t_awake = cursor.getInt(awakeTag);
				
				userInfo.setDate(t_date);
				userInfo.setSteps(t_steps);
				userInfo.setDeepSleep(t_deepSleep);
				userInfo.setLightSleep(t_lightSleep);
				userInfo.setAwake(t_awake);
				
				// Only the first matching row is read, and any further rows with that date are
				// ignored.
				break;
			}
			
			cursor.close();
		}
		
		return userInfo;
	}
	
	/**
	 * 获取指定月份的所有数据
	 * @param _month
	 * @return
	 */
	public List<UserInfo> selectAllUserInfo(String _month) {
		// Returns an empty list, not null, when _month is null or nothing matches.
		List<UserInfo> userInfos = new ArrayList<UserInfo>();
		
		if (_month != null) {
			// Appends the SQL % wildcard: a prefix "ab" becomes "ab%" and matches every date that
			// starts with "ab".
			_month = String.format("%s%%", _month);
			
			// Rows come back sorted by the date column.
			Cursor cursor = database.query(USER_INFO_TABLE, 
					new String[] { USER_INFO_DATE, USER_INFO_STEPS, USER_INFO_DEEP_SLEEP, USER_INFO_LIGHT_SLEEP, USER_INFO_AWAKE },
					USER_INFO_DATE + " like ?", new String[] { _month }, null, null, USER_INFO_DATE, null);
			
			if (cursor.moveToFirst()) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int dateTag = cursor.getColumnIndex(USER_INFO_DATE);
						int stepsTag = cursor.getColumnIndex(USER_INFO_STEPS);
						int deepSleepTag = cursor.getColumnIndex(USER_INFO_DEEP_SLEEP);
						int lightSleepTag = cursor.getColumnIndex(USER_INFO_LIGHT_SLEEP);
						int awakeTag = cursor.getColumnIndex(USER_INFO_AWAKE);
						
						String t_date = cursor.getString(dateTag);
						int t_steps = cursor.getInt(stepsTag);
						int t_deepSleep = cursor.getInt(deepSleepTag);
						int t_lightSleep = cursor.getInt(lightSleepTag);
						int t_awake = cursor.getInt(awakeTag);
						
						UserInfo userInfo = new UserInfo();
						userInfo.setDate(t_date);
						userInfo.setSteps(t_steps);
						userInfo.setDeepSleep(t_deepSleep);
						userInfo.setLightSleep(t_lightSleep);
						userInfo.setAwake(t_awake);
						
						userInfos.add(userInfo);
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		
		return userInfos;
	}
	
	/**
	 * 删除所有数据
	 */
	public void deleteAllUserInfo() {

		// A null where clause removes every row but keeps the table.
		database.delete(USER_INFO_TABLE, null, null);
	}
	
}
