/*
 * Handles an admin broadcast by choosing an operation from the "op" extra and running the matching
 * override or refresh routine; the text it returns becomes the broadcast result data.
 */
package org.brirotix.volteims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Admin broadcast entrypoint for override switching and recovery.
 *
 * Usage examples:
 * 1) Apply override:
 *    adb shell am broadcast -a org.brirotix.volteims.ACTION_ADMIN --es op apply_override
 * 2) Clear override state:
 *    adb shell am broadcast -a org.brirotix.volteims.ACTION_ADMIN --es op clear_override
 * 3) Refresh the backend immediately:
 *    adb shell am broadcast -a org.brirotix.volteims.ACTION_ADMIN --es op refresh_backend
 */
public final class VolteAdminReceiver extends BroadcastReceiver {
    public static final String ACTION_ADMIN = "org.brirotix.volteims.ACTION_ADMIN";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String op = intent.getStringExtra("op");
        // A missing op, like any unknown one, falls through to apply_override.
        if (op == null) {
            op = "apply_override";
        }
        String summary;
        switch (op) {
            case "clear_override":
                summary = CarrierConfigBootstrapReceiver.clearOverrideAll(context, "admin_clear");
                break;
            case "refresh_backend":
                summary = PassportVolteImsService.triggerActiveInstanceRefresh();
                break;
            case "apply_override":
            default:
                summary = CarrierConfigBootstrapReceiver.adminEnableAndApply(context);
                break;
        }
        // Result code 0 is set for every op; the outcome is reported only through the summary
        // text.
        setResultCode(0);
        setResultData(summary);
    }
}
