/*
 * Static helpers that turn an X509Certificate into display text: a SHA-1 thumbprint and a serial
 * number, both as upper-case hex pairs joined by colons through formattedColonString. They also
 * give the subject common name and a date string in the device's date order. The hex digest comes
 * from DataHelper.convertedToHex and the date pattern from
 * DateFormatter.getDateandTimeFormatOrder.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import android.content.Context;

import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CertificateHelper {

    public static String getSHA1ThumbPrint(X509Certificate x509Certificate){
        // Digests the DER encoding, so the 20 digest bytes give 40 hex digits and 59 characters
        // once colons are added; on either caught exception the error is logged and null is
        // returned.
        String thumbPrint = null;
        try {
            MessageDigest md =  MessageDigest.getInstance("SHA-1");
            byte[] der = x509Certificate.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            thumbPrint = formattedColonString(DataHelper.convertedToHex(digest));
        } catch (NoSuchAlgorithmException e) {
            AppLog.e("NoSuchAlgorithmException while getting thumbprint", e);
        } catch (CertificateEncodingException e) {
            AppLog.e("CertificateEncodingException while getting thumbprint", e);
        }
        return thumbPrint;
    }

    public static String getSerialNumber(X509Certificate x509Certificate){
        // BigInteger.toString(16) drops leading zeros, so the digit count can be odd: serial 0xABC
        // gives "abc" and then "AB:C". A null serial leaves the empty string.
        String serialNumberString = "";
        BigInteger serialNumber = x509Certificate.getSerialNumber();
        if(serialNumber != null){
            serialNumberString = formattedColonString(serialNumber.toString(16));
        }
        return serialNumberString;
    }

    private static String formattedColonString(String value){
        String modifiedValue = value.toUpperCase(Locale.getDefault());
        int length = modifiedValue.length();
        StringBuilder builder = new StringBuilder(modifiedValue);
        int colonPosition = 2;
        // Colons go at positions 2, 5, 8 and so on. Each insert grows the builder, so length is
        // bumped to match, and the next slot skips two digits plus the colon. For example,
        // "ABCDEF" becomes "AB:CD:EF".
        for (int i = colonPosition; i < length;) {
            builder.insert(i, ':');
            length++;
            colonPosition = colonPosition + 2 + 1;
            i = colonPosition;
        }
        modifiedValue = builder.toString();
        return modifiedValue;
    }

    public static String getSubjectCommonName(X509Certificate x509Certificate){
        CertificateX500PrincipalHelper objPrincipalHelper = new CertificateX500PrincipalHelper(
                x509Certificate.getSubjectX500Principal());
        return objPrincipalHelper.getCN();
    }

    public static String formattedDate(Date date, Context context) {
        String formattedDate;
        // A null date gives an empty string instead of reaching SimpleDateFormat.
        if (date == null) {
            formattedDate = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(DateFormatter.getDateandTimeFormatOrder(context), Locale.getDefault());
            formattedDate = sdf.format(date);
        }

        return formattedDate;
    }
}
