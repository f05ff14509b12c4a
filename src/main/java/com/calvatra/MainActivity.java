/*
 * Builds a single scrolling column of views in code, with sections for licence activation, account
 * login and space choice, button pairing, a manual alarm test, feedback mode and event history.
 * onCreate wires the stores and managers to the shared AlarmCoordinator, starts the foreground
 * monitor service and asks for missing permissions. Login, TOTP login and space listing run on one
 * worker thread and post their results back with runOnUiThread. Pairing feeds a low-latency BLE
 * scan into a PairingCoordinator and shows one candidate for confirmation. PairingSecurityGate
 * stays active from startPairing until endPairing or onDestroy.
 */
package com.calvatra;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's screen: one section per job, views built in code. */
public final class MainActivity extends Activity {
    /**
     * Main-thread handler used only to delay pairingCheck; endPairing removes every post of it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so login, TOTP and space-listing calls run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AjaxAccountClient ajaxClient;
    private AjaxSessionStore sessionStore;
    private SafeButtonLicenseManager licenseManager;
    private AssociatedButtonRepository buttons;
    private HistoryStore history;
    private LocalAuthenticationManager authentication;
    private AlarmCoordinator alarmCoordinator;
    private LinearLayout column;

    private TextView licenceState;
    private TextView licenceMessage;
    private EditText activationCode;
    private EditText email;
    private EditText password;
    private EditText totpCode;
    private Button totpValidate;
    /**
     * Overwritten by every LoginResult in showLogin; non-null means the account waits for a TOTP
     * code, and loginTotp refuses to run without it.
     */
    private String totpRequestId;
    /**
     * Rebuilt by offerSpaces with one button per space, and emptied once a space is picked or on
     * logout.
     */
    private LinearLayout spaces;
    private TextView sessionState;
    private TextView accountMessage;
    private TextView buttonState;
    private TextView pairingMessage;
    private Button pairingConfirm;
    private TextView testMessage;
    private TextView feedbackMode;
    private TextView historyList;

    /**
     * Non-null only while a pairing runs, which is also when the security gate is active, so
     * onDestroy uses it to decide whether to deactivate the gate.
     */
    private PairingCoordinator pairing;
    /**
     * Set once a candidate is shown for confirmation; from then on checkPairing does nothing and
     * the scan is already stopped.
     */
    private PairingCandidate pendingCandidate;
    /**
     * Kept so stopPairingScan stops the same scanner that owns pairingCallback; null while no
     * pairing scan runs.
     */
    private BluetoothLeScanner pairingScanner;
    /**
     * One Runnable instance, so handler.removeCallbacks cancels every delayed check posted with
     * it.
     */
    private final Runnable pairingCheck = this::checkPairing;

