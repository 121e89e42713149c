/*
 * Derives a device identifier and exports the system's trusted root certificates.
 * getUniqueDeviceId joins ANDROID_ID, the build serial when it can be read and a caller salt, then
 * hashes the result to hex MD5. getRootCertificatesBundle walks the default trust managers and
 * writes each accepted issuer as a PEM block.
 */
package com.dravaren.spark.kernel;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class   Security
{
    public static String  getUniqueDeviceId( Context context )
    {
        return getUniqueDeviceId( context, "" );
    }

    /**
     * The same inputs and salt always give the same id, and different salts give unrelated ids for
     * the same device. If MD5 fails, the joined string is returned unhashed.
     */
    public static String  getUniqueDeviceId( Context context, String salt )
    {
        // Get the android id
        String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

        // Create a unique id
        String concat = androidId;
        // The serial is added with a dot separator only when Build.SERIAL could be read. With salt
        // s, the input is androidId.serial followed directly by s.
        String serialCode = getSerialNumber();
        if ( serialCode != null )
        {
            concat += "." + serialCode;
        }
        concat += salt;

        // Hash it so we have fixed size and no chance to know details
        try
        {
            return md5( concat );
        }
        catch( Exception e ){;}

        return concat;
    }

    /**
     * Reflection lets a missing or unreadable SERIAL field yield null instead of throwing.
     */
    private static String getSerialNumber()
    {
        String serialCode = null;
        try
        {
            serialCode = (String)Build.class.getField( "SERIAL" ).get( null );
        }
        catch ( Exception e ){;}

        return serialCode;
    }

    /**
     * Hashes s in the platform's default byte encoding and appends each digest byte as lowercase
     * hex.
     */
    private static String md5( String s ) throws Exception
    {
        MessageDigest   digest = MessageDigest.getInstance( "MD5" );
        digest.update( s.getBytes() );
        byte[]         messageDigest = digest.digest();
        StringBuffer   hexString = new StringBuffer();

        for ( int i = 0; i < messageDigest.length; ++i )
        {
            hexString.append( Integer.toHexString( 0xff & messageDigest[i] ) );
        }
        return hexString.toString();
        }

    /**
     * Initializing with a null KeyStore loads the platform's default trust store. Certificates are
     * separated by a blank line. Any failure returns null, and an absence of X509 managers gives
     * an empty string.
     */
    public static String getRootCertificatesBundle()
    {
        try
        {
            StringBuilder   bundle = new StringBuilder();

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            trustManagerFactory.init( (KeyStore)null );

            for ( TrustManager manager : trustManagerFactory.getTrustManagers() )
            {
                if ( manager instanceof X509TrustManager )
                {
                    X509TrustManager x509TrustManager = (X509TrustManager)manager;
                    for ( X509Certificate certificate : x509TrustManager.getAcceptedIssuers() )
                    {
                        bundle.append( convertToPem( certificate ) );
                        bundle.append( "\n" );
                        bundle.append( "\n" );
                    }
                }
            }
            return bundle.toString();
        }
        catch( Exception e ){}
        return null;
    }
    private static String convertToPem(X509Certificate cert) throws CertificateEncodingException
    {
        // Base64.DEFAULT wraps lines and ends with a newline, so the END marker
        // starts on its own line.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----";
    }
}
