/*
 * Holds server path templates and turns them into full request URLs by putting Config.HOST_NAME in
 * front. Templates with a %s slot take an id through appendID. appendToken adds an access_token
 * query parameter read from Preferences, and it picks "", "&" or "?" as the joiner from whether
 * and where the path already has a "?". urlIdToken fills the id first, then adds the token, then
 * the host. Each url* builder throws while the host in Config is null or empty, so the host must
 * be configured before any of them runs; getStaticWebPageHost makes no such check.
 */
package com.synetix.joywok.net;

import android.text.TextUtils;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;

/**
 * 管理网路路径 <br>
 * 需要动态改域名的，手动调用 url(PATH) / urlIdToken(PATH, ID)
 */
public class Paths {

    //----------------------------------------------------静态网页
    public static final String INTRO_ENTER_APP    = "/intro/enterprise-apps-connect";//企业链接件
    /**
     * Neither static-page path contains "?", so passing one through appendToken would open a query
     * with "?access_token=". Both also lack the /api2 prefix that most entries below use.
     */
    public static final String APP_SHARE_URL      = "/saas/d"; // app 分享页

    //----------------------------------------------------账户／系统相关
    public static final String CAPTCHA            = "/api2/account/captcha?";//获取图片验证码
    /**
     * Most paths here end in "?", which tells appendToken to add "access_token=" with no joiner.
     * Built with url() alone, the result keeps that bare trailing "?".
     */
    public static final String GET_CONFIG         = "/api2/account/getconfig?";

    public static final String CHECKVERIFY        = "/api2/account/checkverify?";
    /**
     * The token helpers read whatever token is stored, and fall back to "" when none is saved. So
     * a token-appending builder still adds "access_token=", just with an empty value.
     */
    public static final String LOGIN              = "/api2/account/login?"; //登录
    public static final String LOGOUT             = "/api2/account/logout?"; //退出
    public static final String FORGET_PW          = "/api2/account/forget?"; //忘记密码
    public static final String GETVERIFY          = "/api2/account/getverify?"; //验证码
    public static final String REGISTER           = "/api2/account/register?"; //注册
    public static final String PING               = "/api2/account/ping?"; //再次认证
    /**
     * Unlike its neighbours, this path has no "?". With token T, urlToken(CHECK_SMS) gives HOST +
     * "/api2/account/checksms?access_token=T", because appendToken supplies the "?".
     */
    public static final String CHECK_SMS          = "/api2/account/checksms"; //验证短信码
    public static final String GET_QRCODE         = "/api2/account/getqr?"; //扫描二维码登录
    public static final String TMP_TOKEN          = "/api2/account/tmptoken?"; //tmptoken
    public static final String RESETREQ           = "/api2/account/resetreq?"; //验证重置密码
    public static final String RESETPWD           = "/api2/account/resetpwd?"; //设置新密码
    public static final String UPLOAD_PUSH_TOKEN  = "/api2/account/uploadpushtoken?"; //上传推送token

    /**
     * These three device paths also have no "?", so any token goes after a "?" that appendToken
     * adds.
     */
    public static final String DEVICE_LOGIN       = "/api2/account/devicelogin"; //设备登录
    public static final String LOGIN_VERIFY       = "/api2/account/loginverify"; //登录验证码获取
    public static final String GET_DEVICE_STATUS  = "/api2/account/getdevicestatus"; //获取设备登录状态

    public static final String AUTH_CODE          = "/api2/auth/code?";

    public static final String QRCODE             = "/api2/qrcode?"; //二维码

    /**
     * Not every path lives under /api2/account; each constant carries its own full segment after
     * the host.
     */
    public static final String LOG_UPLOAD         = "/api2/log/upload?"; //log upload


    //----------------------------------------------------------用户/部门/群组
    public static final String NOTICE_READ        = "/api2/notice/read?"; //消息阅读回执

    /**
     * From here on, user routes are split between the plural /api2/users/ segment and the singular
     * /api2/user/ segment. Each constant holds its exact prefix, so copy it as written.
     */
    public static final String USER_INFO          = "/api2/users/userinfo?";

