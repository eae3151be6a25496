/*
 * Uploads locally stored room tags and customers to the server as XML, and fetches customer lists,
 * temp ("push me") customers and orders, plus uploads log files. Server URLs and credentials are
 * read from PreferenceStore, every request runs asynchronously through AsyncHttpHelper, and XML
 * replies are turned into JSON by XmlUtils before they are read. Results reach the UI either as
 * Handler messages or as a "broadcast_force_refresh_customer" broadcast whose state is 7 after
 * temp customers are stored or 8 after a sync with no handler. fetchCustomerList ends in
 * onSyncFinished, which in update mode and p mode chains into fetchTempCustomers.
 * fetchTempCustomers and fetchCustomersByUrl both hand parsed customers to
 * CustomerDao.addTempCustomers.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.businessutil.BusinessHelper;
import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.async.AsyncHttpHelper;
import com.renlalio.common.async.JsonResponseHandler;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.FileIoUtils;
import com.renlalio.common.utils.LogUtils;
import com.renlalio.common.CommonUtils;
import com.renlalio.common.utils.XmlUtils;
import com.renlalio.common.utils.json.GsonUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSync {
	/**
	 * 上传房间标签
	 * 
	 * @param houseId
	 *            户名
	 */
	public static void uploadRoomTags(String houseId, boolean isTempRoom) {
		// The house loaded for houseId and isTempRoom supplies the room list, and each room leads
		// to one tag-file lookup and at most one upload.
		RoomListStore roomListStore = new RoomListStore(houseId, isTempRoom);// 这里根据是否临时房间创建保存房间信息xml流程
		List<RoomBean> roomBeans = roomListStore.getHouse().getRoomList();// 获得房间列表
		// A null or empty room list uploads nothing.
		if (null != roomBeans && roomBeans.size() > 0) {
			for (RoomBean roomBean : roomBeans) {
				StringBuffer labelPath = isTempRoom ? new StringBuffer(
						StoragePaths.getTempClientDirectory())
						: new StringBuffer(StoragePaths.getRoomDirectory());// 根据临时房间拼接地址
				// The room id is used twice, as folder and as file-name prefix with no separator,
				// so house "h1" and room "r2" give <dir>/h1/r2/r2tag.xml.
				labelPath.append("/").append(houseId).append("/")
						.append(roomBean.room_id).append("/")
						.append(roomBean.room_id).append("tag.xml");// 房间标签保存地址
				File labelFile = new File(labelPath.toString());// 房间标签文件
				// Missing files and empty contents are skipped without notice, and each remaining
				// file is posted as its own request.
				if (labelFile.exists()) {
					String fileContent = FileIoUtils
							.readTextFile(labelPath.toString());// 读取文件信息
					if (!TextUtils.isEmpty(fileContent)) {
						AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
						StringEntity entity = null;
						try {
							// The raw file text is sent as UTF-8, which matches the
							// text/xml;charset=utf-8 content type passed below.
							entity = new StringEntity(fileContent, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						PreferenceStore sp = PreferenceStore.getInstance();
						// The URL is reread for every room, and a missing key yields the empty
						// default, which is passed on unchanged.
						String url = sp.getStringOrDefault(
								PreferenceKeys.urlUploadRoomLabel, "");// 上传房间标签用
						// No response handler is passed, so the caller never learns whether a
						// room's upload worked.
						asyncHttpHelper.postEntity("RoomController", url, entity,
								"text/xml;charset=utf-8", null);
					}
				}
			}
		}
	}



	/**
	 * 上传customer
	 * 
	 * @param customer
	 */
	public static void uploadCustomer(Customer customer) {
		AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
		// The customer's own isTemp flag chooses the XML form, and null or empty XML means no
		// request is made.
		String content =CustomerDao.getCustomerXml(customer, customer.isTemp());
		if (!TextUtils.isEmpty(content)) {
			StringEntity entity = null;
			try {
				entity = new StringEntity(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			PreferenceStore sp = PreferenceStore.getInstance();
			String url = sp.getStringOrDefault(PreferenceKeys.urlUploadCustomer,
					"");
			// Like the room tags, this post has no response handler, so its result is not
			// reported.
			asyncHttpHelper.postEntity("RoomController", url, entity,
					"text/xml;charset=utf-8", null);
		}
	}

	/**
	 * 获取用户的实时状态和customer表数据
	 * 
	 * @param handler
	 */
	public static void fetchCustomerList(final Context context,
			final Handler handler, final boolean isUpdate) {
		// Handler messages from this request are 0 for unauthorized, 1 for retcode 3 with retmsg
		// as obj, 3 when the list was synced or the sync failed (reload the list either way) and 4
		// for request failure. Message 2 comes from fetchTempCustomers.
		AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
		asyncHttpHelper.setTimeout(10);
		RequestParams params = new RequestParams();
		// Query parameters are encoded as GBK, as in fetchOrderList.
		params.setCharset("GBK");
		PreferenceStore sp = PreferenceStore.getInstance();
		// A missing user name or token is sent as an empty string rather than stopping the
		// request.
		String userName = sp.getStringOrDefault("userName", "");
		String userToken = sp.getStringOrDefault("userToken", "");
		
		params.put("n", userName);
		// The stored token is sent as auth_token or as p depending on AppConfig.isBrandYf. The
		// temp-customer fallback below runs only in the p mode.
		if(AppConfig.isBrandYf(context)){
			params.put("auth_token", userToken);
		}else{
			params.put("p", userToken);
		}
		params.put("fn", "cuslist");
		params.put("from", "yd");
		String url = sp.getStringFallback(PreferenceKeys.urlCustomer, "");
		asyncHttpHelper.get(url, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				// If the reply cannot be converted, no message, toast or broadcast is produced at
				// all.
				JSONObject jsonObject = XmlUtils.xmlToJson(response);
				if (null != jsonObject) {
					try {
						// A reply without root or retcode throws JSONException, which the catch
						// below treats as a finished sync plus a data-error toast.
						JSONObject object = jsonObject.getJSONObject("root");
						int code = object.getInt("retcode");
						// retcode 3 only forwards retmsg to the handler, with no reload and no
						// temp-customer fetch.
						if (code==3) {
							if (handler != null) {
								handler.obtainMessage(1, 0, 0,
										object.getString("retmsg"))
										.sendToTarget();
							}
						}else if (code == 0) {
							// A true result from syncCustomersFromJson is routed through
							// onSyncFinished; a false result sends broadcast_permission_sd_lack
							// instead.
							if(CustomerDao.syncCustomersFromJson(context, object)){
								 onSyncFinished(context, handler, isUpdate);
							}else {
								Intent intent = new Intent("broadcast_permission_sd_lack");
						    	BusinessHelper.sendProtectedBroadcast(context, intent);
							}
							
						}else if (code == 4) {// 返回码4不做处理
						}else {//其他情况
							// Any other retcode still counts as finished, so the UI reloads its
							// list, and a request-failure toast follows.
							onSyncFinished(context, handler, isUpdate);
							showToast(context, context.getString(R.string.common_customers_request_fail));
						}
						
					} catch (Exception e) {
						// Exceptions thrown inside syncCustomersFromJson also end up here.
						onSyncFinished(context, handler, isUpdate);
						showToast(context, context.getString(R.string.common_server_data_error));
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				 // With a null handler an Unauthorized error is not stopped here, so it falls
				 // through to the temp-customer fetch and the toast below.
				 if (error!=null&&"Unauthorized".equals(error.getLocalizedMessage())
						&&handler != null) {// 认证失败
						handler.sendEmptyMessage(0);
						return;
					}
				if (handler != null) {
					handler.sendEmptyMessage(4);// 请求服务器失败
				}
				// Even after a failed list request, update mode in p mode still tries to fetch
				// temp customers, as onSyncFinished does.
				if (isUpdate&&!AppConfig.isBrandYf(context)){
					fetchTempCustomers(context, handler);
				}
				// The toast depends on connectivity: with a network the permission-lack text is
				// shown, without one the server-access error.
				if(CommonUtils.isNetworkAvailable(context)){
					showToast(context, context.getString(R.string.common_permission_lack));
				}else {
					showToast(context, context.getString(R.string.common_access_server_error));
				}
			}
		});
	}

	/**
	 * This reports the end of a sync, successful or not, as handler message 3, or as refresh
	 * broadcast state 8 when there is no handler. In update and p mode it then also fetches temp
	 * customers.
	 */
	private static void onSyncFinished(final Context context,
			final Handler handler, final boolean isUpdate) {
		if (handler != null) {
			handler.sendEmptyMessage(3);
		} else {
			sendForceRefreshBroadcast(context, 8);
		}
		// Message 3 is sent before the temp fetch begins, so a handler always gets 3 before any 2
		// caused by this call.
		if (isUpdate && !AppConfig.isBrandYf(context)) {
			fetchTempCustomers(context, handler);
		}
	}

	/**
	 * Toasts are shown on the main thread, so calls from any other thread are posted to the main
	 * looper; a null context shows nothing.
	 */
	private static void showToast(final Context context, final String message) {
		if (context != null) {
			if (Looper.getMainLooper() != Looper.myLooper()) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 获取推me客户
	 */
	public static void fetchTempCustomers(final Context context,
			final Handler handler) {
		// The flag is true when unset, and setting it to false or being in offline mode skips the
		// request and sends no message.
		boolean isSync=PreferenceStore.getInstance().getBoolean("TEMPCLIENT_FROMSERVER", true);
		if(!YfApplication.offlineMode){
			if(isSync){
				PreferenceStore sp = PreferenceStore.getInstance();
				String userName = sp.getStringFallback("userName", "");
				// The stored URL is a format pattern whose placeholder takes the user name, so a
				// pattern "x?u=%s" with user "user1" gives "x?u=user1".
				String url = String.format(
						sp.getStringFallback(PreferenceKeys.urlPushMeCustomer,
								""), userName);
				AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
				asyncHttpHelper.get(url, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							JSONObject jsonObject = XmlUtils
									.xmlToJson(content);
							if (null != jsonObject) {
								// The expected shape is mobileapi.retcode and
								// mobileapi.interface.data, and any other shape throws and is only
								// printed.
								JSONObject mobileObject = jsonObject.getJSONObject("mobileapi");//推荐客户
								if (mobileObject != null) {
									String retCode = mobileObject
											.getString("retcode");
									if ("SUCCESS".equals(retCode)
											&& mobileObject
													.has("interface")) {
										List<Customer> customers = new ArrayList<Customer>();
										// data may be an array holding many customers or a single
										// object holding one, and any other type leaves the list
										// empty.
										Object object = mobileObject.getJSONObject("interface").get("data");
										if (object instanceof JSONArray){
											String data=mobileObject.getJSONObject("interface").getJSONArray("data").toString();
											customers = GsonUtils.fromJsonWithToken(
													data,
													new TypeToken<List<Customer>>() {
													});
										}else if (object instanceof JSONObject){
											String data=mobileObject.getJSONObject("interface").getJSONObject("data").toString();
											Customer customer = GsonUtils.fromJson(data, Customer.class);
											customers.add(customer);
										}
										// Only a non-empty result is stored, and it is reported as
										// handler message 2 or, with no handler, as broadcast
										// state 7.
										if (customers.size()>0) {// 返回数据
											CustomerDao.addTempCustomers(
													context, customers);
											if (handler != null) {
												handler.sendEmptyMessage(2);
											} else {// 发广播提示联网更新
												sendForceRefreshBroadcast(context, 7);
											}
										}
									}
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						// Only Unauthorized produces message 0, and every other failure is silent.
						if (error!=null&&"Unauthorized".equals(error
								.getLocalizedMessage())) {// 认证失败
							if (handler != null) {
								handler.sendEmptyMessage(0);
							}
							return;
						}
					}
				});
			}
		}
		
	}
	
	/**
	 * 根据案场url获取客户
	 * @param caseUrl
	 */
	public static void fetchCustomersByUrl(final Context context,String caseUrl){
		// caseUrl is requested as given, with no credentials or parameters added.
		new AsyncHttpHelper().get(caseUrl, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject reply = XmlUtils.xmlToJson(content);
					if (null != reply) {
						JSONObject mobileApi = reply.getJSONObject("mobileapi");
						if (mobileApi!=null) {
							String retCode = mobileApi.getString("retcode");
							// The stored user name is used to check that the returned customers
							// belong to this user.
							String userName = PreferenceStore.getInstance().getStringFallback("userName", "");
							if ("SUCCESS".equals(retCode)) {
								if (mobileApi.has("interface")) {
									List<Customer> customers = new ArrayList<Customer>();
									Object objects=mobileApi.getJSONObject("interface").get("data");
									if (objects instanceof JSONArray){
										JSONArray array = mobileApi.getJSONObject("interface").getJSONArray("data");
										// Only the first element's username is checked, and a
										// match accepts the whole array; an empty array throws and
										// is swallowed by the catch.
										String username = array.getJSONObject(0).getString("username");
										if (username.equals(userName)) {
											String data = array.toString();
											customers = GsonUtils.fromJsonWithToken(data,new TypeToken<List<Customer>>() {});	
										}
									}else if (objects instanceof JSONObject) {
										JSONObject jsonObject = mobileApi.getJSONObject("interface").getJSONObject("data");
										String username =jsonObject.getString("username");//有返回用户名判断是否是自己的
										// A username that does not match stores nothing and sends
										// no broadcast.
										if (username.equals(userName)) {
											Customer customer = GsonUtils.fromJson(jsonObject.toString(), Customer.class);
											customers.add(customer);
										}
									}
									if (customers.size()>0) {// 返回数据
								    CustomerDao.addTempCustomers(context, customers);
								    // There is no handler here, so new customers are always
								    // announced with broadcast state 7.
								    sendForceRefreshBroadcast(context, 7);
								    }
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
							
			}
		});
	}
	
	/**
	 * 发送broadcast，通知UI更新
	 * 
	 * @param state
	 */
	public static void sendForceRefreshBroadcast(Context context, int state) {
		// In this class the state is 7 after temp customers are stored and 8 when a sync ends with
		// no handler.
		Intent intent = new Intent("broadcast_force_refresh_customer");
		intent.putExtra("pram_force_refresh_customer", state);
		BusinessHelper.sendProtectedBroadcast(context, intent);
	}

	/**
	 * version, system and log are sent as ver, sys and log. The user name always comes from
	 * preferences.
	 */
	public static void uploadLogFile(final File logFile,String version,String system,String log) {
		AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
		RequestParams params = new RequestParams();
		PreferenceStore sp=PreferenceStore.getInstance();
		params.put("u",sp.getStringOrDefault("userName", ""));
		params.put("ver",version);
		params.put("sys",system);
		params.put("log",log);
		// cb is always sent as "0".
		params.put("cb","0");
		String url = sp.getStringFallback(PreferenceKeys.urlUploadCrashs, "");
		asyncHttpHelper.post(url, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				// Success is taken to mean the substring SUCCESS appears anywhere in the reply.
				if(response.contains("SUCCESS")){
					// Renaming marks the log as uploaded, so /logs/a.txt becomes /logs/a.txt_ud.
					String uploadedPath=logFile.getAbsolutePath().replaceAll("txt$", "txt_ud");
					// The pattern is anchored to the end, so a path not ending in "txt" stays
					// unchanged and the rename target is the file itself.
					logFile.renameTo(new File(uploadedPath));
				}
			}

		});

	}

	/**
	 * 获取预约列表
	 */
	public static void fetchOrderList() {
		AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
		RequestParams params = new RequestParams();
		params.setCharset("GBK");
		PreferenceStore sp = PreferenceStore.getInstance();
		String userName = sp.getStringOrDefault("userName", "");
		String userToken = sp.getStringOrDefault("userToken", "");
		// This request always sends the token as p, whatever isBrandYf says.
		params.put("n", userName);
		// The token is read and sent exactly as fetchCustomerList reads it.
		params.put("p", userToken);
		params.put("fn", "l");
		params.put("from", "yd");
		String url = sp.getStringFallback(PreferenceKeys.urlOrder, "");
		asyncHttpHelper.get(url, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				JSONObject jsonObject = XmlUtils.xmlToJson(content);
				if (null != jsonObject) {
					try {
						// A reply that has an err key is ignored; otherwise only its list object
						// is saved, and a missing list throws JSONException, which is printed.
						if (!jsonObject.has("err")) {
							FileIoUtils.writeTextFile(jsonObject
									.getJSONObject("list").toString(),
									StoragePaths.getOrderDirectory(),
									"order_list.json", null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// A failed request has no effect beyond the base handler, so any earlier
			// order_list.json is left as it was.
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});
	}

}