    private final ScanCallback pairingCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results that arrive after endPairing cleared the coordinator are dropped.
            if (pairing == null) return;
            PairingCoordinator.ObservationResult observed =
                    pairing.observe(SafeButtonBleDriver.pairingCandidate(result), SystemClock.elapsedRealtime());
            // Seeing more than one button ends the whole pairing rather than guessing which one
            // was pressed.
            if (observed == PairingCoordinator.ObservationResult.MULTIPLE) {
                endPairing("Plusieurs boutons détectés. Recommencez avec un seul bouton.");
            } else if (observed == PairingCoordinator.ObservationResult.CANDIDATE) {
                // A new candidate is checked only after the settle delay; each such result posts
                // another delayed check, and checkPairing returns early once one is pending.
                handler.postDelayed(pairingCheck, PairingCoordinator.CANDIDATE_SETTLE_MS);
            } else {
                // Any other result checks at once, which also lets expire end a pairing whose
                // window has passed.
                checkPairing();
            }
        }
    };

    private final AlarmCoordinator.Listener alarmListener = new AlarmCoordinator.Listener() {
        @Override
        public void onAlarmFinished(AlarmRequest request, AlarmDispatchState state, PanicResult result) {
            // Only manual tests update this screen; alarms from other sources are ignored here.
            if (request.source != AlarmSource.MANUAL_TEST) return;
            // runOnUiThread lets the coordinator call back from any thread while the views are
            // still touched on the UI thread.
            runOnUiThread(() -> {
                testMessage.setText(result.confirmed ? "Test manuel envoyé." : result.userMessage);
                showHistory();
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One SecureStore instance is shared by the session store, button repository and history.
        SecureStore store = new SecureStore(this);
        ajaxClient = new SosAjaxClient(this);
        sessionStore = new AjaxSessionStore(store);
        licenseManager = SafeButtonLicenseManager.getInstance(this);
        buttons = new AssociatedButtonRepository(store);
        history = new HistoryStore(store);
        authentication = new LocalAuthenticationManager(this);
        alarmCoordinator = AlarmCoordinator.getInstance(this);
        // Removed again in onDestroy, so the shared coordinator stops calling back into a
        // destroyed activity.
        alarmCoordinator.addListener(alarmListener);

        // Every helper below appends to column, so it must exist first, and the call order is the
        // on-screen order.
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(32, 32, 32, 32);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);

        title("Licence");
        licenceState = text();
        activationCode = field("Code d'activation", InputType.TYPE_CLASS_TEXT);
        // The code is trimmed before activation; the result returns through licenceChecked, the
        // same path as Vérifier.
        button("Activer", v -> licenseManager.activate(activationCode.getText().toString().trim(), this::licenceChecked));
        button("Vérifier", v -> licenseManager.refresh(true, this::licenceChecked));
        // Clearing the activation redraws from a fresh snapshot with no message.
        button("Retirer", v -> {
            licenseManager.clearActivation();
            showLicence(licenseManager.snapshot(), null);
        });
        licenceMessage = text();

        title("Compte Ajax");
        sessionState = text();
        email = field("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = field("Mot de passe", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("Se connecter", v -> login());
        totpCode = field("Code TOTP", InputType.TYPE_CLASS_NUMBER);
        // Kept so setTotpVisible can hide the button together with the code field.
        totpValidate = button("Valider", v -> loginTotp());
        spaces = new LinearLayout(this);
        spaces.setOrientation(LinearLayout.VERTICAL);
        // Added at this point so space choices appear between the login controls and the
        // change-space button.
        column.addView(spaces);
        button("Changer d'espace", v -> changeSpace());
        button("Se déconnecter", v -> logout());
        accountMessage = text();

        title("Bouton");
        buttonState = text();
        button("Associer", v -> startPairing());
        pairingMessage = text();
        pairingConfirm = button("Confirmer", v -> confirmPairing());
        button("Oublier le bouton", v -> forgetButton());

        title("Test manuel");
        button("Envoyer un test", v -> {
            // Set before the request; alarmListener replaces it when the test finishes.
            testMessage.setText("Test manuel en cours...");
            alarmCoordinator.requestManualTest("manual-test");
        });
        testMessage = text();

        title("Retour");
        feedbackMode = text();
        button("Changer le retour", v -> {
            // cycleMode moves to the next mode and returns it; the label and preview both use that
            // returned mode.
            AlarmFeedbackController.Mode mode = AlarmFeedbackController.cycleMode(this);
            feedbackMode.setText(mode.label);
            AlarmFeedbackController.preview(this, mode);
        });

        title("Historique");
        historyList = text();
        button("Effacer", v -> {
            history.clear();
            showHistory();
        });

        // Initial state: the TOTP controls and the confirm button stay hidden until a login or
        // pairing needs them.
        showLicence(licenseManager.snapshot(), null);
        showSession();
        showButton();
        setTotpVisible(false);
        pairingConfirm.setVisibility(View.GONE);
        feedbackMode.setText(AlarmFeedbackController.getMode(this).label);
        showHistory();
        // Started before permissions are settled; onRequestPermissionsResult sends another start
        // command after the user answers.
        startMonitor();
        requestMissingPermissions();
    }

    @Override
    protected void onDestroy() {
        alarmCoordinator.removeListener(alarmListener);
        // Stops a pairing scan still running so the scanner no longer calls back into this
        // activity.
        stopPairingScan();
        // A pairing left unfinished must not keep suppressing alarms.
        if (pairing != null) PairingSecurityGate.deactivate();
        // Queued tasks still run, but no new ones are accepted.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The authentication manager claims its own request codes; anything else goes to the
        // default handling.
        if (!authentication.onActivityResult(requestCode, resultCode)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The service checks its permissions when it scans: a new start command lets it begin.
        startMonitor();
    }

    private void startMonitor() {
        // Each call delivers a new start command to the service, whether or not it is already
        // running.
        ContextCompat.startForegroundService(this, new Intent(this, SafeButtonMonitorService.class));
    }

    private void requestMissingPermissions() {
        List<String> wanted = new ArrayList<>(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION));
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        // Already granted permissions are dropped; if none remain, no dialog is shown.
        wanted.removeIf(permission -> checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        // Request code 1 is not checked in onRequestPermissionsResult, which reacts to any result.
        if (!wanted.isEmpty()) requestPermissions(wanted.toArray(new String[0]), 1);
    }

    private void showLicence(SafeButtonLicenseManager.Snapshot snapshot, String message) {
        // For example, a usable snapshot shows its status followed by "(alertes actives)", any
        // other "(alertes bloquées)".
        licenceState.setText("Licence : " + snapshot.status
                + (snapshot.usable ? " (alertes actives)" : " (alertes bloquées)"));
        licenceMessage.setText(message == null ? "" : message);
    }

    private void licenceChecked(SafeButtonLicenseManager.Snapshot snapshot, String message) {
        showLicence(snapshot, message);
        // A licence that has just become usable lets the service start monitoring at once.
        if (snapshot.usable) startMonitor();
    }

    private void login() {
        String mail = email.getText().toString().trim();
        // The password is copied into a char array rather than a String so the copy can be zeroed
        // after the login call.
        char[] secret = new char[password.length()];
        password.getText().getChars(0, secret.length, secret, 0);
        if (mail.isEmpty() || secret.length == 0) {
            accountMessage.setText("E-mail et mot de passe requis.");
            return;
        }
        // The field is emptied before the request starts, so the password is not left on screen
        // during it.
        password.setText("");
        accountMessage.setText("Connexion...");
        worker.execute(() -> {
            LoginResult result = ajaxClient.login(mail, secret);
            // Zeroed on the worker thread once login has returned.
            Arrays.fill(secret, '\0');
            runOnUiThread(() -> showLogin(result));
        });
    }

    private void loginTotp() {
        String mail = email.getText().toString().trim();
        String code = totpCode.getText().toString().trim();
        // Copied to a local so the request uses the id shown now, even if another result
        // overwrites the field before the task runs.
        String requestId = totpRequestId;
        if (requestId == null || code.isEmpty()) {
            accountMessage.setText("Code TOTP requis.");
            return;
        }
        worker.execute(() -> {
            LoginResult result = ajaxClient.loginTotp(mail, requestId, code);
            runOnUiThread(() -> showLogin(result));
        });
    }

    private void showLogin(LoginResult result) {
        // Every result, success or failure, replaces the id; a null id hides the TOTP controls.
        totpRequestId = result.totpRequestId;
        setTotpVisible(totpRequestId != null);
        // Three outcomes: a TOTP step is needed, an account arrived with its spaces, or the login
        // failed with a user message.
        if (totpRequestId != null) {
            accountMessage.setText("Code TOTP requis.");
        } else if (result.account != null) {
            totpCode.setText("");
            offerSpaces(result.account, result.spaces);
        } else {
            accountMessage.setText(result.userMessage);
        }
    }

    private void offerSpaces(AjaxAccount account, AjaxSpace[] offered) {
        // Earlier choices are removed first; with zero spaces only the message is shown and no
        // buttons are added.
        spaces.removeAllViews();
        accountMessage.setText(offered.length == 0 ? "Aucun espace Ajax disponible." : "Choisissez un espace :");
        for (AjaxSpace space : offered) {
            Button choice = new Button(this);
            choice.setText(space.name);
            choice.setOnClickListener(v -> {
                // Each button captures its own space and account; picking it stores the session
                // built from both and clears the list.
                sessionStore.write(space.toSession(account));
                spaces.removeAllViews();
                accountMessage.setText("");
                showSession();
            });
            spaces.addView(choice);
        }
    }

    private void changeSpace() {
        // Needs a stored session; listSpaces then runs on the worker and reuses the session's
        // account for the new choices.
        AjaxSession session = sessionStore.read();
        if (session == null) {
            accountMessage.setText("Connexion Ajax requise.");
            return;
        }
        worker.execute(() -> {
            AjaxSpace[] offered = ajaxClient.listSpaces(session);
            runOnUiThread(() -> offerSpaces(session.account(), offered));
        });
    }

    private void logout() {
        AjaxSession session = sessionStore.read();
        // The server-side logout runs only with a stored session, but the local session is cleared
        // in every case.
        if (session != null) ajaxClient.logout(session);
        sessionStore.clear();
        spaces.removeAllViews();
        accountMessage.setText("");
        showSession();
    }

    private void showSession() {
        AjaxSession session = sessionStore.read();
        sessionState.setText(session == null ? "Non connecté."
                : "Connecté : " + session.email + ", espace " + session.spaceName);
    }

    private void startPairing() {
        // From API 31 scanning needs BLUETOOTH_SCAN; without it the permission is requested and
        // the user must tap Associer again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            pairingMessage.setText("Autorisation Bluetooth requise.");
            requestMissingPermissions();
            return;
        }
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        // No manager, no adapter or no LE scanner all end in the same "unavailable" message.
        BluetoothLeScanner scanner = manager == null || manager.getAdapter() == null
                ? null : manager.getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            pairingMessage.setText("Bluetooth indisponible.");
            return;
        }
        // Any earlier pairing scan is stopped before the new coordinator replaces the old one.
        stopPairingScan();
        pairing = new PairingCoordinator();
        pendingCandidate = null;
        pairingConfirm.setVisibility(View.GONE);
        // The gate is raised before the scan starts and lowered only in endPairing or onDestroy.
        PairingSecurityGate.activate();
        pairing.start(SystemClock.elapsedRealtime());
        pairingMessage.setText("Appuyez sur le bouton à associer.");
        // One check at the end of the window, so a pairing with no scan results at all still
        // reaches expire.
        handler.postDelayed(pairingCheck, PairingCoordinator.PAIRING_WINDOW_MS);
        pairingScanner = scanner;
        // The filters keep only service data whose first byte is the UID frame type.
        scanner.startScan(SafeButtonBleDriver.filters(),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                pairingCallback);
    }

    private void checkPairing() {
        // Nothing to do once pairing ended or a candidate already waits for confirmation.
        if (pairing == null || pendingCandidate != null) return;
        long now = SystemClock.elapsedRealtime();
        // Expiry is tested before looking for a candidate, so a late candidate cannot be shown
        // after the window closed.
        if (pairing.expire(now)) {
            endPairing("Association expirée.");
            return;
        }
        PairingCandidate candidate = pairing.candidateForConfirmation(now);
        if (candidate != null) {
            // The scan stops as soon as a candidate is shown, but the coordinator stays until
            // confirmation or endPairing.
            stopPairingScan();
            pendingCandidate = candidate;
            pairingMessage.setText("Bouton détecté : " + candidate.maskedIdentifier() + ". Confirmer ?");
            pairingConfirm.setVisibility(View.VISIBLE);
        }
    }

    private void confirmPairing() {
        PairingCandidate candidate = pendingCandidate;
        if (candidate == null) return;
        // A first association is saved without authentication; replacing an existing button needs
        // the user's identity confirmed.
        if (!buttons.hasAssociation()) {
            savePairing(candidate, false);
            return;
        }
        authentication.authenticate("Remplacer le bouton", "Confirmez votre identité.",
                new LocalAuthenticationManager.Callback() {
                    @Override public void onAuthenticated() {
                        // Saves the candidate captured when Confirmer was tapped.
                        savePairing(candidate, true);
                    }

                    @Override public void onFailure(String message) {
                        pairingMessage.setText(message);
                    }
                });
    }

    private void savePairing(PairingCandidate candidate, boolean authenticated) {
        boolean saved = buttons.save(candidate, authenticated);
        // Every attempt is logged with its outcome, whether or not the secure write succeeded.
        history.addAssociationEvent("Association du bouton", saved);
        if (saved) pairing.markPaired();
        // endPairing runs on success and on failure alike, so the gate is always lowered after a
        // save attempt.
        endPairing(saved ? "Bouton associé : " + candidate.maskedIdentifier() : "Enregistrement sécurisé impossible.");
        showButton();
        showHistory();
        // A newly saved button gives the monitor service an address to watch, so it gets a new
        // start command.
        if (saved) startMonitor();
    }

    private void endPairing(String message) {
        // Order: stop the scan, cancel pending checks, clear pairing state, then lower the gate,
        // so no check runs against cleared state.
        stopPairingScan();
        handler.removeCallbacks(pairingCheck);
        pairing = null;
        pendingCandidate = null;
        PairingSecurityGate.deactivate();
        pairingConfirm.setVisibility(View.GONE);
        pairingMessage.setText(message);
    }

    private void stopPairingScan() {
        // stopScan is called only where BLUETOOTH_SCAN is not needed or is granted; the reference
        // is cleared either way.
        if (pairingScanner != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
            pairingScanner.stopScan(pairingCallback);
        }
        pairingScanner = null;
    }

    private void forgetButton() {
        // Forgetting always needs authentication, even when a first pairing did not.
        authentication.authenticate("Oublier le bouton", "Confirmez votre identité.",
                new LocalAuthenticationManager.Callback() {
                    @Override public void onAuthenticated() {
                        boolean cleared = buttons.clear(true);
                        history.addAssociationEvent("Bouton oublié", cleared);
                        pairingMessage.setText(cleared ? "Bouton oublié." : "Enregistrement sécurisé impossible.");
                        showButton();
                        showHistory();
                    }

                    @Override public void onFailure(String message) {
                        pairingMessage.setText(message);
                    }
                });
    }

    private void showButton() {
        buttonState.setText(buttons.hasAssociation() ? "Bouton associé." : "Aucun bouton associé.");
    }

    private void showHistory() {
        // Entries that are not JSON objects are skipped. An entry with kind "Test manuel",
        // spaceName "Bureau" and success true becomes "Test manuel · Bureau : réussi"; an empty
        // space name drops the middle part.
        JSONArray entries = history.read();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            String space = entry.optString("spaceName", "");
            lines.append(entry.optString("kind"))
                    .append(space.isEmpty() ? "" : " · " + space)
                    .append(entry.optBoolean("success") ? " : réussi" : " : échec")
                    .append('\n');
        }
        // The trailing newline is trimmed; with no usable entries a fixed placeholder is shown
        // instead.
        historyList.setText(lines.length() == 0 ? "Aucun événement." : lines.toString().trim());
    }

    private void setTotpVisible(boolean visible) {
        totpCode.setVisibility(visible ? View.VISIBLE : View.GONE);
        totpValidate.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void title(String label) {
        // A title is an ordinary text view from text(), so it lands in column at the current
        // position.
        TextView title = text();
        title.setText(label);
        title.setTextSize(20);
        title.setPadding(0, 32, 0, 8);
    }

    private TextView text() {
        TextView view = new TextView(this);
        column.addView(view);
        return view;
    }

    private EditText field(String hint, int inputType) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(inputType);
        column.addView(view);
        return view;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        column.addView(view);
        return view;
    }
}