    public static final String USER_RESETPWD      = "/api2/users/resetpwd?";//修改忘记密码
    public static final String USER_CHG_PWD       = "/api2/users/pwd?";//修改密码
    public static final String USER_CHECK_PWD     = "/api2/users/checkpwd?";//验证旧密码是否正确

    public static final String USER_UNFOLLOW      = "/api2/users/unfollow?"; //取关
    public static final String USER_FOLLOW        = "/api2/users/follow?"; //关注用户


    public static final String USER_MY_FOLLOW     = "/api2/users/myfollowing?"; //已关注人列表
    public static final String USER_MY_FOLLOW_UIDS = "/api2/users/myfollowinguids?"; //所有我关注的用户id
    public static final String USER_MY_FANS       = "/api2/users/myfans?"; //我的粉丝列表
    public static final String USER_INVITE        = "/api2/users/invite?"; //邀请外域成员（邮箱）
    public static final String USER_INVITE_PHONE  = "/api2/users/mobile?"; //邀请外域成员（短信）
    /**
     * This one uses the singular /api2/user/ segment, while the entry just above uses
     * /api2/users/.
     */
    public static final String USER_INVITE_DOMAINS = "/api2/user/domains?"; //获取邀请的新的域信息
    public static final String USER_INVITE_BYID   = "/api2/users/invitebyid?"; //邀请外域成员（社群）
    public static final String USER_EMAIL_SUFFIX  = "/api2/users/emailsuffix?"; //通过邮箱后缀获取企业信息
    public static final String USER_PICTURE       = "/api2/users/picture?"; //用户头像设置
    public static final String USER_BASE_INFO     = "/api2/users/userbase?"; //获取人员基本信息
    public static final String USER_SIMPLE_INFO   = "/api2/users/usersimple?"; //获取人员简单信息
    public static final String USER_SHOW          = "/api2/users/show?"; //用户详情
    public static final String USER_COMMON_USE_OBJS = "/api2/users/favoriteobjs?"; //常用联系人
    public static final String USER_RECOMMEND_LIST= "/api2/users/recommendcolleagueslist?";//推荐同事
    public static final String USER_GET_USERS     = "/api2/users/getusers?"; //用数据库外的用户，当做数据库内用户使用
    public static final String USER_SEARCH_OBJS   = "/api2/users/searchobjs?"; //搜索用户
    public static final String USER_AUTH          = "/api2/user/auth?"; //授权
    public static final String USER_AUTHLOGOUT    = "/api2/user/authlogout?"; //授权退出
    public static final String USER_AUTH_CANCEL   = "/api2/user/authcancel?"; //授权取消
    public static final String USER_MODIFY        = "/api2/users/moduser?"; //用户修改
    public static final String USER_OFFENOBJS     = "/api2/users/offenobjs?"; //常用联系人
    public static final String USER_OPDEVICE      = "/api2/users/opdevicestatus?"; //操作设备状态
    public static final String USER_GLOBAL_CONTACT = "/api2/users/objslist?"; //获取通讯录列表
    public static final String USER_CLIENT        = "/api2/user/client?"; //用户客户端上传
    public static final String USER_PREAUTH       = "/api2/user/preauth?"; //用户是否在设备创建域前扫描二维码授权多个域
    public static final String USER_MY_QRCODE     = "/api2/user/qrcode?"; //二维码名片
    public static final String USER_QRCODE_BASE_INFO = "/api2/user/info?"; //二维码获取基本信息（公司名称，个人信息）
    /**
     * No "?" here, so a token builder adds "?access_token=" right after "deviceauth".
     */
    public static final String USER_DEVICEAUTH    = "/api2/users/deviceauth";//设备域授权
    public static final String USER_DOMAINS       = "/api2/users/domains?"; //获取用户多个域信息
    public static final String USER_DOMAIN_ROLES  = "/api2/users/domainroles?"; //获取角色 & 获取用户的多个域的角色信息
    /**
     * The %s slot takes the role id through appendID. With id "7" and token T, urlIdToken gives
     * HOST + "/api2/users/roleusers/7?access_token=T", with the "?" added by appendToken since the
     * template has none. urlId with the same id gives HOST + "/api2/users/roleusers/7" with no
     * query.
     */
    public static final String USER_ROLE_USERS    = "/api2/users/roleusers/%s"; //获取角色下的用户列表 id:角色id

