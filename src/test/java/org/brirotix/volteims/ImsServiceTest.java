/*
 * Checks the ImsService side against the modem process. Registration and capability callbacks
 * follow the modem's registration state. The socket connection recovers after the modem restarts
 * and refuses a peer running as uid 0. refresh_backend, provisioning config and dump each answer
 * with live state.
 */
package org.brirotix.volteims;

import org.junit.Test;

/** Binding, registration, config, refresh and dump, against the rild_ims0 stand-in. */
public class ImsServiceTest extends HostTest {
    @Test
    public void publishesTheModemsRegistrationWhileEnabled() {
        run("modem start", "bind", "enable");
        expect("registration: onRegistered tech=LTE");
        expect("capabilities: voice");
        // modem reg 3, 2 and 1 give registering, deregistered and registered; voice capability
        // drops to none while registering and comes back on registration.
        run("modem reg 3");
        expect("registration: onRegistering tech=LTE");
        expect("capabilities: none");
        run("modem reg 2");
        expect("registration: onDeregistered");
        run("modem reg 1");
        expect("registration: onRegistered");
        expect("capabilities: voice");
        run("modem radio off");
        expect("registration: onDeregistered");
        run("modem radio on");
        expect("registration: onRegistered");
        // disable deregisters only toward the framework; the dump still shows the modem registered
        // with voice on LTE.
        run("disable");
        expect("registration: onDeregistered");
        run("dump");
        expect("modemRegState=1 modemVoiceLte=true");
    }

    @Test
    public void reconnectsAfterTheModemRestartsAndRefusesAPeerThatIsNotRadio() {
        // root skips setpriv, so the modem runs as uid 0 and the client refuses it. Once restarted
        // as uid 1001 it registers, and again after a later stop and start.
        run("modem start root", "bind", "enable", "wait 1500", "dump");
        expect("event=conn_loop_err=IOException:Unexpected rild_ims0 peer uid=0");
        run("modem stop", "modem start");
        expect("registration: onRegistered tech=LTE");
        run("modem stop");
        expect("registration: onDeregistered");
        run("modem start");
        expect("registration: onRegistered tech=LTE");
    }

    @Test
    public void refreshBackendAnswersOnlyOnceTheServiceRuns() {
        // With no service created, the admin op still answers with code 0 and reports
        // no_active_service.
        run("admin refresh_backend");
        expect("admin: result code=0 data=no_active_service");
        run("modem start", "bind", "enable", "wait 1000", "admin refresh_backend");
        expect("data=refresh_requested:connected=true,reg=1,voiceLte=true");
    }

    @Test
    public void provisioningConfigKeepsSeededAndSetValues() {
        // Keys 10 and 28 come seeded, a set value reads back, and an unknown key gives -1.
        run("getconfig 10", "getconfig 28", "setconfig 10 0", "getconfig 99");
        expect("config: 10=1");
        expect("config: 28=0");
        expect("config: 10=0");
        expect("config: 99=-1");
    }

    @Test
    public void dumpShowsLiveStateAndRunsTheProbe() {
        // --qmi-probe adds a qmi_probe line; the connection event reports the peer's uid as 1001.
        run("modem start", "bind", "enable", "wait 1000", "dump --qmi-probe");
        expect("dump: PASSPORT_VOLTE_IMS_V1");
        expect("dump: backendStarted=true");
        expect("dump: rilConnected=true");
        expect("dump: engine frameworkEnabled=true voiceCapConfigured=true voiceImsReady=true activeSessions=0 publishedFrameworkReg=1");
        expect("dump: mmTelFeatureCreated=true featureReadyCalled=true");
        expect("dump: qmi_probe=probe args=--probe-all");
        expect("dump: event=connected_rild_ims0 uid=1001");
    }
}
