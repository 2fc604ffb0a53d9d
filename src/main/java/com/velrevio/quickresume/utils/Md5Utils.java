/*
 * Hashes a string with MD5 and returns its 16-byte digest as 32 lowercase hex characters, or an
 * empty string when no MD5 provider exists. The string's bytes come from the platform default
 * charset.
 */
package com.velrevio.quickresume.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils
{
    public static String md5(String string) {
        //生成一个MD5加密计算摘要
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("md5");
            //计算md5函数
            md.update(string.getBytes());
            //一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方）
            byte b[] = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed, so adding 256 maps -1 to 255; values below 16 get a
                // leading zero, so each byte gives two digits.
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            //32位的加密
            return buf.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }
}