    public static final String USER_BIND_MOBILE_REQ = "/api2/users/bindmobilereq?"; //绑定手机号码获取验证码
    public static final String USER_BIND_MOBILE_CHECK = "/api2/users/checkbind?"; //绑定手机号码用户国际判断

    /**
     * No "?" here, so the token, if added, starts a new query.
     */
    public static final String USER_UNBIND_MOBILE = "/api2/users/unbindmobile"; //解绑手机号

    public static final String USER_PHONE_MUTE    = "/api2/user/mute?";//通知类消息免打扰

    public static final String USER_SCORE         = "/api2/user/score?"; //积分兑换
    public static final String USER_SCORE_RANKING = "/api2/user/scoreranking?"; //积分排行榜


    //----------------------------------------------------------Mail
    public static final String MAIL_INFO              = "/api2/mail/info?"; //邮件详情
    public static final String MAIL_LIST              = "/api2/mail/all?"; //邮件列表
    /**
     * Differs from MAIL_LIST only in its last segment, "list" versus "all".
     */
    public static final String MAIL_LIST_IN_IM        = "/api2/mail/list?"; //邮件列表（universal用）
    public static final String MAIL_COMPLETE          = "/api2/mail/complete?"; //地址补全
    public static final String MAIL_BOX_INFO          = "/api2/mail/boxinfo?"; //邮件邮箱详情
    public static final String MAIL_STAR              = "/api2/mail/star?"; //邮件标星
    public static final String MAIL_SET_READ          = "/api2/mail/read?"; //设置为已读
    public static final String MAIL_SET_IM_READ       = "/api2/mail/readall?"; //全部设置为已读
    public static final String MAIL_REMOVE            = "/api2/mail/remove?"; //移除邮件到垃圾箱
    public static final String MAIL_ADD_CATE          = "/api2/mail/addcategory?"; //添加邮件标签
    public static final String MAIL_MOVE_CATE         = "/api2/mail/move?"; //移动邮件到标签
    public static final String MAIL_SYNC_NUMS         = "/api2/mail/syncmailnums?"; //同步邮件数量
    public static final String MAIL_SYNC              = "/api2/mail/sync?"; //同步邮件
    public static final String MAIL_CHECK             = "/api2/mail/check?"; //检测邮箱状态
    public static final String MAIL_GET_SETTING       = "/api2/mail/getsetting?"; //获取简单配置
    public static final String MAIL_SUGGEST_ADDR      = "/api2/mail/suggest?"; //邮件智能补齐
    public static final String MAIL_SIGNA             = "/api2/mail/signature?"; //邮件签名
    public static final String MAIL_CLEAN             = "/api2/mail/setempty?"; //清空垃圾箱/垃圾箱清空
    public static final String MAIL_MOVE_INBOX        = "/api2/mail/toinbox?"; //移动到收件箱
    public static final String MAIL_REMOVE_DRAFT        = "/api2/mail/removedraft?"; //删除草稿箱
    public static final String MAIL_SNOOZE            = "/api2/mail/snooze?"; //邮件提醒
    public static final String MAIL_RULE              = "/api2/mail/rule?"; //邮件规则
    public static final String MAIL_REMOVE_SETTING    = "/api2/mail/removesetting?"; //删除邮件设置
    public static final String MAIL_SHARE_TO          = "/api2/mail/share?"; //分享给它人

