/*
 * Parses a decimal long and returns the given default when the text is empty or Long.parseLong
 * throws; for example, "12x" yields the default.
 */
package com.quararex.woa;

/**
 *  NumberParser简单处理字符串到数字的安全转换，转换失败则采用默认值
 */
public class NumberParser {

  public static long parseLongOrDefault(String value, long defaultValue) {
    long result = defaultValue;

    if (!StringUtils.isEmpty(value)) {
      try {
        result = Long.parseLong(value);
      } catch (Exception e) {
        // silent
      }
    }

    return result;
  }

}
