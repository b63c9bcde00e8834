/*
 * Computes lowercase hexadecimal MD5 digests of files, UTF-8 strings and concatenated values, and
 * returns null when the input is missing or hashing fails. verifyFileMd5 builds on fileMd5 and
 * compares its result with an expected string.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

  /**
   * 校验文件
   * @param filePath 文件路径
   * @param md5 md5值
   * @return 是否正确
   */
  public static boolean verifyFileMd5(String filePath, String md5) {
    File file = new File(filePath);
    if (!file.exists()) return false;

    String md5s = fileMd5(file);
    // The comparison is case-sensitive against lowercase hex, and a null result from fileMd5 gives
    // false.
    return md5.equals(md5s);
  }

  /**
   * file md5
   *
   * @param file 文件
   * @return file md5
   */
  public static String fileMd5(File file) {
    if (file == null || !file.exists() || !file.canRead()) {
      return null;
    }

    MessageDigest msgDigest = null;
    DigestInputStream digestInputStream = null;
    // A directory passes the checks above but skips this block, so msgDigest stays null and null
    // is returned.
    if (file.exists() && file.isFile()) {
      byte[] buf = new byte[16 * 1024];
      try {
        msgDigest = MessageDigest.getInstance("MD5");
        digestInputStream = new DigestInputStream(new FileInputStream(file), msgDigest);
        //noinspection StatementWithEmptyBody
        while (digestInputStream.read(buf) != -1) {
        }
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
        msgDigest = null;
      } catch (Exception e) {
        e.printStackTrace();
        msgDigest = null;
      } finally {
        if (digestInputStream != null) {
          try {
            digestInputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    return digestToHex(msgDigest);
  }

  public static String md5(String str) {
    String md5 = null;
    // Null or empty input returns null rather than the digest of empty text.
    if (str != null && str.length() != 0) {
      try {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(str.getBytes(Charset.forName("UTF-8")));

        byte[] bytes = digest.digest();
        StringBuilder result = new StringBuilder();

        for (byte aByte : bytes) {
          int temp = aByte;
          // Bytes are signed, so -1 becomes 255 and prints as "ff". A value under 16, such as 10,
          // gets a leading zero to make "0a", which keeps the result at 32 characters.
          if (aByte < 0) {
            temp += 256;
          }

          if (temp < 16) {
            result.append("0");
          }

          result.append(Integer.toHexString(temp));
        }

        md5 = result.toString();
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
    }

    return md5;
  }

  /**
   * 将多个参数转换为md5。不同参数中间加在一起，最终合并成的字符串中间没有区隔。
   *
   * @param args 参数
   * @return md5
   */
  public static String md5OfValues(final Object[] args) {
    StringBuilder sb = new StringBuilder();
    // Values are joined with no separator and null becomes empty, so ("ab","c") and ("a","bc")
    // give the same hash, and all-null input returns null.
    for (Object o : args) {
      sb.append(o == null ? "" : String.valueOf(o));
    }

    return md5(sb.toString());
  }

  /**
   * digest to hex
   *
   * @param digest 消息摘要
   * @return hex
   */
  private static String digestToHex(MessageDigest digest) {
    if (digest == null) {
      return null;
    }

    byte[] digestBytes = digest.digest();
    StringBuilder sb = new StringBuilder();
    for (byte digestByte : digestBytes) {
      int byteValue = digestByte & 0xFF;

      if (Integer.toHexString(byteValue).length() == 1) {
        sb.append("0").append(Integer.toHexString(byteValue));
      } else {
        sb.append(Integer.toHexString(byteValue));
      }
    }

    return sb.toString();
  }
}