    //----------------------------------------------------------部门
    public static final String DEPART_DETAIL      = "/api2/department?"; //部门详情
    /**
     * Although this sits under the department heading, the route is under /api2/groups, and the
     * next one is under /api2/task.
     */
    public static final String DEPART_STRUCT      = "/api2/groups/deptusers?"; //部门结构
    public static final String TASK_DEPT_BY_UIDS  = "/api2/task/deptsbyuids?"; //根据用户id获取部门

    //----------------------------------------------------------群组
    public static final String GROUP_CREATE       = "/api2/groups/create?"; //创建群组
    public static final String GROUP_REMOVE       = "/api2/groups/remove?"; //解散群组
    public static final String GROUP_DETAIL       = "/api2/groups/group?"; //群组详情
    public static final String GROUP_LIST         = "/api2/groups?"; //群组列表

    public static final String GROUP_ADD_MEMBER   = "/api2/groups/addmember?"; //群添加成员
    public static final String GROUP_RM_MEMBER    = "/api2/groups/removemember?"; //群删除成员
    public static final String GROUP_UPDATE       = "/api2/groups/update?"; //群更新
    public static final String GROUP_UPDATE_LOGO  = "/api2/groups/updatelogo?"; //群更新logo

    public static final String GROUP_JOIN         = "/api2/groups/join?"; //群加群
    public static final String GROUP_LEAVE        = "/api2/groups/leave?"; //群退群
    public static final String GROUP_RECOMMEND_LIST = "/api2/groups/recommendgroupslist?";//推荐群组列表
    public static final String JOYCHAT_OBJ_CREATE = "/api2/joychat/objectcreate?"; //joychat群建群消息给jwd
    /**
     * Same final segment as the entry above, but under the /appsapi prefix instead of /api2.
     */
    public static final String JOYCHAT_APP_CREATE = "/appsapi/joychat/objectcreate?"; //jwd转所有人（包含jwd）
    public static final String JOYCHAT_CHECK_GROUP= "/api2/joychat/checkgroupchat?"; //是否存在群聊
    /**
     * A file path rather than an /api2 route. Because of the trailing "?", urlToken gives HOST +
     * "/openfile/grouplogo/avatar.png?access_token=T".
     */
    public static final String GROUP_CHAT_HEADER      = "/openfile/grouplogo/avatar.png?"; //群头像url (临时）


    //----------------------------------------------------------微讯
    public static final String TOPIC_LIST         = "/api2/topic/list?"; //微讯页面列表
    public static final String TOPIC_INFO         = "/api2/topic/info?"; //主题详情
    /**
     * The slash before "?" is kept as written. urlToken yields HOST +
     * "/api2/extnetwork/create/?access_token=T", and the same applies to the update path below.
     */
    public static final String NET_WORK_CREATE    = "/api2/extnetwork/create/?"; //创建外部网络
    public static final String NET_WORK_UPDATE    = "/api2/extnetwork/update/?"; //更新外部网络
    //----------------------------------------------------------微功
    public static final String WIDGET_LIST        = "/api2/widget/list?"; //微功列表

    //----------------------------------------------------------Account (开创）
    public static final String APPACCOUNT_LIST        = "/api2/appaccount/list?"; //域下的开创账户
    public static final String APPACCOUNT_ENT_APPS    = "/api2/appaccount/entapps?"; //域下的开创的app
    public static final String MOBILE_RESET_PASSWD    = "/api2/mobile/resetpassword?"; // 手机号注册，重置密码
    public static final String MOBILE_GET_VERIFY_CODE = "/api2/mobile/getverifycode?"; //发送短信验证码 （手机号注册）
    public static final String MOBILE_VERIFY_CODE     = "/api2/mobile/verifycode?"; //校验手机和验证码（手机号注册）
    public static final String MOBILE_CHECK_DOMAIN    = "/api2/mobile/checkdomain?"; //检查域名是否可用
    public static final String MOBILE_CREATE_DOMAIN   = "/api2/mobile/createdomain?"; //创建手机用户域


