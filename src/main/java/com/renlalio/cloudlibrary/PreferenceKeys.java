/*
 * Collects key strings, one constant per setting, flag or server URL, grouped by comment into
 * feature switches, client-list options, URL keys, screen metrics, user details, login, Bluetooth
 * and capture settings. Most are final and so compiled into each user. The URL keys and a few
 * others are plain static fields, which any code can reassign at run time and which are read
 * afresh on each access.
 */
package com.renlalio.cloudlibrary;

/**
 * Only constants and plain static strings, with no instance state; nothing stops two fields from
 * sharing a value, so a new key needs a value used by no other field.
 */
public class PreferenceKeys {
    /**
     * The value, not the field name, is the key: renaming the field is harmless, while changing
     * the string means anything stored under the old value is no longer found through it.
     */
    public static final String wifiUpload = "WIFI_UPLOAD";
    public static final String clientStage = "CLIENT_STAGE";

    /**
     * Three temporary-client settings; their values drop the underscore between TEMP and CLIENT,
     * so lookups must use these constants rather than retyped strings.
     */
    public static final String tempClientMaxCnt = "TEMPCLIENT_MAXCNT";
    public static final String tempClientMergeMode = "TEMPCLIENT_MERGEMODE";
    public static final String tempClientFromServer = "TEMPCLIENT_FROMSERVER";

    public static final String useMap = "USEMAP";

    public static final String multiSms = "MULTISMS";

    //客户详情
    public static final String clientDetail = "CLIENT_DETAIL";
    //客户交付
    public static final String clientSend = "CLIENT_SEND";
    //粘贴标注(客户列表)
    public static final String clientLabel = "CLIENT_LABEL";
    //测量参考(客户列表)
    public static final String clientReference = "CLIENT_REFRENCE";
    //客户进单(客户列表)
    public static final String clientBookIn = "CLIENT_BOOKIN";
    //是否使用会员中心
    public static final String bleMemberCenter = "BLE_MEMBERCENTER";

    //是否启用了新增房间设置
    public static final String newRoomOption = "NEWROOM_OPTION";

    //是否显示客户列表中的户型绘制按钮
    public static final String drawingBtnOnList = "DRAWINGBTN_ONLIST";
    //是否启用户型绘制
    public static final String drawRoomEnable = "DRAWROOM_ENABLE";

    //MD5文件列表
    public static final String md5File = "MD5FILE";

    //可用的工作模式
    public static final String availableWorkMode = "AVALIBLE_WORKMODE";


    //使用家具
    public static final String useFurn = "USEFURN";

    //使用配场
    public static final String useMatch = "USEMATCH";

    //使用云方案
    public static final String useCloudPlan = "USECLOUDPLAN";

    //使用布置
    public static final String useArrange = "USEARRANGE";


    //照片墙
    public static final String picOnWall = "PICONWALL";

    //布置用的值
    public static final String spArrange = "SPARRANGE";

    //是否可以继续绘制
    public static final String availableContinueDraw = "AVALIBLE_CONTINUEDRAW";	

    /**
     * Unlike the final keys, these url fields are non-final, so they are not inlined at compile
     * time, and an assignment anywhere changes the key that every later reader uses.
     */
    public static String urlUploadImage = "key_url_upload_image";
    public static String configVersion = "CONFIG_VERSION";
    public static String urlFeedback = "key_url_feedback";
    public static String urlJifen = "key_url_jifen";
    // 通知后台刷新的url
    public static String urlBackenRefresh = "key_url_backen_refresh";
    /**
     * Values follow a key_url_ prefix plus a short tag; tags such as xiaoguo, wdzp or lcck are
     * kept exactly as written.
     */
    public static String urlXiaoguo = "key_url_xiaoguo";
    public static String urlWdzp = "key_url_wdzp";
    public static String urlAddtempYf = "key_url_addtemp_yf";
    public static String urlShare1 = "key_url_share1";
    public static String urlUploadCustomer = "key_url_upload_customer";
    public static String urlUploadRoomLabel = "key_url_upload_room_label";
    public static String urlPushMeCustomer = "key_url_push_me_customer";
    public static String urlHomeTribeActivity = "key_url_home_tribe_activity";
    public static String urlQrcode = "key_url_qrcode";
    public static String urlSjsxy = "key_url_sjsxy";
    public static String urlGood = "key_url_good";
    public static String urlLcck = "key_url_lcck";
    public static String urlAttache = "key_url_attache";
    public static String urlLcdj = "key_url_lcdj";

    //屏幕参数
    public static final String screenWidth = "screen_width";
    /**
     * Screen metric keys are lower case with underscores, unlike the upper-case feature keys, so
     * case must be kept when matching them.
     */
    public static final String screenHeight = "screen_height";
    public static final String screenDensityDpi = "screen_density_dpi";
    //用户信息
    public static final String userName = "userName";
    /**
     * userName and userNm are distinct keys, with values userName and usernm, and must not be
     * swapped.
     */
    public static final String userToken = "userToken";
    public static final String userBrand = "userBrand";
    public static final String userNm = "usernm";
    public static final String shopName = "shopName";
    public static final String priv = "priv";

