/*
 * Holds fully qualified Activity class names as string constants, one per screen, with Chinese
 * labels on many of them. Most point into the cloudlibrary activity package, but a few point
 * elsewhere, such as the drawing package and the common package. Because they are compile-time
 * constants, any code that reads them gets the string copied in when it is compiled, so changing a
 * value needs those users rebuilt.
 */
package com.renlalio.cloudlibrary;

/**
 * Only static constants; the class carries no state, and nothing here checks that a named class
 * exists.
 */
public class ActivityRoutes {

	/**
	 * Each value must match the target class's package and name exactly, including case, and the
	 * field name plays no part in that match; so aboutMeActivity's value AboutmeActivity and
	 * introduceActivity's IntroduceActrivity must stay as spelled.
	 */
	public static final String designIslandActivity = "com.renlalio.cloudlibrary.activity.DesignIslandActivity";
	/**
	 * These are plain strings, so renaming or moving a screen class leaves its string unchanged
	 * and nothing fails at compile time; the string here has to be edited by hand.
	 */
	public static final String teamProductActivity = "com.renlalio.cloudlibrary.activity.TeamProductActivity";

	public static final String dataCenterActivity = "com.renlalio.cloudlibrary.activity.DataCenterActivity";

	/**
	 * 数据恢复
	 */
	public static final String dataRecoveryActivity = "com.renlalio.cloudlibrary.activity.DataRecoveryActivity";
	/**
	 * 订单管理界面
	 */
	public static final String orderManageActivity = "com.renlalio.cloudlibrary.activity.OrderManageActivity";
	/**
	 * 订单详细界面
	 */
	public static final String orderDetailActivity = "com.renlalio.cloudlibrary.activity.OrderDetailActivity";
	public static final String orderAttachmentActivity = "com.renlalio.cloudlibrary.activity.OrderAttachmentActivity";
	/**
	 * 订单评论
	 */
	public static final String orderCommentActivity = "com.renlalio.cloudlibrary.activity.OrderCommentActivity";
	/**
	 * 订单打包
	 */
	public static final String orderPackageActivity = "com.renlalio.cloudlibrary.activity.OrderPackageActivity";
	/**
	 * 关于我的界面
	 */
	public static final String aboutMeActivity = "com.renlalio.cloudlibrary.activity.AboutmeActivity";
	/**
	 * 设置界面
	 */
	public static final String settingActivity = "com.renlalio.cloudlibrary.activity.SettingActivity";

	/**
	 * 地图界面
	 */
	public static final String mapActivity = "com.renlalio.cloudlibrary.activity.MapActivity";

	/**
	 * 查看推送消息详细
	 */
	public static final String pushMessageDetailActivity="com.renlalio.cloudlibrary.activity.PushMessageDetailActivity";
	/**
	 * 推送消息
	 */
	public static final String pushMessageListActivity="com.renlalio.cloudlibrary.activity.PushMessageListActivity";
	
	/**
	 * 本地相册
	 */
	public static final String localAlbumActivity = "com.renlalio.cloudlibrary.activity.LocalAlbumActivity";
	/**
	 * Detail screen paired with localAlbumActivity above, in the same package.
	 */
	public static final String localAlbumDetailActivity = "com.renlalio.cloudlibrary.activity.LocalAlbumDetailActivity";
	/**
	 * Lives in the common package rather than cloudlibrary, as does webviewActivity; moving either
	 * class means editing its string here.
	 */
	public static final String autoUpdateActivity = "com.renlalio.common.AutoupdateActivity";
	/**
	 * 客户详情
	 */
	public static final String customerDetailActivity = "com.renlalio.cloudlibrary.activity.CustomerDetailActivity";
	/**
	 * 我的作品
	 */
	public static final String myWorksActivity = "com.renlalio.cloudlibrary.activity.MyWorksActivity";
	/**
	 * 视频教学
	 */
	public static final String videoTeachingActivity = "com.renlalio.cloudlibrary.activity.VideoTeachingActivity";
	
	/**
	 * 比例注册
	 */
	public static final String scaleRegistrationActivity = "com.renlalio.cloudlibrary.activity.ScaleRegistrationActivity";
	
	/**
	 * 全景拍摄
	 */
	public static final String panoramaActivity = "com.renlalio.cloudlibrary.activity.PanoramaActivity";
	