    //----------------------------------------------------------日程
    public static final String SCHEDU_CREATE         = "/api2/schedule/add?";
    public static final String SCHEDU_SCHEDU_LIST    = "/api2/todayschedule/getschedulelist?";//获取今天日程
    public static final String SCHEDU_SCHEDU_LIST2   = "/api2/schedule/list?";//日程列表
    public static final String SCHEDU_DETAIL         = "/api2/todayschedule/getnewschedule?";//修改今天日程
    public static final String SCHEDU_ADD_TO_MINE    = "/api2/todayschedule/addschedule?";//添加日程到我的日历
    public static final String SCHEDU_INFO           = "/api2/schedule/info?";//日程详情
    public static final String TODAY_SCHEDU          = "/api2/todayschedule?";//今日日程计数详情

    //----------------------------------------------------------任务相关
    public static final String STATISTICS            = "/api2/stat/show?"; //我的统计
    public static final String CALENDAR_LIST         = "/api2/calendar/list?"; //日历列表
    public static final String CALENDAR_MY_LIST      = "/api2/calendar/mycal?"; //获取我的日历
    public static final String EVENT_COVERS          = "/api2/events/covers?"; //活动封面
    /**
     * The %s slot sits before the "?". With id "42", appendID gives "/api2/events/remind/42?".
     * appendToken then adds "access_token=T" with no joiner, because the "?" is the last
     * character.
     */
    public static final String EVENT_REMIND          = "/api2/events/remind/%s?"; //修改活动日程提醒
    public static final String EVENT_TYPE_LIST       = "/api2/dict/dict?"; //活动类型字典
    public static final String EVENTS_URL            = "/api2/events?"; //活动日程列表、添加活动日程
    /**
     * Same events root as EVENTS_URL, but with the id as the last segment and no "?".
     * urlIdToken(EVENTS_URL2, "42") gives HOST + "/api2/events/42?access_token=T", while urlId
     * gives HOST + "/api2/events/42".
     */
    public static final String EVENTS_URL2           = "/api2/events/%s"; //单个活动
    /**
     * Like EVENT_REMIND, the id fills the segment before the trailing "?".
     */
    public static final String EVENT_INVITE          = "/api2/events/invite/%s?"; //邀请人进活动
    /**
     * Same shape as EVENTS_URL2: the id goes last, and there is no query marker.
     */
    public static final String EVENT_MEMBERS         = "/api2/events/members/%s"; //活动成员
    public static final String AS_TOPIC_TIMELINE     = "/api2/as/discoverylist?"; //可进行的微话题列表
    public static final String TASK_SEARCH           = "/api2/task/lists2?"; //新搜索
    public static final String TASK_LIST             = "/api2/task/tasks?"; //任务列表
    public static final String TASK_INFO             = "/api2/task/info2?"; //任务详情
    public static final String TASK_RESTART          = "/api2/task/restart?"; //任务重新启动
    public static final String TASK_CATEGORY         = "/api2/task/categorys?"; //任务分类列表
    public static final String TASK_CREATE           = "/api2/task/create2?"; //添加任务
    public static final String TASK_UPDATE           = "/api2/task/update2?"; //修改任务
    public static final String TASK_DELETE           = "/api2/task/delete?"; //刪除任务
    public static final String TASK_FILTER           = "/api2/task/filter?"; //筛选信息
    public static final String TASK_PAUSE            = "/api2/task/pause?"; //暂停任务
    public static final String TASK_COMPLETE         = "/api2/task/complete?"; //完成任务
    public static final String TASK_CNACEL_COMPLETE  = "/api2/task/uncomplete?"; //取消完成任务
    public static final String TASK_EXECUTOR_COMPLETE  = "/api2/task/confirm?"; //执行人完成任务(没有审批)
    public static final String TASK_EXECUTOR_UNCONFIRM= "/api2/task/unconfirm?"; //驳回任务(没有审批)
    public static final String TASK_START            = "/api2/task/start?"; //启动任务
    public static final String TASK_TODO_LIST        = "/api2/task/todolists?"; //获取子任务列表
    public static final String TASK_ADD_TODO         = "/api2/task/addtodo?"; //添加子任务
    public static final String TASK_UPDATE_TODO      = "/api2/task/updatetodo?"; //修改子任务
    public static final String TASK_DELETE_TODO      = "/api2/task/deletetodo?"; //删除子任务
    public static final String TASK_COMPLETE_TODO    = "/api2/task/completetodo?"; //完成子任务
    public static final String TASK_CNACEL_COMPLETE_TODO  = "/api2/task/uncompletetodo?"; //取消完成子任务
    public static final String TASK_FOLLOW           = "/api2/task/follow?"; //加关注
    public static final String TASK_UNFOLLOW         = "/api2/task/unfollow?"; //取消关注
    /**
     * Under the same /api2/task root as the task entries above, ending in "?" like them.
     */
    public static final String TASK_STATISTICS       = "/api2/task/stat?";

