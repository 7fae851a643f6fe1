/*
 * Holds shared constants: host arrays for several environments, and a table from integer status
 * codes to Chinese description texts that a static initializer fills once when the class loads.
 * defaultHosts refers to the same array as hosts, and UsernameRegisterTask posts to its first
 * entry. The login and registration tasks return codes that appear as keys here, such as -10801019
 * when the busy guard is taken.
 */
package com.quararex.woa;

import java.util.HashMap;
import java.util.Map;

/**
 * woa 的一些公共常量
 *
 */
public class WoaConfig {
    /** 服务器主机列表 */
    public static final String[] hosts = { "auth.example", "auth.example" };
    /**
     * Host lists for other environments, each entry a host name or an address with a port;
     * defaultHosts is bound to hosts rather than to any of these.
     */
    public static final String[] testHosts = { "test.auth.example", "test.auth.example" };
    public static final String[] prepHosts = { "prep.auth.example", "prep.auth.example" };
    public static final String[] devHosts = { "203.0.113.22:10090", "203.0.113.22:10090" };
    /** 默认服务器主机列表 */
    public static final String[] defaultHosts = hosts;

    /** 状态码与描述之间的映射 */
    public static final Map statusTexts = new HashMap(0);

    /**
     * Neither of these two codes has an entry in statusTexts.
     */
    public static final int[] errorCodes = new int[] { -10256309, -10256310 };

    static {
        // 接口结果状态码
        statusTexts.put(Integer.valueOf(0), "成功");
        // Keys are boxed Integers, so a lookup must use an Integer key; a Long such as -10801001L
        // would not match.
        statusTexts.put(Integer.valueOf(-10801001), "未知错误");
        statusTexts.put(Integer.valueOf(-10801002), "处理失败");
        statusTexts.put(Integer.valueOf(-10801003), "网络异常");
        statusTexts.put(Integer.valueOf(-10801011), "等待安全校验");
        statusTexts.put(Integer.valueOf(-10801021), "星联通行证登录中");
        statusTexts.put(Integer.valueOf(-10801004), "没有SIM卡");
        statusTexts.put(Integer.valueOf(-10801010), "需要密宝验证");
        statusTexts.put(Integer.valueOf(-10801020), "需要A8密宝验证");
        statusTexts.put(Integer.valueOf(-10801030), "需要安全卡验证");
        statusTexts.put(Integer.valueOf(-10801005), "没有自动登录标识");
        statusTexts.put(Integer.valueOf(-10801006), "发送短信失败");
        statusTexts.put(Integer.valueOf(-10801101), "需要输入手机号码");
        // CustomMobileLoginTask uses -10801102 to open the verify-code dialog or to hand back the
        // token.
        statusTexts.put(Integer.valueOf(-10801102), "需要输入验证码");


        statusTexts.put(Integer.valueOf(-10801103), "请先使用通行证登录");
        statusTexts.put(Integer.valueOf(-10801099), "SDK没有初始化");
        statusTexts.put(Integer.valueOf(-10801007), "请先使用本机号码登录");
        statusTexts.put(Integer.valueOf(-10801008), "其他服务正在运行,请稍候重试");
        statusTexts.put(Integer.valueOf(-10801104), "需要输入通行证");
        statusTexts.put(Integer.valueOf(-10801009), "SIM卡所属运营商不是国内的");
        statusTexts.put(Integer.valueOf(-10801012), "超时");
        statusTexts.put(Integer.valueOf(-10801013), "SIM卡无效");
        statusTexts.put(Integer.valueOf(-10801014), "网络运营商不是国内的");
        statusTexts.put(Integer.valueOf(-10801015), "SIM卡不是国内的");
        statusTexts.put(Integer.valueOf(-10801016), "无法上行短信");
        statusTexts.put(Integer.valueOf(-10801017), "被取消");

        statusTexts.put(Integer.valueOf(-10801603), "应用程序禁止发送短信");
	    statusTexts.put(Integer.valueOf(-10801303), "手机没有联网");
	    statusTexts.put(Integer.valueOf(-10801304), "连接不上后台服务");
	    statusTexts.put(Integer.valueOf(-10801305), "后台服务HTTP响应异常");
	    // UsernameRegisterTask also returns -10801306 when the register response cannot be parsed
	    // as JSON.
	    statusTexts.put(Integer.valueOf(-10801306), "后台服务响应数据异常");
	    statusTexts.put(Integer.valueOf(-10801307), "HTTP解析异常");


        // CustomMobileLoginTask and UsernameRegisterTask return -10801019 when
        // TaskGuard.tryAcquire fails; it is a different code from -10801008, whose text is
        // similar.
        statusTexts.put(Integer.valueOf(-10801019), "已经有其他服务在运行,请稍候再试");
        statusTexts.put(Integer.valueOf(-10801022), "已经存在自动登录标识");
        statusTexts.put(Integer.valueOf(-10801023), "参数无效");
        statusTexts.put(Integer.valueOf(-10801024), "无法读取短信内容");
        statusTexts.put(Integer.valueOf(-10801025), "自动登录标识被清除");
        // -10801026 to -10801028 report an unknown type in the fast-login callbacks for sessionid,
        // ekey and ecard, and -10801029 reports a failure to generate a sessionid.
        statusTexts.put(Integer.valueOf(-10801026), "快速登录执行sessionid回调当前type未知");
        statusTexts.put(Integer.valueOf(-10801027), "快速登录执行ekey回调当前type未知");
        statusTexts.put(Integer.valueOf(-10801028), "快速登录执行ecard回调当前type未知");
        statusTexts.put(Integer.valueOf(-10801029), "sessionid生成失败");

    }

}
