/*
 * The MmTel feature that the framework gets from PassportVolteImsService. It publishes the voice
 * capability while CallStateEngine says voice over IMS is ready, keeps the framework's voice-over-
 * LTE capability configuration (and republishes through the service's sync when it changes),
 * makes call profiles and outgoing sessions, and rings the framework for incoming calls.
 */
package org.brirotix.volteims;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.ims.ImsCallProfile;
import android.telephony.ims.ImsReasonInfo;
import android.telephony.ims.feature.CapabilityChangeRequest;
import android.telephony.ims.feature.MmTelFeature;
import android.telephony.ims.stub.ImsCallSessionImplBase;
import android.telephony.ims.stub.ImsRegistrationImplBase;

/**
 * Connects the framework's MmTel requests to CallStateEngine: capability queries and changes read
 * and write the engine's voice configuration flag, new outgoing sessions come from the engine, and
 * incoming sessions the engine creates reach the framework through dispatchIncomingCall.
 * Capability status is recomputed only when publishCurrentCapabilities is called.
 */
final class PassportMmTelFeature extends MmTelFeature {
    private final CallStateEngine engine;
    private final Handler mainHandler;
    private final Runnable syncRunnable;
    private volatile boolean featureReadyCalled;

    PassportMmTelFeature(Context service, CallStateEngine engine, Handler mainHandler, Runnable syncRunnable) {
        this.engine = engine;
        this.mainHandler = mainHandler;
        this.syncRunnable = syncRunnable;
    }

    /**
     * Moves the feature to STATE_READY first and only then records it for isFeatureReadyCalled.
     */
    void markReadyPostSetup() {
        setFeatureState(STATE_READY);
        featureReadyCalled = true;
    }

    boolean isFeatureReadyCalled() {
        return featureReadyCalled;
    }

    void publishCurrentCapabilities() {
        // When voice over IMS is not ready the empty set is sent, which reports voice as
        // unavailable.
        MmTelCapabilities capabilities = new MmTelCapabilities();
        if (engine.isVoiceImsReady()) {
            capabilities.addCapabilities(MmTelCapabilities.CAPABILITY_TYPE_VOICE);
        }
        notifyCapabilitiesStatusChanged(capabilities);
    }

    @Override
    public boolean queryCapabilityConfiguration(int capability, int radioTech) {
        // Only voice over LTE can be configured; any other capability or radio tech reports false.
        return capability == MmTelCapabilities.CAPABILITY_TYPE_VOICE
                && radioTech == ImsRegistrationImplBase.REGISTRATION_TECH_LTE
                && engine.isVoiceCapabilityConfigured();
    }

    @Override
    public void changeEnabledCapabilities(CapabilityChangeRequest request, CapabilityCallbackProxy callback) {
        for (CapabilityChangeRequest.CapabilityPair pair : request.getCapabilitiesToEnable()) {
            if (isVoiceOverLte(pair)) {
                engine.setVoiceCapabilityConfigured(true);
            }
        }
        // Disables are applied after enables, so a request holding both leaves voice over LTE off.
        for (CapabilityChangeRequest.CapabilityPair pair : request.getCapabilitiesToDisable()) {
            if (isVoiceOverLte(pair)) {
                engine.setVoiceCapabilityConfigured(false);
            }
        }
        // Posted for every request, even one with no voice-over-LTE pair.
        mainHandler.post(syncRunnable);
    }

    private static boolean isVoiceOverLte(CapabilityChangeRequest.CapabilityPair pair) {
        return pair.getCapability() == MmTelCapabilities.CAPABILITY_TYPE_VOICE
                && pair.getRadioTech() == ImsRegistrationImplBase.REGISTRATION_TECH_LTE;
    }

    @Override
    public ImsCallProfile createCallProfile(int serviceType, int callType) {
        return new ImsCallProfile(serviceType, callType);
    }

    @Override
    public ImsCallSessionImplBase createCallSession(ImsCallProfile profile) {
        return engine.createOutgoingSession(profile);
    }

    /** Rings the framework; with no framework listener set yet, the call is rejected. */
    void dispatchIncomingCall(PassportCallSession session, boolean isVideoCall) {
        try {
            notifyIncomingCall(session, new Bundle());
        } catch (IllegalStateException noListener) {
            // The rejection goes out as a hangup of the call's index; the session stays in the
            // engine's list until a full call list no longer shows the call.
            session.rejectIncoming(ImsReasonInfo.CODE_LOCAL_IMS_SERVICE_DOWN);
        }
    }
}
