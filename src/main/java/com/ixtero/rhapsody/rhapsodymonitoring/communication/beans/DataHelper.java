/*
 * Text and hashing utilities: reading a whole stream into a String, an MD5 hex digest of a string,
 * and a byte-to-hex converter used by both the digest method and CertificateHelper.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

public class DataHelper {

    public static String getTextFromInputStream(InputStream inputStream){

        StringBuffer stringBuf = new StringBuffer();
        // The \Z delimiter matches only at the end of input, so the text normally comes back as
        // one token; an empty stream has no token and yields an empty string.
        Scanner textScanner = new Scanner(inputStream).useDelimiter("\\Z");

        while (textScanner.hasNext()) {
            stringBuf.append(textScanner.next());
        }

        return stringBuf.toString();
    }

    public static String getHashCodeForString(String inputString) {

        // Returns null when either checked exception is caught and logged. Otherwise the 16-byte
        // MD5 digest becomes 32 lowercase hex characters, with the number of UTF-8 bytes fed in
        // set by the string's char length.
        String returnHashString = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(inputString.getBytes("UTF-8"), 0, inputString.length());
            byte[] messageDigestHashCode = messageDigest.digest();
            returnHashString = convertedToHex(messageDigestHashCode);
        }
        catch (UnsupportedEncodingException encodingException) {
            AppLog.e("Unsupported encoding exception, while getting hashcode for given string", encodingException);
        }
        catch (NoSuchAlgorithmException algorithmException) {
            AppLog.e("No such algorithm exception, while getting hashcode for given string", algorithmException);
        }
        return returnHashString;
    }

    public static String convertedToHex(byte[] data) {

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // high nibble first, then low nibble
            int halfOfByte = (data[i] >>> 4) & 0x0F;
            // The counter makes the do-while run exactly twice per byte. The & 0x0F mask strips
            // sign extension, so byte -81 (0xAF) gives 10 and then 15, written as "af".
            int twoHalfBytes = 0;
            do {
                if (0 <= halfOfByte && halfOfByte <= 9) {
                    buf.append((char) ('0' + halfOfByte));
                } else {
                    buf.append((char) ('a' + (halfOfByte - 10)));
                }
                halfOfByte = data[i] & 0x0F;
            } while (twoHalfBytes++ < 1);
        }
        return buf.toString();
    }

}
