package com.zalronix.consent;

import com.zalronix.instance.InstanceProfile;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.audio.LanguagePreferences;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

/**
 * Consent gate for legal texts.
 *
 * <ul>
 *   <li>The server is asked whether the current version was already
 *       accepted; if not, the current text is shown in a dialog.</li>
 *   <li>Every answer, accept or decline, is recorded asynchronously.</li>
 *   <li>Fail-open - when the server has no active version or the text
 *       cannot be fetched, the gate opens with a log line.</li>
 * </ul>
 *
 * Language follows the app's current language, falling back to the OS locale.
 */
public class ConsentManager {

    public static final String RISK = "RISK";
    public static final String BSL_EDITOR = "BSL_EDITOR";
    public static final String CONVERSION = "CONVERSION";
    public static final String AI_GEN = "AI_GEN";

    private static final ConsentManager INSTANCE = new ConsentManager();

    public static ConsentManager getInstance() {
        return INSTANCE;
    }

    private final ConsentApiClient api = new ConsentApiClient();

    private ConsentManager() {}

    /**
     * Gate risk configuration. Shows the RISK dialog only when no acceptance
     * is recorded for the account.
     *
     * @param accountNumber entered by the user
     * @return true if the user may proceed (already accepted, fail-open, or just accepted)
     */
    public boolean requireRisk(String accountNumber) {
        // RISK is keyed by account number with no installation id; the other types use the
        // instance id and no account.
        return gate(RISK, null, accountNumber, false);
    }

    /** Gate the BSL editor - shown when the instance has no recorded acceptance. */
    public boolean requireBslEditor() {
        return gate(BSL_EDITOR, InstanceProfile.getInstanceId(), null, false);
    }

    /** Gate BSL to Java conversion - shown when the instance has no recorded acceptance. */
    public boolean requireConversion() {
        // Conversion and AI generation are the only types that pass true, so only they show the
        // "don't show again" checkbox.
        return gate(CONVERSION, InstanceProfile.getInstanceId(), null, true);
    }

    /** Gate AI strategy generation - shown when the instance has no recorded acceptance. */
    public boolean requireAiGeneration() {
        return gate(AI_GEN, InstanceProfile.getInstanceId(), null, true);
    }

    // ---- core ----

    private boolean gate(String consentType, String installationId, String accountNumber,
            boolean fingerprintAllowed) {
        String lang = currentLanguage();

        // Stage 1: has this context already accepted the CURRENT version?
        ConsentApiClient.ConsentStatusResult status =
                api.fetchStatus(consentType, installationId, accountNumber, lang);
        // A null status (status fetch failed) does not open the gate. The flow goes on to fetch
        // the text, and only a null text then fails open.
        if (status != null && status.alreadyAccepted) {
            return true;
        }

        // Only a non-null status can report a missing version; a null status never takes this
        // path.
        if (status != null && status.currentVersion == null) {
            // Backend is up but the type has no active version published -
            // there's nothing to show the user, allow execution.
            System.err.println("[Consent] " + consentType
                    + ": no active version on the server - gate opened without a dialog");
            return true;
        }

        // Stage 2: fetch the current text and show it.
        ConsentApiClient.ConsentTextResult text = api.fetchText(consentType, lang);
        if (text == null) {
            System.err.println("[Consent] " + consentType
                    + ": text could not be fetched (lang=" + lang + ") - gate opened without a dialog");
            return true;
        }

        ConsentDialog.Result r = showOnFxThread(consentType, text, lang, fingerprintAllowed);

        // One click = one record, for accept and decline alike.
        recordAsync(consentType,
                status != null && status.currentVersion != null
                        ? status.currentVersion : text.version,
                lang, installationId, accountNumber,
                r.accepted,
                fingerprintAllowed && r.suppressFuture);

        return r.accepted;
    }