    public static String urlUploadImage2 = "key_url_upload_image2";
    public static String urlUploadXtd = "key_url_upload_xtd";
    public static String urlUploadHead = "key_url_upload_head";
    /**
     * Its value is key_url_requst_head, spelled as written, and any code building the key by hand
     * must match that spelling.
     */
    public static String urlRequestHead = "key_url_requst_head";
    /**
     * From here to urlReqDeleteRoomPar each url key has a Par twin whose value adds _par, so each
     * pair is two separate keys.
     */
    public static String urlApplyPrivate = "key_url_apply_private";
    public static String urlApplyPrivatePar = "key_url_apply_private_par";
    public static String urlDeleteResrc = "key_url_deleteresrc";
    public static String urlDeleteResrcPar = "key_url_deleteresrc_par";
    public static String urlDeleteResrcBat = "key_url_deleteresrcbat";
    public static String urlDeleteResrcBatPar = "key_url_deleteresrcbat_par";
    public static String urlReqDeleteRoom = "key_url_reqdeleteroom";
    public static String urlReqDeleteRoomPar = "key_url_reqdeleteroom_par";

    /**
     * This group is final, unlike the url fields around it, so its values are fixed at compile
     * time.
     */
    public static final String urlDeleteCustomer = "key_url_delete_customer";
    public static final String urlCustomerInfo = "key_url_customer_info";
    public static final String urlMatch = "key_url_match";
    public static final String urlCloudPlan = "key_url_cloudplan";
    public static final String urlArrange = "key_url_arrange";

    public static String urlAsync = "key_url_async";
    public static String urlUploadCrashs = "key_url_upload_crashs";
    public static String urlOrder = "key_url_order";
    public static String urlCustomer = "key_url_customer";
    public static String urlRecommendGallery = "key_url_recommend_gallery";
    // 推荐相册的参数
    public static String urlRecommendGalleryPar = "key_url_recommend_gallery_par";
    public static String urlRecommendDetail = "key_url_recommend_detail";
    public static String urlOrderComment = "key_url_order_comment";
    public static String urlHelp = "key_url_help";

    public static String userTempLogin = "USER_TEMP_LOGIN";

    public static final String tel = "tel";

    public static final String notiUserId = "notiUserID";
    public static final String notiUserChannel = "notiUserChannel";

    /**
     * Three reminder keys, lower case with a remind_ prefix plus a tag kept as written.
     */
    public static final String remindDdgl = "remind_ddgl";
    public static final String remindKhgl = "remind_khgl";
    public static final String remindXxtz = "remind_xxtz";

    /**
     * Four numbered tooltip keys, values 1 to 4; adding a fifth needs a new distinct value.
     */
    public static final String drawRoomShowTooltip1 = "drawroom_show_tooltip1";
    public static final String drawRoomShowTooltip2 = "drawroom_show_tooltip2";
    public static final String drawRoomShowTooltip3 = "drawroom_show_tooltip3";
    public static final String drawRoomShowTooltip4 = "drawroom_show_tooltip4";

    //登录接口
    public static final String urlYfLogin = "url_yf_login";
    //记住密码开关和用户名密码
    public static final String userRemPassword = "USER_REMPASSWORD";
    /**
     * userRemName and userRemPass pair with the userRemPassword switch above; each is its own key.
     */
    public static final String userRemName = "USER_REMNAME";
    public static final String userRemPass = "USER_REMPASS";
    //测量批注开关
    public static final String measureClarification = "MEASURE_CLARIFICATION";
    //开启和关闭推送
    public static final String settingPush = "SETTING_PUSH";
    //开启和关闭后门功能
    public static final String backDoor = "BACK_DOOR";
    //回传经纬度
    public static final String shareLocation = "SHARE_LOCATION";
    //是否已经完成网页登录请求
    public static final String webLogin = "WEB_LOGIN";

    //是否支持蓝牙
    public static final String blueTooth = "BLUE_TOOTH";

    //是否展示蓝牙设备列表
    public static final String keyBlueListShow = "KEY_BLUE_LIST_SHOW";

    //是否显示蓝牙连续打标
    public static final String keyBlueContinuousLabelShow = "KEY_BLUE_CONTINUOUS_LABEL_SHOW";

    //蓝牙顾客列表模式
    public static final String customerBlue = "CUSTOMER_BLUE";

    //保存合格的设备

    public static final String keySaveDevice = "KEY_SAVE_DEVICE";

    //保存蓝牙连接的设备

    public static final String keySaveLink = "KEY_SAVE_LINK";

    //连续打标的模式
    public static final String continuousLabelMode = "CONTINUOUS_LABEL_MODE";

    public static final String invalidCustomDialog = "INVALIDCUSTOM_DIALOG";
    //高清画质
    public static final String settingHighQuality = "SETTING_HIGHQUALITY";
    //图片模式
    public static final String settingPicMode = "SETTING_PICMODE";
    //键盘
    public static final String settingKeyboard = "SETTING_KEYBOARD";

    //连拍
    public static final String settingBurst = "SETTING_BURST";

    //用户相机
    public static final String settingUserCam = "SETTING_USERCAM";

    //是否显示帮助对话框
    public static final String showHelpDlgInDim = "SHOW_HELPDLG_INDIM";

    /**
     * AUTOCONTACTS has no label; the next key's value starts with UIUPLOAD_ while its field is
     * uploadTemp, so the value cannot be guessed from the name.
     */
    public static final String autoContacts = "AUTOCONTACTS";
    // 上传临时数据
    public static final String uploadTemp = "UIUPLOAD_TEMP";
}
