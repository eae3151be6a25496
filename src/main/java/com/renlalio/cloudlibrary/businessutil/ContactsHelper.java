package com.renlalio.cloudlibrary.businessutil;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactsHelper {
	/**
	 * The column order matters: getAllPhoneNumbers reads index 1, which is Phone.NUMBER.
	 */
	private static String[] contactProjection = { 
		    Phone.DISPLAY_NAME,
		    Phone.NUMBER,
		    Photo.PHOTO_ID,
		    Phone.CONTACT_ID
		};
	private static Context context;
	private static ContactsHelper instance;
	
	private final static int defaultFlag = 1;

	/**
	 * One shared instance. The static context is replaced on every call, so all holders use
	 * whichever context was passed last.
	 */
	public static ContactsHelper getInstance(Context context){
		if(instance == null) instance = new ContactsHelper();
		ContactsHelper.context = context;
		return instance;
	}
	

	/**
	 * 添加通讯录
	 * 
	 * @param sName
	 *            姓名
	 * @param phone
	 *            电话
	 * @param address
	 *            地址
	 * @param email
	 *            邮箱
	 * @param msn
	 *            即时通讯
	 * @return 是否添加成功
	 */
	public boolean addContact(String sName, String phone, String address,String add2, String email, String msn) {
		// Any exception returns false. Rows already inserted before the failure stay in the
		// provider.
		try {
			ContentValues values = new ContentValues();
			// Inserting empty values creates a new raw contact. Its id links every data row added
			// below.
			long contactid = ContentUris.parseId(context
					.getContentResolver().insert(RawContacts.CONTENT_URI, values)); 
			// 往data表插入姓名数据
			if (!TextUtils.isEmpty(sName)) {
				values.clear();
				values.put(Data.RAW_CONTACT_ID, contactid);
				values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				// The given name combines name and address, e.g. "A" and "B" give "A-B".
				values.put(StructuredName.GIVEN_NAME, sName+"-"+address);
				context.getContentResolver()
						.insert(ContactsContract.Data.CONTENT_URI, values);
			}
			// 往data表插入电话数据
			if (!TextUtils.isEmpty(phone)) {
				values.clear();
				values.put(Phone.RAW_CONTACT_ID, contactid);
				values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				values.put(Phone.NUMBER, phone);
				values.put(Phone.TYPE, Phone.TYPE_MOBILE);
				context.getContentResolver()
						.insert(ContactsContract.Data.CONTENT_URI, values);
			}
			if (!TextUtils.isEmpty(address)) {
				values.clear();
				values.put(StructuredPostal.RAW_CONTACT_ID, contactid);
				values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				values.put(StructuredPostal.FORMATTED_ADDRESS, address);
				context.getContentResolver()
						.insert(ContactsContract.Data.CONTENT_URI, values);
			}
			// 往data表插入邮箱数据
			if (!TextUtils.isEmpty(email)) {
				values.clear();
				values.put(Email.RAW_CONTACT_ID, contactid);
				values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				values.put(Email.DATA, email);
				values.put(Email.TYPE, Email.TYPE_WORK);
				context.getContentResolver()
						.insert(ContactsContract.Data.CONTENT_URI, values);
			}
			// 往data表中插入即时聊天数据
			if (!TextUtils.isEmpty(msn)) {
				values.clear();
				values.put(Im.RAW_CONTACT_ID, contactid);
				values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				values.put(Im.DATA, msn);
				values.put(Im.PROTOCOL, Im.PROTOCOL_QQ);
				context.getContentResolver()
						.insert(ContactsContract.Data.CONTENT_URI, values);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	

	/**
	 * Deletion goes through the display name of the first contact whose number equals phone
	 * exactly. The delete removes all raw contacts with that name, but data rows only for the
	 * first id found.
	 */
	public void deleteContactByPhone(String phone) throws Exception{
		String name = "";
		Cursor cursor = context.getContentResolver().query(
				Phone.CONTENT_URI, null,
			    Phone.NUMBER+" = ?",
			    new String[]{phone}, null);
		// When no number matches, nothing is deleted.
		if (cursor.moveToFirst()) {
			name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
			cursor.close();
		} else {
			cursor.close();
			return;
		}

		Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
		ContentResolver resolver = context.getContentResolver();
		Cursor rawContactCursor = resolver
				.query(uri, new String[] { BaseColumns._ID },
						"display_name=?", new String[] { name }, null);
		if (rawContactCursor.moveToFirst()) {
			int id = rawContactCursor.getInt(0);
			resolver.delete(uri, "display_name=?",
					new String[] { name });
			resolver.delete(
					Uri.parse("content://com.android.contacts/data"),
					"raw_contact_id=?",
					new String[] { id + "" });
		}
		rawContactCursor.close();
	}
	
	/**
	 * Returns every non-empty number in provider order, with duplicates kept. Without contacts
	 * permission the SecurityException is swallowed and the list built so far is returned.
	 */
	public ArrayList<String> getAllPhoneNumbers(){
		ContentResolver resolver = context.getContentResolver();
		ArrayList<String> numsArr = new ArrayList<String>();
		try{
			
			Cursor phone = resolver.query(Phone.CONTENT_URI,contactProjection, null, null, null);
			
			if(phone != null){
				while(phone.moveToNext()){
					
					String usernumber = phone.getString(1);
					if(!TextUtils.isEmpty(usernumber))
					numsArr.add(usernumber);
				}
				phone.close();
			}
			
		}catch(SecurityException e){
		}
		return numsArr;
	}

}
