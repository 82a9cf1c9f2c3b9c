/*
 * Decides whether one named package is installed with a signature that the platform's default
 * X.509 trust store accepts, and records a positive answer as a marker file in a public
 * external-storage directory. A lazily created singleton holds the PackageManager, and
 * setPackageManager must run first or every check reports false. checkPackageTrust parses each
 * signature as an X.509 certificate and hands it to checkCertificate, which validates it with the
 * default trust manager.
 */
package com.intel.stc.utility;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagement {
    PackageManager _packageManager;
	
	private static TrustManagement _instance = null;
	private TrustManagement(PackageManager packageManager)
    {
		_packageManager = packageManager;
    }

    public static void setPackageManager(PackageManager packageManager)
    {
        // Only the first call creates the singleton; later calls are ignored, even if they pass a
        // different PackageManager.
        if(null == _instance)
        {
        	_instance = new TrustManagement(packageManager);
        }
    }

    public static boolean isTrustedPolicyModulePresent()
    {
    	// With no singleton the answer is false and no file is touched.
    	boolean ret = null == Instance() ? false : TrustManagement.Instance().checkPackageTrust("com.intel.ccf.enterprise.policymodule");
    	if(ret)
    	{
    		// A positive result also creates the marker file; the boolean returned by
    		// setIsPolicyManagementActive is discarded, so the result stays true even if the file
    		// cannot be created.
    		TrustManagement.Instance().setIsPolicyManagementActive(true);
        }
        return ret;
    }

    private X509TrustManager getTrustmanager()
    {
        X509TrustManager trustManager = null;
        try {
            TrustManagerFactory tmFactory;
            tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // Using null here initialises the TMF with the default trust store.
            tmFactory.init((KeyStore)null);

            // Get hold of the default trust manager
            TrustManager tms[] = tmFactory.getTrustManagers();
            // The first manager the factory returns is taken as the X.509 one; if the cast or any
            // setup step throws, null is returned.
            trustManager = (X509TrustManager) tms[0];
        } catch (Exception e) {
            // Returns null on failure
        }

        return trustManager;
    }

    private boolean checkCertificate(X509Certificate x509Certificate)
    {
        boolean ret = false;
        try
        {
            X509TrustManager trustManager = getTrustmanager();
            // Validates a one-element chain with auth type RSA; a rejected certificate, or an
            // exception from a null trust manager, ends in false.
            trustManager.checkServerTrusted(new X509Certificate[]{x509Certificate}, "RSA");
            ret = true;
        }
        catch (Exception e)
        {
            ret = false;
        }
        return ret;
    }

    private boolean checkPackageTrust(String packageName)
    {
        boolean isTrusted = false;

        try
        {
            PackageInfo packageInfo = _packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (null != packageInfo)
            {
                // Signatures are tried in order until one validates, and ones that fail to parse
                // are skipped, so the result is true exactly when some signature passes.
                for (int index = 0; index < packageInfo.signatures.length; index++)
                {
                    X509Certificate certificate = null;
                    Signature signature = packageInfo.signatures[index];

                    ByteArrayInputStream bytearrayinputstream=new ByteArrayInputStream(signature.toByteArray());
                    CertificateFactory certificateFactory = null;
                    try
                    {
                        certificateFactory = CertificateFactory.getInstance("X509");
                        certificate = (X509Certificate)certificateFactory.generateCertificate(bytearrayinputstream);
                    }
                    catch (CertificateException ce)
                    {
                        certificate = null;
                    }
                    if (null != certificate)
                    {
                        isTrusted = checkCertificate(certificate);

                        if (isTrusted)
                        {
                        	break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a package that is not installed, gives false.
            isTrusted = false;
        }
        return isTrusted;
    }

    private static File intelDirectory()
    {
        return Environment.getExternalStoragePublicDirectory("Intel");
    }

    public static boolean getIsPolicyManagementActive()
    {
        boolean ret = false;
        File intel = intelDirectory();
        // If the directory exists the result is the package check alone; otherwise the directory
        // is created first and the same check runs.
        if(intel.exists())
        {
            if(isTrustedPolicyModulePresent())
            {
                ret = true;
            }
        }
        else
        {
            try
            {
                intel.mkdirs();
                ret = isTrustedPolicyModulePresent();
            }
            catch (Exception e)
            {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * Brings the marker file in line with activate. With activate true it creates the directory
     * and file as needed, and it returns true when the file was created or already existed; an
     * exception during creation leaves it false. With activate false it deletes an existing file
     * and returns the delete result, or true if there was no file.
     */
    private boolean setIsPolicyManagementActive(boolean activate)
    {
        boolean ret = false;
        File intel = intelDirectory();
        File policyFile = new File(intel,"com.intel.ccf.policy");
        if(intel.exists())
        {
            if(policyFile.exists() && !activate)
            {
                ret = policyFile.delete();
            }
            else if(activate && !policyFile.exists())
            {
                try
                {
                    policyFile.createNewFile();
                    ret = true;
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                ret = true;
            }
        }
        else if(activate)
        {
            try
            {
                intel.mkdirs();
                policyFile.createNewFile();
                ret = true;
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            ret = true;
        }
        return ret;
    }
    
    private static TrustManagement Instance()
    {
        return _instance;
    }
}