	/**
	 * 云台相机
	 */
	public static final String yunTaiActivity = "com.renlalio.cloudlibrary.activity.YunTaiActivity";
	
	/**
	 * 扫描仪
	 */
	public static final String scanActivity = "com.renlalio.cloudlibrary.activity.ScanActivity";	
	/**
	 * 主界面
	 */
	public static final String homepageActivity = "com.renlalio.cloudlibrary.activity.HomepageActivity";	
	
	/**
	 * The room, photo and capture entries from here to matchActivity sit in the cloudlibrary
	 * activity package, except drawRoomActivity.
	 */
	public static final String roomListActivity = "com.renlalio.cloudlibrary.activity.RoomListActivity";
	public static final String photoWallActivity = "com.renlalio.cloudlibrary.activity.PhotoWallActivity";
	public static final String captureActivity = "com.renlalio.cloudlibrary.activity.CaptureActivity";
	public static final String modifyPhotoActivity = "com.renlalio.cloudlibrary.activity.ModifyPhotoActivity";
	public static final String roomTagActivity = "com.renlalio.cloudlibrary.activity.RoomTagActivity";
	/**
	 * The only route under the cloudlibrary drawing package; its string differs in package from
	 * every neighbour.
	 */
	public static final String drawRoomActivity = "com.renlalio.cloudlibrary.drawing.DrawRoomActivity";
	public static final String matchActivity = "com.renlalio.cloudlibrary.activity.MatchActivity";
	
	/**
	 * cloudPlanActivity and cloudPlanDetailActivity are two separate classes, like the album and
	 * push message pairs above.
	 */
	public static final String selectPhotoActivity = "com.renlalio.cloudlibrary.activity.SelectPhotoActivity";
	public static final String cloudPlanActivity = "com.renlalio.cloudlibrary.activity.CloudPlanActivity";
	public static final String cloudPlanDetailActivity = "com.renlalio.cloudlibrary.activity.CloudPlanDetailActivity";
	
	/**
	 * customerDetailActivity above is a separate class from customerInfoActivity here.
	 */
	public static final String customerInfoActivity = "com.renlalio.cloudlibrary.activity.CustomerInfoActivity";
	public static final String measureReportActivity = "com.renlalio.cloudlibrary.activity.MeasureReportActivity";
	public static final String tempCustomerActivity = "com.renlalio.cloudlibrary.activity.TempCustomerActivity";
	
	/**
	 * 测量参考
	 */
	public static final String measureReferenceActivity = "com.renlalio.cloudlibrary.activity.MeasurereferenceActivity";
	
	/**
	 * 短信模板
	 */
	public static final String smsTemplateActivity = "com.renlalio.cloudlibrary.activity.SMStemplateActivity";

	/**
	 * goutongbaoActivity and goutongbaoSeedActivity are two distinct classes sharing one prefix;
	 * their names are kept as written.
	 */
	public static final String goutongbaoActivity = "com.renlalio.cloudlibrary.activity.GoutongbaoActivity";

	public static final String goutongbaoSeedActivity = "com.renlalio.cloudlibrary.activity.GoutongbaoSeedActivity";
	
	/**
	 * 大图显示界面
	 */
	public static final String imageBrowserActivity = "com.renlalio.cloudlibrary.activity.ImageBrowserActivity";
	/**
	 * 引导界面
	 */
	public static final String introduceActivity = "com.renlalio.cloudlibrary.activity.IntroduceActrivity";
	/**
	 * 登录界面
	 */
	public static final String loginActivity = "com.renlalio.cloudlibrary.activity.LoginActivity";

	/**
	 * 网页Activity
	 */
	public static final String webviewActivity = "com.renlalio.common.WebActivity";
	/**
	 * 杂志Activity
	 */
	public static final String magazineActivity = "com.renlalio.cloudlibrary.activity.MagazineActivity";
	/**
	 * 使用帮助Activity
	 */
	public static final String usageHelpActivity = "com.renlalio.cloudlibrary.activity.UsageHelpActivity";

	/**
	 * 分享给朋友
	 */
	public static final String shareToFriendActivity = "com.renlalio.cloudlibrary.activity.ShareToFriendActivity";

	/**
	 * 意见反馈
	 */
	public static final String feedbackActivity = "com.renlalio.cloudlibrary.activity.FeedbackActivity";

}
