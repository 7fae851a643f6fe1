/*
 * Runs the entry screen: it installs a launcher shortcut once, keeps a random per-install ID in
 * the default preferences under "UUID", then branches on whether the current user is offline.
 * Offline users see the welcome background, and after a 300 ms delay the HTTP user agent and
 * OpenAPI are set up before the sign-up and login buttons appear; the experience button seeds
 * sample data and opens the main screen. Other users get the same setup posted with no delay, then
 * go straight to the main screen. Any broadcast with action "com.sdo.note.login" closes this
 * screen; the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.quararex.in.maiku.ui.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.ui.tablet.MainMultiPaneActivity;
import com.quararex.in.maiku.util.HttpManager;
import com.quararex.woa.android.OpenAPI;

import java.util.Date;
import java.util.UUID;

public class WelcomeActivity extends Activity {
    /**
     * Holds the last toast from showToast so it can be cancelled before a new one is shown.
     */
    private Toast mToast;
    /**
     * Captures the activity itself so the anonymous handler and click listener can pass it to the
     * static show methods.
     */
    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Both buttons start hidden; only the offline branch shows them again, and only after
        // initSystem has run.
        findViewById(R.id.btnsingnup).setVisibility(View.GONE);
        findViewById(R.id.btnlogin).setVisibility(View.GONE);
        ImageView newuser = (ImageView) findViewById(R.id.welcomebg);
        // Runs first, before any user check, so the shortcut is requested on the first launch
        // whichever branch follows.
        createShortCutIfNotExist();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The ID is created only when absent. A 36-character UUID loses its 4 hyphens and is
        // stored as 32 hex characters. commit() writes synchronously, so initUserAgent, which runs
        // later from a posted message, always finds a value.
        String info = prefs.getString("UUID", null);
        if (info == null) {
            SharedPreferences.Editor edit = prefs.edit();
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            edit.putString("UUID", uuid).commit();
        }
        
        User user = Inote.getCurrentUser();
        
        if (user.isOffLineUser()) {
            newuser.setVisibility(View.VISIBLE);
            // Created on the main thread, so handleMessage runs on the UI thread after onCreate
            // returns. It can therefore touch views, and the welcome image is drawn before
            // initialization starts.
            Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    initSystem();
                    findViewById(R.id.btnsingnup).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnlogin).setVisibility(View.VISIBLE);
                }
            };
            Message msg = new Message();
            handler.sendMessageDelayed(msg, 300);

            // Listeners are attached now while the buttons are still hidden; they can't be clicked
            // until the delayed message shows them.
            findViewById(R.id.btnlogin).setOnClickListener(onClickListener);
            findViewById(R.id.btnsingnup).setOnClickListener(onClickListener);
            Button btnExp = (Button) findViewById(R.id.btn_exp);
            btnExp.setVisibility(View.VISIBLE);
            // When any note already exists, the button is relabelled to continue.
            // createDefaultNoteAndCategory makes the same count check, so no second set of sample
            // notes is added.
            int allNoteCount = MaiKuStorageV3.getNoteTotalCountWithDelete(getContentResolver());
            if (allNoteCount != 0) {
                btnExp.setText(getString(R.string.continue_experience));
            }
            btnExp.setOnClickListener(onClickListener);

        } else {
            newuser.setVisibility(View.GONE);
            Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    initSystem();
                    MainMultiPaneActivity.show(context);
                    finish();
                }
            };
            Message msg = new Message();
            // Even with a delay of 0 the work is queued, so it runs after registerReceiver below,
            // and finish() never comes before registration.
            handler.sendMessageDelayed(msg, 0);
        }

        // Registered in both branches, so the unregister in onDestroy always has a matching
        // registration.
        registerReceiver(loginFinishReceiver, new IntentFilter("com.sdo.note.login"));
    }

    @Override
    protected void onDestroy() {
        // Balances the registration made in onCreate.
        unregisterReceiver(loginFinishReceiver);
        super.onDestroy();
    }

    /**
     * Dispatches on view id; the sign-up and login choices both open the same login screen and
     * differ only by the boolean flag.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btnsingnup:
                    // true opens the login screen in sign-up mode.
                    LoginNewOAActivity.show(context, true);
                    break;
                case R.id.btnlogin:
                    // false opens the login screen in plain login mode.
                    LoginNewOAActivity.show(context, false);
                    break;
                case R.id.btn_exp:
                    // Seeds data before the main screen opens so it has notes to show; finish()
                    // keeps Back from returning here.
                    createDefaultNoteAndCategory();
                    MainMultiPaneActivity.show(context);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Any broadcast with the login action ends this activity, whatever its extras.
     */
    private BroadcastReceiver loginFinishReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * The user agent is set before OpenAPI.init runs.
     */
    private void initSystem() {
        initUserAgent();
        initOA();
    }

    /**
     * Seeds one default category and two sample notes, but only when the note count, which
     * includes deleted notes, is 0.
     */
    private void createDefaultNoteAndCategory() {
        // 获取任意笔记的数目，如果数目不为0，已经创建过，不再创建
        ContentResolver cr = getContentResolver();
        int allNoteCount = MaiKuStorageV3.getNoteTotalCountWithDelete(cr);
        if (allNoteCount != 0) {
            return;
        }
        // 没有默认分类时创建一个
        Category c = MaiKuStorageV3.getDefaultCategory(cr);
        // A category counts as missing when none is returned or it has no name. In that case a new
        // one is added with the default flag 1 and access level 0.
        if (c == null || c.getName() == null) {
            c = new Category();
            c.setDefault(1);
            c.setName(getString(R.string.offline_default_category_name));
            c.setAccessLevel(0);
            MaiKuStorageV3.addCategory(cr, c);
        }
        // 两篇默认笔记
        Note note1 = new Note();
        note1.setTitle(getString(R.string.local_one_note_title));
        // Creation and update times both take the current moment; delete flag 0 keeps the note
        // visible.
        note1.setCreateTime(new Date());
        note1.setUpdateTime(new Date());
        note1.setDelete(0);
        // The body is fixed HTML stored as-is and is not generated or checked here.
        note1.setContent("<p style=\"white-space:normal\"><span style=\"background-color:#3f3f3f;color:#ffffff\">&nbsp;职场新人介绍&nbsp;</span><span style=\"color:#ffffff\">&nbsp;</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br></p><p style=\"white-space:normal\">姓名：小麦</p><p style=\"white-space:normal\">性别：男&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</p><p style=\"white-space:normal\">年龄：23岁&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</p><p style=\"white-space:normal\">职位：公司职员&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</p><p style=\"white-space:normal\">三围：秘密</p><p style=\"white-space:normal\">技能：乾坤大挪移&nbsp;——（将内容保存到麦库记事，可以同步到手机和平板电脑上&nbsp;,信息轻松转移）</p><p style=\"white-space:normal\">吸星大法&nbsp;——&nbsp;（通过网页剪集把网页内容保存到麦库记事，信息不丢失，预防404）</p><p style=\"white-space:normal\">过目不忘&nbsp;——&nbsp;（文字、照片、录音、附件，万能记录永不忘）&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</p><p style=\"white-space:normal\"><span style=\"background-color:#3f3f3f;color:#ffffff\">&nbsp;小麦成长日记（职场篇）</span>&nbsp;<span style=\"color:#ffffff\">&nbsp;</span>&nbsp;<br>2012年11月5日</p><p style=\"white-space:normal\">&gt;&nbsp;9:00&nbsp;-&nbsp;10:00<br>又是新的一天，到公司先把今天要做的<strong>工作任务</strong>都记录到麦库里，事项太多也不怕，条理清楚不忘记。</p><p style=\"white-space:normal\">&gt;&nbsp;10:00&nbsp;-&nbsp;11:00<br>突然被老板拉出门谈业务，做到一半的工作，存在麦库就不会遗失了。出门之前把<strong>客户资料</strong>存到麦库记事，然后用手机同步一下，路上就可以随时查询地址路线，还能温习客户资料，见客户之前做好充足准备，老板看了，一阵猛夸！</p><p style=\"white-space:normal\">&gt;&nbsp;11:00&nbsp;-&nbsp;12:30<br>业务谈判信息量好大啊，赶紧用麦库记事录音，回去再整理<strong>报告</strong>，就万无一失了。</p><p style=\"white-space:normal\">&gt;&nbsp;13:00&nbsp;-&nbsp;15:30<br>回公司，边听录音边查资料，很快搞定报告！&nbsp;剩余工作也井井有条完成。</p><p style=\"white-space:normal\">&gt;&nbsp;16:00&nbsp;-&nbsp;17:30<br>开会啦，作为职场新人，要为老大做<strong>会议纪要</strong>，全部记在麦库里吧，每周工作安排及完成情况，清清楚楚。整理完毕直接用麦库给同事们发送邮件，太轻松了。</p><p style=\"white-space:normal\">&gt;&nbsp;17:30&nbsp;-&nbsp;18:00<br>再半个小时就下班了，作为职场新人，还是有很多东西要学习一下。在网上搜索<strong>相关资料</strong>，用麦库记事剪集保存到麦库。下班后在地铁上，用手机同步一下，就可以看了。碎片时间也不要浪费哦。</p><p style=\"white-space:normal\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br></p><p style=\"white-space:normal\"></p><p style=\"white-space:normal\">&nbsp;<img title=\"剪贴板20121605165601953.jpg\" alt=\"剪贴板20121605165601953.jpg\" src=\"http://files.site.example/w92ZY~kmfJIMLX0bI00fBc\" border=\"0\"></p><p style=\"text-align:left;white-space:normal\"><strong>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;用麦库记事，生活工作更高效</strong></p><p style=\"white-space:normal\"></p><p></p><p></p>");
        note1.setTags(getString(R.string.mknote_short));
        // Both notes are filed under the id of category c, whether it was found or just added.
        note1.setCate_id(c.get_ID());
        MaiKuStorageV3.addNote(cr, note1);

        Note note2 = new Note();
        note2.setTitle(getString(R.string.local_two_note_title));
        note2.setCreateTime(new Date());
        note2.setUpdateTime(new Date());
        note2.setDelete(0);
        note2.setContent("<p><span style=\"background-color:#92d050;font-family:微软雅黑,microsoft yahei;font-size:36px\"><strong>&nbsp;<span style=\"background-color:#92d050;font-family:微软雅黑,microsoft yahei;font-size:24px\">欢迎使用麦库记事&nbsp;</span></strong></span><strong><span style=\"background-color:#92d050;font-family:微软雅黑,microsoft yahei;font-size:36px\">&nbsp;</span></strong></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:'宋体','simsun'\">用麦库记事，让您的生活工作更高效。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<img style=\"float:none\" title=\"默认.jpg\" src=\"http://files.site.example/w92ZY~kmfJIMLX0bI00fBc\" border=\"0\" hspace=\"0\"></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"background-color:#a5a5a5;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:18px\"><span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\">&nbsp;轻松记录各类信息&nbsp;&nbsp;</span></span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">&nbsp;-试着用麦库记录您的工作任务、学习笔记、灵感创意等信息。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">-麦库记事还可以保存录音、照片等任何类型文件。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\">&nbsp;增量同步&nbsp;数据永不丢失&nbsp;&nbsp;</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">-数据保存在云端，永不丢失</span><span style=\"font-family:微软雅黑,microsoft yahei\">。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-如果您还在使用体验账号，请尽快进行注册，尝试同步功能。</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">-通过同步，您可以用电脑、手机随时访问编辑您记录的信息。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\">&nbsp;丰富的实用功能&nbsp;&nbsp;</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">&nbsp;-将笔记方便的分享给您的朋友。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">-单篇笔记和本地访问双重密码保护，个人信息更私密。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">-如果您是手机用户，请登陆</span><span style=\"font-family:微软雅黑,microsoft yahei\">麦库记事官网（<a href=\"http://www.web.example\" target=\"_blank\">www.web.example</a>）</span><span style=\"font-family:微软雅黑,microsoft yahei\">，体验完整服务以及</span><a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://site.example/home/functions\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">更多特色功能</span></a><span style=\"font-family:微软雅黑,microsoft yahei\">。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\">&nbsp;下载适合您系统设备的麦库记事版本&nbsp;&nbsp;</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">电脑：</span><a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://site.example/download\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">Windows</span></a>&nbsp;|&nbsp;<a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://itunes.apple.com/cn/app/mai-ku-ji-shi/id507868445\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">Mac</span></a>&nbsp;|&nbsp;<a href=\"http://web.example\" target=\"_blank\">网页版</a></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">手机：</span><a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://itunes.apple.com/cn/app/id429863467\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">iPhone</span></a>&nbsp;|&nbsp;<a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://site.example/download#android\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">Android</span></a>&nbsp;|&nbsp;<a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://site.example/download#wp7\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">WP7</span></a>&nbsp;|&nbsp;<a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://site.example/download#symbian\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">Symbian</span></a>&nbsp;|&nbsp;<a href=\"http://m.site.example/\" target=\"_blank\">手机网页版</a></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">平板电脑：</span><a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://itunes.apple.com/cn/app/id443325387\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">iPad</span></a>&nbsp;|&nbsp;<span style=\"color:#0000ee\" class=\"Apple-style-span\"><a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://site.example/download#androidpad\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei;color:#0000ee\">Android&nbsp;Pad</span></a></span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\">&nbsp;及时了解产品动态&nbsp;&nbsp;</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">&nbsp;-关注</span><a href=\"http://weibo.com/mknote\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">麦库记事新浪微博</span></a></p><p></p>");
        note2.setTags("麦库");
        note2.setCate_id(c.get_ID());
        MaiKuStorageV3.addNote(cr, note2);
        
        // Adds the short-name tag used by the first note to the tag store.
        MaiKuStorageV3.addTag(cr, getString(R.string.mknote_short));
        
    }

    private void initUserAgent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String info = prefs.getString("UUID", null);

        // Builds "inote_mobile_android_Pad/<clientVesion>/<UUID>/channel=m-ap-p-x-2.2". For
        // example, with version 3.0 and ID abc123 it gives
        // "inote_mobile_android_Pad/3.0/abc123/channel=m-ap-p-x-2.2".
        HttpManager.setUserAgent("inote_mobile_android_Pad/" + Inote.clientVesion + "/" + info
                + "/channel=m-ap-p-x-2.2");
    }

    private void initOA() {
        if (Inote.isConnected()) { // 有网络的时候才初始化OA。
            try {
                // Any exception from init is printed and swallowed, so the welcome flow goes on
                // without OpenAPI.
                OpenAPI.init(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cancelling the previous toast first stops long toasts from queueing one after another.
     */
    public void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG);
        mToast.show();
    }

    public static void show(Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets a non-Activity context start this screen. CLEAR_TOP removes activities
        // above an existing instance of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(context, WelcomeActivity.class);
        context.startActivity(intent);

        try {
            // When context isn't an Activity the cast throws; the exception is swallowed and the
            // transition is simply skipped.
            Activity activity = (Activity) context;
            activity.overridePendingTransition(R.anim.fade, R.anim.hold);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the install-shortcut broadcast at most once per install, guarded by the "shortCut"
     * preference.
     */
    public void createShortCutIfNotExist() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String PREF_CHECK_SHORTCUT = "shortCut";

        // Defaults to false, so a fresh install sends the request.
        boolean isAdd = prefs.getBoolean(PREF_CHECK_SHORTCUT, false);

        if (!isAdd) {

            final String appName = "麦库记事 HD";
			/* 创建快捷方式的Intent */
            Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            /* 设置快捷方式的名称 */
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            /* 不允许重复创建 */
            shortcutIntent.putExtra("duplicate", false);
            // Extra read by whatever receives the broadcast; this code never reads it.
            shortcutIntent.putExtra("key", "Provided This Shortcut");
            /* 设置启动对象 */
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            // ACTION_MAIN with CATEGORY_LAUNCHER makes the shortcut start the app the same way the
            // launcher icon does.
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The class name is built as the package name plus ".ui.phone.WelcomeActivity", so it
            // names this class only while the application package is com.quararex.in.maiku; renaming
            // either side breaks the launcher shortcut.
            launchIntent.setComponent(new ComponentName(getPackageName(), getPackageName()
                    + ".ui.phone.WelcomeActivity"));

            /* 把设置好的Intent加入到Shortcut中 */
            shortcutIntent.putExtra("duplicate", false);
            // The launch intent built above is what the shortcut fires when tapped.
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
			/* 设置快捷方式的图标 */
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
			/* 发送广播。OK */
            sendBroadcast(shortcutIntent);

            // The flag is set as soon as the broadcast is sent, whether or not a launcher acted on
            // it, so the request is never repeated.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_CHECK_SHORTCUT, true);
            editor.commit();
        }
    }
}
