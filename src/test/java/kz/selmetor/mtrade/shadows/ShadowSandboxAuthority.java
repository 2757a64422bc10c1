package kz.selmetor.mtrade.shadows;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** SDK 35 asks the package manager for the SDK sandbox package, which Robolectric lacks: no intent is a sandbox one. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
public class ShadowSandboxAuthority {
    /**
     * Applies only from SDK 34, through the minSdk above. Earlier SDKs keep the real method.
     */
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Both arguments are ignored.
        return false;
    }
}