    //批量任务
    public static final String BATCHTASK_ACCEPT       = "/api2/task/start?"; //接受任务（带是否是批量任务处理方式参数task_type == 3）
    public static final String BATCHTASK_PROMPT       = "/api2/task/prompt?"; //催办任务
    public static final String BATCHTASK_CHILD_INFO   = "/api2/task/childtask?"; //子任务列表
    /**
     * Same string as TASK_COMPLETE and BATCHTASK_CANCEL_CONFIRM, so URLs built from any of the
     * three are identical.
     */
    public static final String BATCHTASK_CONFIRM_COMPLETE = "/api2/task/complete?"; //完成任务（带subtasks）
    public static final String BATCHTASK_NODECHECK    = "/api2/task/nodecheck?"; //节点检查
    public static final String BATCHTASK_FORM_LIST   = "/api2/task/formlist?"; // 表单下载任务列表（表单下载相关）
    public static final String BATCHTASK_BATCHEXCEL   = "/api2/task/batchexcel?"; // 下载表单任务
    public static final String BATCHTASK_CANCEL_CONFIRM = "/api2/task/complete?"; //确认关闭任务（带subtasks）
    /**
     * Same string as TASK_INFO.
     */
    public static final String BATCHTASK_INFO         = "/api2/task/info2?"; //任务详情
    //----------------------------------------------------------as
    public static final String AS_TIMELINE           = "/api2/as/timeline?"; //时间线（关注的人/自己的）
    public static final String AS_RECOMMEND_TIMELINE     = "/api2/as/recommends?"; //时间线（推荐）
    public static final String AS_FAVORITE           = "/api2/as/favorite?"; //收藏
    public static final String AS_UNFAVORITE         = "/api2/as/unfavorite?"; //取消收藏
    public static final String AS_BLACKLIST          = "/api2/as/blacklist?"; //不感兴趣
    public static final String AS_LIKE               = "/api2/as/like?"; //赞
    public static final String AS_FAVORCMT           = "/api2/as/favorcmt?"; //赞评论
    public static final String AS_STICKY             = "/api2/as/sticky?"; //置顶
    public static final String AS_DELETE             = "/api2/as/destroy?"; //删除
    //----------------------------------------------------------评论
    public static final String AS_DETAIL             = "/api2/as/show?"; //详情
    public static final String AS_SEARCH             = "/api2/as/objects?"; //搜索动态
    public static final String AS_CLASS_TIMELINE     = "/api2/as/space?"; //根据类型刷列表
    public static final String AS_APP_TIMELINE        = "/api2/as/apptimeline?"; //根据应用列表刷
    public static final String AS_CLASS_DICT         = "/api2/as/spacedict?"; //分类字典
    public static final String AS_SPACES              = "/api2/as/spaces?"; //space列表
    public static final String AS_SHARE_SCOPE         = "/api2/as/sharescope?"; //获取分享可见角色集合
    public static final String AS_PARTICIPANTS        = "/api2/as/participants?"; //活动邀请人列表
    /**
     * Under /api2/comments, not /api2/as like the rest of this group.
     */
    public static final String COMMENT_DESTROY = "/api2/comments/destroy?"; //删除评论
    //---审批
    public static final String REVIEW_PATH            = "/api2/review?"; //审批
    public static final String REVIEW_USER            = "/api2/review/user?"; //审批user
    /**
     * The review id fills %s as the last segment. With no "?", a token builder starts the query
     * after the id.
     */
    public static final String REVIEW_EDIT            = "/api2/review/%s"; //审批 id

