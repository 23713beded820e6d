/*
 * Drives boot, carrier-config-changed and admin broadcasts through the host and checks, by printed
 * lines that must appear in order, whether subscription 1's carrier config gets this package as
 * its MmTel override with VoLTE available, and when VolteBootstrapService starts and stops itself.
 * Some checks call CarrierConfigBootstrapReceiver's static apply directly and read its record of
 * the last apply. The disable left by clear_override lasts across broadcasts and receiver
 * instances until an admin apply lifts it.
 */
package org.brirotix.volteims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.CarrierConfigManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The carrier-config bootstrap through the manifest's receivers and VolteBootstrapService. */
public class BootstrapTest extends HostTest {
    private static final String OVERRIDE_ON = "override: sub=1 mmtel_package=org.brirotix.volteims volte_available=true";
    private static final String OVERRIDE_OFF = "override: sub=1 mmtel_package=null volte_available=false";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * True only when sub 1's override string equals this app's package name; calling equals on the
     * package name keeps a missing (null) override false instead of throwing.
     */
    private boolean carried() {
        return context.getPackageName().equals(context.getSystemService(CarrierConfigManager.class)
                .getConfigForSubId(1).getString(CarrierConfigManager.KEY_CONFIG_IMS_MMTEL_PACKAGE_OVERRIDE_STRING));
    }

    @Test
    public void bootAppliesTheOverrideAndTheWatcherRunsItsTable() {
        run("boot", "override");
        expect("bootstrap: service started");
        expect(OVERRIDE_ON);
        // Fifty seconds on the main looper's clock plus one host pass must leave the service
        // running. runFor(0) still makes one pass because its loop tests the time only at the end,
        // and that pass is where a stopSelf is noticed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        host.runFor(0);
        assertFalse(host.waitFor("bootstrap: service stopped", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.runFor(0);
        // Ten more seconds end the watcher; its last apply, timer_7, finds the override already
        // set at boot and applies nothing.
        expect("bootstrap: service stopped; last apply: reason=timer_7 subs=[1] applied=[] complete=true");
    }

    @Test
    public void watcherStopsOnceTheFeatureIsBoundAndTheApplyComplete() {
        // Binding first applies the override, so the boot watcher's first apply is already
        // complete and it stops at timer_0.
        run("bind", "boot");
        expect("bootstrap: service started");
        expect("bootstrap: service stopped; last apply: reason=timer_0");
    }

    @Test
    public void clearOverrideDisablesBootstrapUntilApplyOverride() {
        // clear_override removes the override from sub 1 and disables the bootstrap, so the
        // service that the boot broadcast starts stops without putting the override back.
        run("boot", "admin clear_override", "override");
        expect("admin: result code=0 data=reason=admin_clear cleared=[1] bootstrap_disabled=true");
        expect(OVERRIDE_OFF);
        expect("bootstrap: service stopped");
        run("boot", "carrierconfig", "override");
        expect("bootstrap: service stopped");
        expect(OVERRIDE_OFF);
        // The flag is kept, not held by a receiver instance.
        new CarrierConfigBootstrapReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(carried());
        run("admin apply_override", "override");
        expect("admin: result code=0 data=reason=admin_apply subs=[1] applied=[1] complete=true");
        expect(OVERRIDE_ON);
        // An unknown op, and a broadcast with no op, each answer with the same apply result as
        // apply_override, undoing the clear_override sent just before.
        run("admin clear_override", "admin bogus");
        expect("data=reason=admin_apply subs=[1] applied=[1] complete=true");
        run("admin clear_override", "admin");
        expect("data=reason=admin_apply subs=[1] applied=[1] complete=true");
    }

    @Test
    public void applyOnlyWhereMissingUnlessForcedAndNeverCompleteWithoutASubscription() {
        // Without force, the first call applies to sub 1 and the second finds the override present
        // and applies nothing; forcing applies again.
        assertEquals("reason=a subs=[1] applied=[1] complete=true",
                CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(context, "a", false));
        assertEquals("reason=b subs=[1] applied=[] complete=true",
                CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(context, "b", false));
        assertEquals("reason=c subs=[1] applied=[1] complete=true",
                CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(context, "c", true));
        // With no active SIM, even a forced apply reports no_active_subscription and
        // complete=false, and the static last-apply flag follows it.
        run("sim off");
        assertEquals("reason=d subs=no_active_subscription applied=[] complete=false",
                CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(context, "d", true));
        assertFalse(CarrierConfigBootstrapReceiver.isLastApplyComplete());
    }

    @Test
    public void bindingAppliesAndACarrierConfigChangeReappliesWhileBound() {
        run("bind", "dump");
        expect("dump: bootstrap=reason=ims_service_bound subs=[1] applied=[1] complete=true");
        // Passing null drops sub 1's test override, so the package is missing until the bound
        // service answers the next CARRIER_CONFIG_CHANGED by applying again.
        context.getSystemService(CarrierConfigManager.class).overrideConfig(1, null);
        assertFalse(carried());
        run("carrierconfig");
        assertTrue(carried());
    }
}
