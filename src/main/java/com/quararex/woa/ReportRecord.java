/*
 * Captures one timed report event and serialises it with toString into a pipe-separated line.
 * Every constructor chains to the thirteen-argument one, which copies the event values and reads
 * device id, phone model, IMSI, SIM serial, user GUID and client id at build time. Callers may
 * then change type, bizKey or signature before storing it. toString writes empty text for null
 * fields so each value keeps its position, and it stamps the current time shifted by a static
 * server offset.
 */
package com.quararex.woa;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 上报记录
 *
 */
public class ReportRecord {

  /** 记录类型 */
  private int type = 0;

  /** 业务代码 */
  private String bizKey;

  /** 签名信息 */
  private String signature;

  /** 产生的时间，1970.1.1 00:00:00 起的毫秒数 */
  private long startTime = 0;

  /** 操作执行的时间 */
  private long duration = 0;

  /** 错误代码 */
  private int errorCode;

  // 字段信息
  private String deviceId;
  private String userId;
  private String simOperator;
  private int networkType;
  private String phoneModel;
  private String packageName;
  private String appKey;

  /** 客户端ID */
  private String clientId;

  /** 设备SIM的IMSI */
  private String imsi;

  /** 设备SIM的序列号 */
  private String simSerial;

  /** 扩展列表 */
  private List extras = new ArrayList(0);

  /** 扩展字段，上报交由后台使用 */
  private String extraOne;

  /** 扩展字段，上报交由后台使用 */
  private String extraTwo;

  /**
   * 生成一个新的ReportRecord记录
   * @param context
   * @param type 记录类型
   * @param bizKey 业务代码
   * @param startTime 产生时间
   * @param errorCode 错误码
   * @param duration 执行期间流程时长
   */
  public ReportRecord(Context context, int type, String bizKey, long startTime,
                      int errorCode, long duration) {
    // The six-argument form uses network type 1 and an empty extras list.
    this(context, type, bizKey, startTime, errorCode, duration, 1, new ArrayList(0));
  }

  /**
   * A seven-argument constructor ending in a String already fills extraOne, so this factory is the
   * way to fill extraTwo. It leaves extras, appKey, simOpt and packageName null and uses network
   * type 1.
   */
  public static ReportRecord create(Context context, int type, String bizKey
          , long startTime, int errorCode, long duration, String extraTwo) {
    return new ReportRecord(context,type,bizKey,startTime,errorCode,duration,1,null,null,null,null,null,extraTwo);
  }

  public ReportRecord(Context context, int type, String bizKey, long startTime,
                      int errorCode, long duration, String extraOne) {
    this(context, type, bizKey, startTime, errorCode, duration, 1, new ArrayList(0), null, null, null, extraOne, null);
  }

  /**
   * The overload is chosen by the last argument's type: an int picks this network-type form and a
   * String picks the extraOne form, so (…, 0L, 0) gives duration 0 and network type 0.
   */
  public ReportRecord(Context context, int type, String bizKey, long startTime,
                      int errorCode, long duration, int networkType) {
    this(context, type, bizKey, startTime, errorCode, duration, networkType, new ArrayList(0));
  }

  /**
   * The String here fills simOperator, not extraOne.
   */
  public ReportRecord(Context context, int type, String bizKey, long startTime,
                      int errorCode, long duration, int networkType, String simOpt) {
    this(context, type, bizKey, startTime, errorCode, duration, networkType, new ArrayList(0), null, simOpt, null);
  }

  public ReportRecord(Context context, int type, String bizKey, long startTime,
                      int errorCode, long duration, int networkType,
                      String appKey, String simOpt, String packageName) {
    this(context, type, bizKey, startTime, errorCode, duration, networkType, new ArrayList(0), appKey, simOpt, packageName);
  }

  /**
   * @param extras 扩展字段，上报交由后台使用
   */
  public ReportRecord(Context context, int type, String bizKey, long startTime,
                      int errorCode, long duration, int networkType, List extras) {

    this(context, type, bizKey, startTime, errorCode, duration, networkType, extras, null, null, null);
  }

  public ReportRecord(Context context, int type, String bizKey, long startTime,
                      int errorCode, long duration, int networkType, List extras,
                      String appKey, String simOpt, String packageName) {
    this(context, type, bizKey, startTime, errorCode, duration, networkType, extras, appKey, simOpt, packageName, null, null);
  }