    //---文档
    public static final String DOC_VIEWER             = "/api2/docviewer/viewer?"; //文档预览
    /**
     * Upload and download use the /appsapi prefix, while the other document routes use /api2.
     */
    public static final String UPLOAD_FILE            = "/appsapi/file/upload?"; //上传文件
    public static final String DOWNLOAD_FILE          = "/appsapi/file/download?"; //下载文件
    public static final String JSSDK_TPVIEWER         = "/api2/docviewer/tpviewer?"; //jssdk 云+
    /**
     * Singular /api2/file/ segment; the entries from FILE_REMOVE_FILE on mostly use the plural
     * /api2/files/.
     */
    public static final String FILE_LOG               = "/api2/file/log?"; //文件日志
    public static final String FILE_ADDTMPFILE        = "/api2/file/addtmpfiletoapp?"; //添加临时文件到应用
    public static final String FILE_LINK              = "/api2/file/extlink?"; //文件外链
    public static final String FILE_REMOVE_FILE       = "/api2/files/rmfile?"; //删除文件
    public static final String FILE_GET_DETAIL        = "/api2/files/getfile?"; //获取文件详情（和getFolder 有点混乱）
    public static final String FILE_DETAIL_MODIFY_FILE= "/api2/files/updatefile?"; //修改文件详情

    /**
     * No "?" here, so the token is added as "?access_token=".
     */
    public static final String FILE_UPLOAD_FOLDERS    = "/api2/files/uploadfolders"; //上传文件夹
    public static final String FILE_REMOVE_FOLDER     = "/api2/files/rmfolder?"; //删除文件夹
    public static final String FILE_DETAIL_MODIFY_FOLDER= "/api2/files/update?"; //修改文件夹详情
    public static final String FILE_SHARE_CHAT        = "/api2/files/sharetojoychat?"; //分享到joychat
    public static final String FILE_GET_VERSIONS      = "/api2/files/versions?"; //获取文件版本信息
    public static final String FILE_VERSION_OPERAT    = "/api2/files/version?"; //对版本的操作
    /**
     * Singular /api2/file/ segment and no "?", unlike most of its neighbours.
     */
    public static final String FILE_GET_LOGS          = "/api2/file/logs"; //获取文件操作日志
    public static final String FILE_RESTORE_FILE      = "/api2/files/restorefile?"; //恢复文件
    public static final String FILE_RECOMMEND_LIST    = "/api2/files/getrecommendfiles?"; //推荐列表
    public static final String FILE_CLEAN_RECYCLE_BIN = "/api2/files/cleanrecyclebin?"; //清空回收站

    public static final String FILE_RESTORE_FOLDER    = "/api2/files/restorefolder?"; //恢复文件夹
    //---商城
    public static final String EXCHANGE_CENTER        = "/api2/launch/mall"; // 商城父地址
    /**
     * The %s slot follows a "#" section. appendID(GOODS_URL, "9") gives
     * "/api2/launch/mall#/goods/9", so urlId returns HOST + "/api2/launch/mall#/goods/9".
     */
    public static final String GOODS_URL              = "/api2/launch/mall#/goods/%s"; // 商品地址
    //---walker
    public static final String TODO_LIST              = "/api2/todos/list?";
    public static final String TODO_LIST_2            = "/api2/todos/plist?"; //待办列表2
    public static final String TODO_SET_READ          = "/api2/todos/read?";
    public static final String TODO_SET_IGNORE        = "/api2/todos/ignore?";
    public static final String TODO_CATEGORY_LIST     = "/api2/todos/category?"; // 待办分类列表

    //---相关信息
    public static final String DOMAIN_INFO            = "/api2/extnetwork/info?"; // 域信息

