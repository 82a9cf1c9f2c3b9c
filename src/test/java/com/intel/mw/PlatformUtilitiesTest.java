/*
 * Robolectric test that checks three utilities in one run: the proxy host and port that the cloud
 * helper reads from the https proxy system properties, the trust check on a policy module and its
 * marker file, and reads and writes through the system properties proxy.
 */
package com.intel.mw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.intel.mw.cloud.CloudPlatformHelper;
import com.intel.stc.utility.SystemPropertiesProxy;
import com.intel.stc.utility.TrustManagement;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilitiesTest {
    private static final String POLICY_MODULE = "com.intel.ccf.enterprise.policymodule";

    @Test
    public void proxyTrustAndSystemProperties() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no https proxy properties set, the address is empty and the port is 0.
        assertEquals("", CloudPlatformHelper.getProxyAddress());
        assertEquals(0, CloudPlatformHelper.getProxyPort());
        System.setProperty("https.proxyHost", "proxy.invalid");
        System.setProperty("https.proxyPort", "3128");
        try {
            assertEquals("proxy.invalid", CloudPlatformHelper.getProxyAddress());
            assertEquals(3128, CloudPlatformHelper.getProxyPort());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }

        // no policy module, then one signed by a certificate no trust store holds
        TrustManagement.setPackageManager(app.getPackageManager());
        assertFalse(TrustManagement.isTrustedPolicyModulePresent());
        PackageInfo module = new PackageInfo();
        module.packageName = POLICY_MODULE;
        module.signatures = new Signature[] {new Signature(untrustedCertificate())};
        shadowOf(app.getPackageManager()).installPackage(module);
        // A module installed under the policy module's package name still fails the check when its
        // signer is the untrusted certificate.
        assertFalse(TrustManagement.isTrustedPolicyModulePresent());
        assertFalse(TrustManagement.getIsPolicyManagementActive());
        // a policy marker in shared storage that no trusted module made
        File intel = Environment.getExternalStoragePublicDirectory("Intel");
        intel.mkdirs();
        assertTrue(new File(intel, "com.intel.ccf.policy").createNewFile());
        // The marker file alone does not turn policy management on while no trusted module is
        // present.
        assertFalse(TrustManagement.getIsPolicyManagementActive());

        // The build SDK property reads back both as text and as an Integer, and the test expects
        // 35 from the runtime.
        assertEquals("35", SystemPropertiesProxy.get(app, "ro.build.version.sdk"));
        assertEquals(Integer.valueOf(35), SystemPropertiesProxy.getInt(app, "ro.build.version.sdk", 0));
        // A key that does not exist yields the given default.
        assertEquals("none", SystemPropertiesProxy.get(app, "stc.no.such.key", "none"));
        SystemPropertiesProxy.set(app, "stc.example.key", "set");
        assertEquals("set", SystemPropertiesProxy.get(app, "stc.example.key"));
    }

    /**
     * Reads the DER certificate resource into an array sized by available(), using a single read
     * call.
     */
    static byte[] untrustedCertificate() throws Exception {
        InputStream in = PlatformUtilitiesTest.class.getResourceAsStream("/untrusted-signer.der");
        byte[] der = new byte[in.available()];
        in.read(der);
        in.close();
        return der;
    }
}
