package com.sylatix.mpsdksample.androidcryptoengine;

import android.content.Context;
import android.os.Build;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The Factory class for the MDES SDK CryptoEngine
 * <p>
 * The MDES SDK CryptoEngine will be a different type depending on the Android version it is run on
 */
public class McbpCryptoEngineFactory {
    // Constructs an appropriate MDES SDK CryptoEngine for the given Android version
    public McbpCryptoServices getCryptoEngine(Context context) {
        // When construction throws GeneralSecurityException or IOException, the error is logged
        // and null is returned; callers must check for null. Runtime exceptions propagate.
        LogUtils logUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + McbpCryptoEngineFactory.class.getName());
        logUtils.beginLog("getCryptoEngine");

        try {
            // Devices with API < 23 use asymmetric cryptography
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                logUtils.debugLog("returning AsymmetricCryptoEngine");
                // Below API 23 (M) the asymmetric engine is used, because the keystore symmetric
                // key specs used by SymmetricCryptoEngine need API 23.
                return new AsymmetricCryptoEngine(context);
            }

            logUtils.debugLog("returning SymmetricCryptoEngine");
            // Return a CryptoEngine that uses symmetric cryptography
            return new SymmetricCryptoEngine(context);

        } catch (GeneralSecurityException | IOException e) {
            logUtils.errorLog(e, "Unable to create CryptoEngine");
        } finally {
            logUtils.endLog("getCryptoEngine");
        }

        return null;
    }

    // Constructs an appropriate MDES SDK CryptoEngine for the given Android version
    public McbpCryptoServices getCryptoEngine(Context context, SecurityIncidentService securityIncidentService) {
        // Same selection and null-on-failure rule as above, with the incident service passed on to
        // the engine.
        LogUtils logUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + McbpCryptoEngineFactory.class.getName());
        logUtils.beginLog("getCryptoEngine");

        try {
            // Devices with API < 23 use asymmetric cryptography
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                logUtils.debugLog("returning AsymmetricCryptoEngine");
                return new AsymmetricCryptoEngine(context, securityIncidentService);
            }

            logUtils.debugLog("returning SymmetricCryptoEngine");
            // Return a CryptoEngine that uses symmetric cryptography
            return new SymmetricCryptoEngine(context, securityIncidentService);

        } catch (GeneralSecurityException | IOException e) {
            logUtils.errorLog(e, "Unable to create CryptoEngine");
        } finally {
            logUtils.endLog("getCryptoEngine");
        }

        return null;
    }
}