    private ConsentDialog.Result showOnFxThread(String consentType,
            ConsentApiClient.ConsentTextResult text, String lang, boolean fingerprintAllowed) {
        boolean ar = "ar".equalsIgnoreCase(lang);
        // RISK gets its own accept label in each language; every other type shares the shorter
        // one.
        String acceptLabel = ar
                ? (RISK.equals(consentType) ? "\u0641\u0647\u0645\u062a \u0648\u0623\u0648\u0627\u0641\u0642" : "\u0641\u0647\u0645\u062a")
                : (RISK.equals(consentType) ? "I Understand and Accept" : "I Understand");
        String declineLabel = ar ? "\u0625\u0644\u063a\u0627\u0621" : "Cancel";
        String suppressLabel = ar
                ? "\u0644\u0627 \u062a\u064f\u0638\u0647\u0631 \u0647\u0630\u0627 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649"
                : "Don't show this again";

        // Showing directly on the FX thread is required. Posting with runLater and then waiting on
        // the latch from this thread would block the very thread that must run the dialog, so it
        // would never appear.
        if (Platform.isFxApplicationThread()) {
            return ConsentDialog.show(text.title, text.bodyHtml, lang,
                    acceptLabel, declineLabel, fingerprintAllowed, suppressLabel);
        }

        // Off the FX thread - show the dialog there and wait for the answer.
        AtomicReference<ConsentDialog.Result> ref =
                new AtomicReference<>(new ConsentDialog.Result(false, false));
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                ref.set(ConsentDialog.show(text.title, text.bodyHtml, lang,
                        acceptLabel, declineLabel, fingerprintAllowed, suppressLabel));
            } finally {
                // Released in finally so the waiting caller never hangs if show throws; ref then
                // keeps its default decline.
                latch.countDown();
            }
        });
        try {
            // An interrupted wait returns whatever ref holds at that moment, which is the initial
            // decline unless the dialog has already answered. The interrupt flag is restored for
            // the caller.
            latch.await();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return ref.get();
    }

    /** Fire-and-forget record - never blocks the caller; a failure is only logged. */
    private void recordAsync(String consentType, int version, String lang,
            String installationId, String accountNumber, boolean accepted, boolean suppress) {
        JsonObject body = new JsonObject();
        body.addProperty("consentType", consentType);
        body.addProperty("consentVersion", version);
        body.addProperty("language", lang);
        if (installationId != null) body.addProperty("installationId", installationId);
        if (accountNumber != null) body.addProperty("accountNumber", accountNumber);
        // All fields, including broker, app version and OS, are gathered on the caller's thread
        // before the worker starts.
        Long brokerId = safeBrokerId();
        if (brokerId != null) body.addProperty("brokerId", brokerId);
        body.addProperty("accepted", accepted);
        body.addProperty("suppressFuture", suppress);
        body.addProperty("appVersion", appVersion());
        body.addProperty("osInfo", osInfo());

        Thread t = new Thread(() -> {
            boolean ok = api.record(body);
            if (!ok) {
                System.err.println("[Consent] record not confirmed for " + consentType
                        + " (will retry next time)");
            }
        }, "consent-record");
        // Daemon, so a pending record never keeps the JVM alive at exit; a record still in flight
        // then is lost.
        t.setDaemon(true);
        t.start();
    }

    private Long safeBrokerId() {
        try {
            long b = ServerConfig.getInstance().getBrokerId();
            // Zero or negative broker ids are left out of the body.
            return b > 0 ? b : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private String appVersion() {
        try {
            String v = System.getProperty("bstrader.version");
            return v != null ? v : "unknown";
        } catch (Throwable t) {
            return "unknown";
        }
    }

    private String osInfo() {
        try {
            return System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Active language - used both for choosing the text version and for
     * rendering the dialog.
     */
    private String currentLanguage() {
        try {
            String tag = LanguagePreferences.getInstance().getCurrentLanguage();
            if (tag != null) {
                // Any tag starting with "ar" (e.g. "ar-SA") maps to "ar"; every other language
                // maps to "en".
                return tag.toLowerCase().startsWith("ar") ? "ar" : "en";
            }
        } catch (Throwable t) {
            // fall through to OS default
        }
        try {
            return "ar".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "ar" : "en";
        } catch (Throwable t) {
            return "en";
        }
    }
}