  public ReportRecord(Context context, int type, String bizKey, long startTime,
                      int errorCode, long duration, int networkType, List extras,
                      String appKey, String simOpt, String packageName,
                      String extraOne, String extraTwo) {
    this.type = type;
    this.bizKey = bizKey;
    this.startTime = startTime;

    this.errorCode = errorCode;
    this.duration = duration;
    this.networkType = networkType;

    // 获取当前用户信息
    DeviceSession sess = GuidLookup.getSession(context);

    // userId stays null when no session exists, and toString then writes an empty field.
    if (sess != null) {
      this.userId = sess.getGuid();
    }

    this.appKey = appKey;

    this.deviceId = DeviceUtils.getDeviceId(context);

    this.simOperator = simOpt;

    this.phoneModel = DeviceUtils.getPhoneModel(context);

    this.packageName = packageName;

    this.imsi = DeviceUtils.getSimInfo(context, "imsi");

    this.simSerial = DeviceUtils.getSimSerial(context);

    // 获取客户端ID
    this.clientId = "";
    // clientId is an empty string rather than null when context is null.
    if (context != null) {
      this.clientId = ClientInfo.getClientId(context);
    }

    // The list is stored by reference, so later changes made by the caller appear in toString.
    this.extras = extras;

    this.extraOne = extraOne;

    this.extraTwo = extraTwo;
  }

  /** 服务端时间偏移量 */
  private static long timeOffset = 0;

  /**
   * Stores server time minus local time. A server stamp of 1,000,500 ms read at local 1,000,000
   * gives 500, so a later toString at local 2,000,000 writes 2,000,500. The field is static, so
   * one offset applies to every record.
   */
  public static void setTimeOffset(long serverTimeStamp) {
    // 计算本地的服务器的时间偏移
    timeOffset = serverTimeStamp - System.currentTimeMillis();
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setBizKey(String bizKey) {
    this.bizKey = bizKey;
  }

  public String getBizKey() {
    return this.bizKey;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public long getDuration() {
    return duration;
  }

  @Override
  public String toString() {
    // Fields in order are type, time, device id, 0, bizKey, start, error code, duration, network
    // type, SIM operator, user id, model, package, app key, IMSI, SIM serial, client id, extras,
    // version literal, end time, storage, extraOne, extraTwo and signature.
    StringBuffer buf = new StringBuffer("");

    buf.append(type);
    buf.append("|");

    // Field two is the time of serialisation, not startTime, adjusted by the offset.
    buf.append(System.currentTimeMillis() + timeOffset);
    buf.append("|");

    if (deviceId != null) {
      buf.append(deviceId);
    }
    buf.append("|");

    buf.append("0");
    buf.append("|");

    if (bizKey != null) {
      buf.append(bizKey);
    }
    buf.append("|");

    buf.append(startTime);
    buf.append("|");

    buf.append(errorCode);
    buf.append("|");

    buf.append(duration);
    buf.append("|");

    buf.append(networkType);
    buf.append("|");

    if (simOperator != null) {
      buf.append(simOperator);
    }
    buf.append("|");

    if (userId != null) {
      buf.append(userId);
    }
    buf.append("|");

    if (phoneModel != null) {
      buf.append(phoneModel);
    }
    buf.append("|");

    if (packageName != null) {
      buf.append(packageName);
    }
    buf.append("|");

    if (appKey != null) {
      buf.append(appKey);
    }
    buf.append("|");

    if (imsi != null) {
      buf.append(imsi);
    }
    buf.append("|");

    if (simSerial != null) {
      buf.append(simSerial);
    }
    buf.append("|");

    if (clientId != null) {
      buf.append(clientId);
    }
    buf.append("|");

    // All extras are joined with commas inside a single field.
    if (extras != null) {
      buf.append(ListUtils.join(extras, ","));
    }
    buf.append("|");
    buf.append("2.3.0");
    buf.append("|");
    // End time is startTime plus duration, so 1,000 and 250 give 1,250.
    buf.append(startTime + duration);
    buf.append("|");

    // Writes sd or app, according to StorageUtils.isOnSdCard at the time of serialisation.
    if (StorageUtils.isOnSdCard()) {
      buf.append("sd");
    }
    else {
      buf.append("app");
    }
    buf.append("|");

    // 添加扩展字段信息
    if (!StringUtils.isEmpty(extraOne)) {
      // 先除去字符串里面的分隔符
      extraOne = extraOne.replaceAll("\\|", "");
      // Pipes are removed first so the text cannot split fields, and the stripped value is written
      // back into the field. It is then cut to 200 characters, so 250 characters containing 10
      // pipes become 240 and then 200.
      buf.append(extraOne.length() <= 200 ? extraOne : extraOne.substring(0, 200));
    }
    buf.append("|");

    // 添加扩展字段信息
    if (!StringUtils.isEmpty(extraTwo)) {
      buf.append(extraTwo);
    }
    buf.append("|");

    // Signature is the last of the 24 fields and has no trailing separator.
    buf.append(signature);

    return buf.toString();
  }
}
