/*
 * Applies the carrier-config override that makes the phone bind this package as its MmTel IMS
 * service with VoLTE on, and starts VolteBootstrapService, on boot and on carrier-config and SIM
 * changes. The override holds three keys:
 *   config_ims_mmtel_package_override_string = this package, so the framework binds
 *       PassportVolteImsService for MmTel;
 *   carrier_volte_available_bool = true, so the framework offers VoLTE at all;
 *   enhanced_4g_lte_on_by_default_bool = true, so the VoLTE setting is on and the framework
 *       enables the voice capability on the feature.
 * A disabled flag, kept in shared preferences across reboots, stops every apply until an admin
 * apply clears it. The last summary and whether the last apply was complete are kept for dump and
 * for VolteBootstrapService.
 */
package org.brirotix.volteims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CarrierConfigBootstrapReceiver extends BroadcastReceiver {
    private static final String TAG = "PassportVolteBoot";
    private static final String PREFS = "volte_bootstrap";
    private static final String KEY_DISABLED = "bootstrap_disabled";

    private static volatile boolean lastApplyComplete;
    private static volatile String lastBootstrapSummary = "none";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : "null";
        if (!isBootstrapDisabled(context)) {
            applyOverrideIfNeeded(context, "rx:" + action, false);
        }
        // The service stops at once by itself while bootstrap is disabled.
        context.startService(new Intent(context, VolteBootstrapService.class));
    }

    static boolean isBootstrapDisabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DISABLED, false);
    }

    private static void setBootstrapDisabled(Context context, boolean disabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DISABLED, disabled).commit();
    }

    static boolean isLastApplyComplete() {
        return lastApplyComplete;
    }

    static String getLastBootstrapSummary() {
        return lastBootstrapSummary;
    }

    private static PersistableBundle buildOverride(Context context) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(CarrierConfigManager.KEY_CONFIG_IMS_MMTEL_PACKAGE_OVERRIDE_STRING, context.getPackageName());
        bundle.putBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL, true);
        bundle.putBoolean(CarrierConfigManager.KEY_ENHANCED_4G_LTE_ON_BY_DEFAULT_BOOL, true);
        return bundle;
    }

    private static List<Integer> activeSubscriptionIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        List<SubscriptionInfo> infos = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                ids.add(info.getSubscriptionId());
            }
        }
        return ids;
    }

    @SuppressWarnings("deprecation")
    private static boolean carriesOverride(CarrierConfigManager manager, int subId, PersistableBundle override) {
        PersistableBundle config = manager.getConfigForSubId(subId);
        if (config == null) {
            return false;
        }
        for (String key : override.keySet()) {
            if (!Objects.equals(config.get(key), override.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the override to each active subscription whose config does not carry it yet, or to
     * every one when forced; the apply is complete when every active subscription carries it.
     */
    static synchronized String applyOverrideIfNeeded(Context context, String reason, boolean force) {
        CarrierConfigManager manager = context.getSystemService(CarrierConfigManager.class);
        PersistableBundle override = buildOverride(context);
        List<Integer> subIds = activeSubscriptionIds(context);
        List<Integer> applied = new ArrayList<>();
        boolean complete = !subIds.isEmpty();
        for (int subId : subIds) {
            try {
                boolean carried = carriesOverride(manager, subId, override);
                if (force || !carried) {
                    manager.overrideConfig(subId, override);
                    applied.add(subId);
                    carried = carriesOverride(manager, subId, override);
                }
                complete &= carried;
            } catch (RuntimeException e) {
                Log.w(TAG, "override sub=" + subId + " err=" + e.getClass().getSimpleName());
                complete = false;
            }
        }
        lastApplyComplete = complete;
        lastBootstrapSummary = "reason=" + reason + " subs=" + (subIds.isEmpty() ? "no_active_subscription" : subIds)
                + " applied=" + applied + " complete=" + complete;
        Log.i(TAG, lastBootstrapSummary);
        return lastBootstrapSummary;
    }

    static String adminEnableAndApply(Context context) {
        setBootstrapDisabled(context, false);
        return applyOverrideIfNeeded(context, "admin_apply", true);
    }

    static synchronized String clearOverrideAll(Context context, String reason) {
        setBootstrapDisabled(context, true);
        CarrierConfigManager manager = context.getSystemService(CarrierConfigManager.class);
        List<Integer> cleared = new ArrayList<>();
        for (int subId : activeSubscriptionIds(context)) {
            try {
                manager.overrideConfig(subId, null);
                cleared.add(subId);
            } catch (RuntimeException e) {
                Log.w(TAG, "clear sub=" + subId + " err=" + e.getClass().getSimpleName());
            }
        }
        lastApplyComplete = false;
        lastBootstrapSummary = "reason=" + reason + " cleared=" + cleared + " bootstrap_disabled=true";
        Log.i(TAG, lastBootstrapSummary);
        return lastBootstrapSummary;
    }
}
