// Stand-in for the uni-app SDK (not served): the base of a native module. The host creates the
// module, hands it its instance (whose context is the page's activity) and forwards activity results.
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.content.Intent;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The page instance the host hands to each module. */
    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