    //---公共方法
    public static   String  url(String path) {
        if(TextUtils.isEmpty(Config.HOST_NAME)) {
            throw new RuntimeException("Paths/the host has not configed yet !!!");
        }

        return path.startsWith("/") ? Config.HOST_NAME + path : Config.HOST_NAME + "/" + path;
    }

    /**
     * Fills the %s slot through appendID, then joins the host as url() does, without adding a
     * token. A null path becomes "", which yields HOST + "/".
     */
    public static  String  urlId(String path, String id) {
        if(TextUtils.isEmpty(Config.HOST_NAME)) {
            throw new RuntimeException("Paths/the host has not configed yet !!!");
        }

        String s = appendID(path, id);
        return s.startsWith("/") ? Config.HOST_NAME + s : Config.HOST_NAME + "/" + s;
    }

    /**
     * Adds the stored token through appendToken, then prefixes the host. For example, PING with
     * token T gives HOST + "/api2/account/ping?access_token=T", and CHECK_SMS gives HOST +
     * "/api2/account/checksms?access_token=T".
     */
    public static  String  urlToken(String path) {
        if(TextUtils.isEmpty(Config.HOST_NAME)) {
            throw new RuntimeException("Paths/the host has not configed yet !!!");
        }

        String s = appendToken(path);
        return s.startsWith("/") ? Config.HOST_NAME + s : Config.HOST_NAME + "/" + s;
    }

    /**
     * The id is formatted into the template before appendToken runs, so the token lands on the
     * finished path. The host is added last, using the same leading-slash rule as url().
     */
    public static String urlIdToken(String path, String id) {
        if(TextUtils.isEmpty(Config.HOST_NAME)) {
            throw new RuntimeException("Paths/the host has not configed yet !!!");
        }

        String s = appendToken(appendID(path, id));
        return  s.startsWith("/") ? Config.HOST_NAME + s : Config.HOST_NAME + "/" + s;
    }

    /**
     * Appends "access_token=" plus the stored token to s. The joiner depends on "?": if there is
     * none, it adds "?"; if "?" is the last character of the trimmed string, it adds nothing;
     * otherwise it adds "&". So "/a?x=1" becomes "/a?x=1&access_token=T". A null s becomes "" with
     * no token added.
     */
    public static String appendToken(String s) {
        // The token is read on each call, so a token saved later applies to the next URL built.
        // With none stored, the value is empty but the parameter name is still added.
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");

        if (s != null) {
            if (s.contains("?")) {
                // Trimming only affects this test; the text is appended to the untrimmed s.
                // indexOf finds the first "?", so this branch runs only when that first "?" is
                // also the last non-space character.
                if (s.trim().indexOf("?") == s.trim().length() - 1) {
                    s += "access_token=" + token;
                } else {
                    s += "&access_token=" + token;
                }
            } else {
                s += "?access_token=" + token;
            }
        } else {
            s = "";
        }

        return s;
    }

    /**
     * Calls String.format with id as the only argument. A template without %s comes back unchanged
     * with id ignored, and a null id is rendered as "null". A null s becomes "".
     */
    public static String appendID(String s, String id) {
        if(s != null) {
            s = String.format(s, id);
        } else {
            s = "";
        }

        return  s;
    }

    /**
     * Unlike the url builders, this does not check Config.HOST_NAME. When the privacy-protocol
     * flag in Config is off, it returns that host as is, and a null host is appended by
     * StringBuffer as the text "null".
     */
    public static  String getStaticWebPageHost() {
        StringBuffer hostSb = new StringBuffer();

        // When the flag is on, the scheme follows Config.SECURE_CONNECTION and a fixed host name
        // follows it, with no trailing "/".
        if (Config.IS_JOYWOK_PRIVACY_PROTOCOL) {
            if (Config.SECURE_CONNECTION) {
                hostSb.append("https://");
            } else {
                hostSb.append("http://");
            }

            hostSb.append("www.workspace.example");
        } else {
            hostSb.append(Config.HOST_NAME);
        }

        return hostSb.toString();
    }

}
