/*
 * Bridges the application and a Steam launcher process: requests are printed to standard output
 * and replies are read line by line from standard input by a daemon reader thread. The reader
 * dispatches each reply by prefix to handlers that update two shared models, steamData for
 * internal install flags and steamState for what the UI shows, and then notify a single listener.
 * Outside Steam installations nothing is initialized and input lines are read and dropped. Basic
 * application licenses only take DLC states from local versions. Other licenses request the DLC
 * list at startup and keep polling it every 5 s. getTicket blocks its caller while the reader
 * thread delivers the reply through synchronized wait fields.
 */
package com.nornetec.choros.steam.service;

import com.nornetec.arielle.model.Version;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.choros.apis.ClientStateApi;
import com.nornetec.choros.apis.ProductStateApi;
import com.nornetec.choros.apis.ResultStorageApi;
import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.model.type.SteamDlcStateType;
import com.nornetec.choros.service.LicenseKeyService;
import com.nornetec.choros.service.SteamInstallListener;
import com.nornetec.choros.steam.SteamUtil;
import com.nornetec.choros.steam.model.DlcData;
import com.nornetec.choros.steam.model.InstallListenerData;
import com.nornetec.choros.steam.model.SteamConstants;
import com.nornetec.choros.steam.model.SteamData;
import com.nornetec.choros.steam.model.SteamDlcData;
import com.nornetec.choros.steam.model.SteamDlcState;
import com.nornetec.choros.steam.model.SteamGetState;
import com.nornetec.choros.steam.model.SteamState;
import com.nornetec.choros.steam.model.StoreUrls;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.BenchmarkRunUtil;
import com.google.common.base.Charsets;

import fi.iki.elonen.NanoWebSocketServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// FIXME: Has one listener!.
@Component
public class SteamServiceImpl implements SteamService {

    private final static Logger logger = LoggerFactory.getLogger(SteamServiceImpl.class);

    /**
     * Single listener notified by updateUiState and used by UrlOpener; changes made before
     * setSteamStateListener is called are only logged.
     */
    private SteamInstallListener steamStateListener;
    /**
     * Created only for Steam installations, so it and getState stay null otherwise; the reader
     * thread writes it through the handlers below.
     */
    private SteamState steamState;
    private SteamData steamData;
    /**
     * Commands sent that still await a reply; a command counts as ready when absent, and all
     * access goes through the synchronized helpers because the reader thread and getTicket's
     * caller both use it.
     */
    private List<String> waitedCommands = new ArrayList<>();
    /**
     * Reply payloads keyed by message type; the ticket handler stores each ticket reply here,
     * empty on malformed input.
     */
    private Map<String, String> waitedValues = new HashMap<>();
    private Map<String, InstallListenerData> installListeners = new HashMap<>();
    private LicenseKeyService licenseKeyService;
    /**
     * First non-empty ticket; once set, getTicket returns it without contacting the launcher
     * again.
     */
    private String authTicket = null;
    /**
     * Becomes true after a DLC list is handled while result storage is ready; until then every DLC
     * list forces a UI update.
     */
    private boolean updated = false;
    private ResultStorageApi resultStorageApi;
    private ClientStateApi clientStateApi;

    @Autowired
    private ProductStateApi productStateApi;

    /**
     * Pending store request read once in initialize and cleared by startInstall on the reader
     * thread, hence volatile.
     */
    private volatile SteamGetState steamGetState;

    @Autowired
    public SteamServiceImpl(LicenseKeyService licenseKeyService, ResultStorageApi resultStorageApi, ClientStateApi clientStateApi) {

        this.licenseKeyService = licenseKeyService;
        this.resultStorageApi = resultStorageApi;
        this.clientStateApi = clientStateApi;
        this.steamData = new SteamData();

        if (ApplicationData.isSteamInstallation()) {
            logger.debug("initializing Steam service");
            this.steamState = new SteamState();
            initialize();
        } else {
            logger.debug("not a Steam installation, Steam service initialization skipped");
            // Outside Steam, launcher lines are still read but dropped, by a daemon thread that
            // does not keep the process alive.
            new StreamReader(false).start();
        }

    }

    /**
     * Hands the store view URL to the listener once result storage is ready, on its own daemon
     * thread so the reader thread is not held up.
     */
    class UrlOpener extends Thread {

        private String viewUrl;

        public UrlOpener(String viewUrl) {
            this.viewUrl = viewUrl;
            setDaemon(true);
        }

        @Override
        public void run() {

            int count = 0;

            // just wait...
            while ((resultStorageApi == null || !resultStorageApi.isReady()) && count < 25) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    logger.error(ie.getMessage());
                }
                count++;
            }

            try {
                Thread.sleep(1500);
            } catch (InterruptedException ie) {
                logger.error(ie.getMessage());
            }

            // If storage is still not ready the URL is dropped; the listener is dereferenced
            // without a check, and startInstall only starts this thread when one is set.
            if (resultStorageApi != null && resultStorageApi.isReady()) {
                steamStateListener.updateUrl(viewUrl);
            }
        }
    }

    @Override
    public void setSteamStateListener(SteamInstallListener listener) {
        this.steamStateListener = listener;
    }

    private void initialize() {

        // Pending request with store and view URLs, used to continue an install once the matching
        // DLC shows up in a DLC list.
        steamGetState = SteamUtil.getGetState();

        // Basic application licenses get DLC states from local versions only; no DLC list is
        // requested and no poller is started, but the reader still runs so ticket and other
        // replies are handled.
        if (licenseKeyService.getLicenseType(LicenseClass.APPLICATION) == LicenseType.BASIC) {

            for (SteamDlcData steamDlcData : SteamConstants.STEAM_DLC_DATAS) {
                Version dlcVersion = SteamUtil.getDlcVersion(steamDlcData.getChopsDlcName());
                // A local version above zero marks the DLC FIXED_INSTALL with that version;
                // otherwise it is NOT_AVAILABLE with 0.
                if (dlcVersion.isGreaterThan(SteamConstants.VERSION_ZERO)) {
                    steamState.updateDlcState(steamDlcData.getSteamDlcName(), steamDlcData.getChopsDlcName(),
                            SteamDlcStateType.FIXED_INSTALL, dlcVersion);
                } else {
                    steamState.updateDlcState(steamDlcData.getSteamDlcName(), steamDlcData.getChopsDlcName(),
                            SteamDlcStateType.NOT_AVAILABLE, 0);
                }
            }

            new StreamReader().start();

        } else {

            // Every DLC starts as NOT_AVAILABLE until the first DLC list reply replaces it.
            for (SteamDlcData steamDlcData : SteamConstants.STEAM_DLC_DATAS) {
                steamState.updateDlcState(steamDlcData.getSteamDlcName(), steamDlcData.getChopsDlcName(), SteamDlcStateType.NOT_AVAILABLE, 0);
            }

            // Reader first, then one immediate DLC list request, then the poller repeats the
            // request every 5 s.
            new StreamReader().start();
            sendMessage(COMMAND_GETDLCS);
            new StatePoller().start();
        }
    }

    /**
     * After a 10 s delay, marks every DLC INSTALL_AVAILABLE with version 0.0, rechecks advanced
     * Time Spy ownership and notifies both state APIs and the listener.
     */
    class UiUpdater extends Thread {

        @Override
        public void run() {

            // An interrupt only shortens the delay; the update still runs.
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }

            for (SteamDlcData steamDlcData : SteamConstants.STEAM_DLC_DATAS) {
                steamState.updateDlcState(steamDlcData.getSteamDlcName(), steamDlcData.getChopsDlcName(),
                        SteamDlcStateType.INSTALL_AVAILABLE, new Version("0.0"));
            }
            licenseKeyService.checkTimeSpyOwnership(LicenseType.ADVANCED);
            clientStateApi.stateUpdated();
            productStateApi.stateUpdated();
            updateUiState();
        }
    }

    /**
     * Without a listener the change stays in steamState, visible only through later getState
     * calls.
     */
    private void updateUiState() {

        if (this.steamStateListener != null) {
            logger.debug("calling listener with new steam dlc state {}", this.steamState.toString());
            this.steamStateListener.stateUpdated();
        } else {
            logger.debug("no listener to call with new steam dlc state");
        }
    }

    /**
     * Acts only for the DLC whose name the pending store URL maps to; other DLCs leave the request
     * pending. Once matched it is cleared whatever the state, so a DLC already INSTALLED consumes
     * the request without starting an install.
     */
    private void startInstall(String steamDlcName, SteamDlcStateType dlcState) {

        String storeUrl = steamGetState.getStoreUrl();
        if (steamDlcName.equals(SteamConstants.getDlcNameFromStoreUrl(storeUrl))) {
            if (dlcState == SteamDlcStateType.INSTALL_AVAILABLE) {
                // Started on its own thread because it can wait about 6.5 s (5 s for storage plus
                // 1.5 s).
                new UrlOpener(steamGetState.getViewUrl()).start();
                installDlc(SteamConstants.getChopsDlcNameFromSteamDlcName(steamDlcName), steamStateListener, null, 0);
            }
            steamGetState = null;
        }
    }

    /**
     * Blocks the caller: each of up to 5 rounds sends a request and polls 15 times at 100 ms, so a
     * launcher that never answers costs about 7.5 s before the empty string is returned.
     */
    @Override
    public String getTicket() {

        int maxRounds = 5;
        int round = 0;
        String ticket = "";

        logger.debug("trying to get steam auth ticket");

        while (authTicket == null && round < maxRounds) {
            // Registered for each request unless an unanswered one still is. The ticket handler
            // removes it on any ticket reply, empty ones included.
            if (commandReady(COMMAND_GETTICKET)) {
                addWaitedCommand(COMMAND_GETTICKET);
            }
            sendMessage(COMMAND_GETTICKET);
            int waitTime = 100;
            // 1500 / 100 = 15 polls per round.
            int maxPolls = 1500 / waitTime;
            int polls = 0;

            boolean wait = true;
            while (wait) {
                polls++;
                // Becomes true when the reader thread's ticket handler removes the command, which
                // it does for any ticket reply.
                if (commandReady(COMMAND_GETTICKET)) {
                    wait = false;
                    ticket = waitedValues.get(MESSAGE_TICKET);
                }

                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException ie) {
                    logger.error("thread interrupted", ie);
                }

                // Checked after the sleep, so every round sleeps at least once even if the reply
                // is already in.
                if (polls >= maxPolls) {
                    wait = false;
                }
            }
            // Only a non-empty reply is cached; an empty one leads to another round while rounds
            // remain.
            if (ticket.length() > 0)
                authTicket = ticket;
            round++;
        }

        // Failing all rounds gives the empty string, never null.
        ticket = (authTicket != null) ? authTicket : "";

        logger.debug("returning authentication ticket of length {}", ticket.length());

        return ticket;
    }

    @Override
    public void installDlc(String chopsDlcName, SteamInstallListener listener,
                           NanoWebSocketServer.WebSocket socket, long messageID) {

        // Lookup goes through steamData; an unknown name is only logged, nothing is sent and the
        // shown state stays as it was.
        String steamDlcName = SteamConstants.getSteamDlcNameFromChopsDlcName(steamData, chopsDlcName);

        if (steamDlcName == null) {
            logger.error("cannot install dlc {}, no Steam dlc found for the name {}", chopsDlcName, chopsDlcName);
            return;
        }

        // The manual-start flag and INSTALLING at progress 0 are set before sending, so the UI
        // shows the install at once; later progress and installed replies move it on.
        steamData.updateInternalInstallStateManuallyStarted(steamDlcName, true);
        steamState.updateDlcState(steamDlcName, SteamConstants.getChopsDlcNameFromSteamDlcName(steamDlcName), SteamDlcStateType.INSTALLING, 0);
        updateUiState();

        logger.info("trying to install dlc {}", steamDlcName);
        // Sent as 'installDlc:<Steam name>'; the outcome arrives asynchronously through the reader
        // thread.
        sendMessage(COMMAND_INSTALL + ":" + steamDlcName);

    }

    /**
     * Uninstall a DLC
     *
     * @param chopsDlcName CHOPS name of the DLC to uninstall
     */
    @Override
    public void uninstallDlc(String chopsDlcName, SteamInstallListener listener,
                             NanoWebSocketServer.WebSocket socket, long messageID) {

        String steamDlcName = SteamConstants.getSteamDlcNameFromChopsDlcName(steamData, chopsDlcName);

        if (steamDlcName == null) {
            logger.error("cannot uninstall dlc {}, no Steam dlc matches the name", chopsDlcName);
            return;
        }
        // While a DLC is in the uninstalling set, the DLC list handler leaves its internal flags
        // alone and does not overwrite its shown state if a local version exists, so polls do not
        // replace UNINSTALL_PENDING.
        steamData.updateInternalInstallStateUninstalling(steamDlcName, true);
        steamState.updateDlcState(steamDlcName, SteamConstants.getChopsDlcNameFromSteamDlcName(steamDlcName),
                SteamDlcStateType.UNINSTALL_PENDING, 0);
        updateUiState();

        logger.info("trying to uninstall dlc {}", steamDlcName);
        sendMessage(COMMAND_UNINSTALL + ":" + steamDlcName);

    }

    @Override
    public SteamState getState() {
        // Live object shared with the handler threads, not a snapshot; null outside Steam
        // installations.
        return this.steamState;
    }

    @Override
    public void setGettingDlc(String storeUrl, String viewUrl) {
        SteamUtil.setGettingDlc(storeUrl, viewUrl);
    }

    /**
     * These helpers lock on this instance so the reader thread and getTicket's caller see
     * consistent wait state.
     */
    private synchronized void setWaitedValue(String key, String value) {
        this.waitedValues.put(key, value);
    }

    private synchronized String getWaitedValue(String key) {
        return this.waitedValues.get(key);
    }

    private synchronized void addWaitedCommand(String command) {
        this.waitedCommands.add(command);
    }

    private synchronized boolean commandReady(String command) {
        return !this.waitedCommands.contains(command);
    }

    private synchronized void removeCommand(String command) {
        this.waitedCommands.remove(command);
    }

    /**
     * Daemon loop every 5 s: the DLC list request is skipped while a benchmark runs, but progress
     * requests for each not-installed DLC in steamData still go out.
     */
    class StatePoller extends Thread {

        StatePoller() {
            setDaemon(true);
        }

        @Override
        public void run() {

            int sleepTime = 5000;
            while (true) {

                if (!BenchmarkRunUtil.isRunning()) {
                    sendMessage(COMMAND_GETDLCS);
                }

                for (String dlcName : steamData.getNotInstalledDlcs()) {
                    sendMessage(COMMAND_GETPROGRESS + ":" + dlcName);
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    logger.error("error when polling for Steam data", ie);
                }
            }
        }
    }

    /**
     * Reads launcher replies line by line from standard input; with handleMessages false the lines
     * are consumed and dropped.
     */
    class StreamReader extends Thread {

        private final boolean handleMessages;

        public StreamReader() {
            this(true);
            setDaemon(true);
        }

        public StreamReader(boolean handleMessages) {
            this.handleMessages = handleMessages;
            setDaemon(true);
        }

        @Override
        public void run() {
            int sleepTime = 100;
            boolean wait = true;
            // Decodes as UTF-8 regardless of the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in, Charsets.UTF_8));
            // The loop has no exit: at end of input readLine returns null and the thread keeps
            // trying every 100 ms, and a read error is logged and retried the same way.
            while (br != null && wait) {
                String line = null;
                try {
                    line = br.readLine();
                } catch (IOException e) {
                    logger.error("failed to read launcher inputstream", e);
                }
                if (line != null) {
                    if (handleMessages) {
                        handleMessage(line);
                    }
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    logger.error("error when waiting for launcher message", ie);
                }
            }
        }

        /**
         * Dispatch is by prefix, and a line missing the prefix's first character is also accepted
         * (for example 'lcs' for 'dlcs'), except for 'uninstalled'. No 'uninstalled' line matches
         * either 'installed' test, so the order of the tests does not matter there.
         */
        private void handleMessage(String message) {
            try {
                if (message.startsWith(MESSAGE_DLCS) || message.startsWith(MESSAGE_DLCS.substring(1))) {
                    handleDlcsMessage(message);
                } else if (message.startsWith(MESSAGE_TICKET) || message.startsWith(MESSAGE_TICKET.substring(1))) {
                    logger.debug("handling message of type {}", MESSAGE_TICKET);
                    handleTicketMessage(message);
                } else if (message.startsWith(MESSAGE_INSTALLED) || message.startsWith(MESSAGE_INSTALLED.substring(1))) {
                    logger.debug("handling message of type {}", MESSAGE_INSTALLED);
                    handleInstalledMessage(message);
                } else if (message.startsWith(MESSAGE_UNINSTALLED)) {
                    logger.debug("handling message of type {}", MESSAGE_UNINSTALLED);
                    handleUninstalledMessage(message);
                } else if (message.startsWith(MESSAGE_PROGRESS) || message.startsWith(MESSAGE_PROGRESS.substring(1))) {
                    handleProgressMessage(message);
                }
            } catch (Exception e) {
                logger.error("Steam message handling failed", e);
            }
        }
    }

    /**
     * Each request is one stdout line, e.g. 'STEAM COMMAND:getProgress:<Steam name>'.
     */
    private void sendMessage(String message) {
        System.out.println("STEAM COMMAND:" + message);
    }

    private void handleTicketMessage(String message) {
        // Expects 'ticket:<value>'; split drops trailing empty strings, so 'ticket:' yields one
        // part and is logged as invalid, and a value containing ':' is rejected too.
        String[] parts = message.split(":");
        String ticket = "";

        if (parts.length == 2) {
            ticket = parts[1];
            if (ticket.isEmpty()) {
                logger.error("got empty string as a Steam authentication ticket");
            } else {
                logger.info("got Steam authentication ticket");
            }
        } else {
            logger.error("not a valid message of type {}", MESSAGE_TICKET);
        }

        // Stored and unblocked even for invalid replies, as an empty value, so getTicket stops
        // waiting and can retry.
        setWaitedValue(MESSAGE_TICKET, ticket);
        removeCommand(COMMAND_GETTICKET);
    }

    /**
     * Handles steam dlc install complete message
     */
    private void handleInstalledMessage(String message) {
        // Expects 'installed:<Steam name>:<flag>'; any other part count is only logged.
        String[] parts = message.split(":");
        if (parts.length == 3) {

            try {
                // Boolean.valueOf does not throw and treats anything but 'true' (any case) as
                // false; a false flag changes nothing, so the DLC keeps its current state.
                boolean installSuccess = Boolean.valueOf(parts[2]);
                if (installSuccess) {
                    String steamDlcName = parts[1];
                    String chopsDlcName = SteamConstants.getChopsDlcNameFromSteamDlcName(steamDlcName);
                    steamData.updateInternalInstallState(steamDlcName, true, true);
                    // Shown as INSTALLED with the version found locally for its CHOPS name.
                    steamState.updateDlcState(steamDlcName, chopsDlcName, SteamDlcStateType.INSTALLED,
                            SteamUtil.getDlcVersion(chopsDlcName));

                    updateUiState();
                }
            } catch (Exception e) {
                logger.error("could not parse dlc {} install success value {}", parts[1], parts[2]);
            }
        } else {
            logger.error("not a valid message of type {}", MESSAGE_INSTALLED);
        }
    }

    /**
     * Handles steam dlc uninstall complete message
     */
    private void handleUninstalledMessage(String message) {
        // Expects 'uninstalled:<Steam name>:<flag>'; only a 'true' flag acts.
        String[] parts = message.split(":");
        if (parts.length == 3) {

            try {
                boolean uninstallSuccess = Boolean.valueOf(parts[2]);
                if (uninstallSuccess) {
                    String steamDlcName = parts[1];
                    // Internal flags now mark it not installed, while the shown state stays
                    // UNINSTALL_PENDING.
                    steamData.updateInternalInstallState(steamDlcName, false, true);

                    steamState.updateDlcState(steamDlcName, SteamConstants.getChopsDlcNameFromSteamDlcName(steamDlcName),
                            SteamDlcStateType.UNINSTALL_PENDING, 0);

                    updateUiState();
                }
            } catch (Exception e) {
                logger.error("could not parse dlc {} uninstall success value {}", parts[1], parts[2]);
            }
        } else {
            logger.error("not a valid message of type {}", MESSAGE_UNINSTALLED);
        }
    }

    /**
     * Handles steam dlc download progress message
     */
    private void handleProgressMessage(String message) {
        // Expects 'progress:<Steam name>:<percent>'; an unparseable percent counts as 0.
        String[] parts = message.split(":");
        if (parts.length == 3) {
            int progress = 0;
            String dlcName = parts[1];
            try {
                progress = Integer.parseInt(parts[2]);
            } catch (Exception e) {
                logger.error("could not parse dlc {} progress value {}", dlcName, parts[2]);
            }

            int currentProgress = 0;
            // State is looked up by CHOPS name; a DLC without state compares against 0.
            SteamDlcState dlcState = steamState.getDlcState(SteamConstants.
                    getChopsDlcNameFromSteamDlcName(dlcName));
            if (dlcState != null) {
                currentProgress = dlcState.getProgress();
            }

            if (currentProgress != progress) {
                logger.debug("progress: {} -> {}", currentProgress, progress);
            }

            // steamData always records the latest value, even when the UI is not refreshed.
            steamData.updateInternalInstallState(dlcName, progress);

            // UI refresh only for 1 to 99 and a change of more than 4 points: from 10, a 14 is
            // skipped and a 15 shown; 0 and 100 never refresh here, completion comes from the
            // installed reply.
            if (progress > 0 && progress < 100 && Math.abs(progress - currentProgress) > 4) {
                steamState.updateDlcState(dlcName, SteamConstants.
                        getChopsDlcNameFromSteamDlcName(dlcName), SteamDlcStateType.INSTALLING, progress);

                updateUiState();
            }

        }
    }

    private void handleDlcsMessage(String message) {
        // Snapshot taken first so the listener is called only when the merged state differs, or
        // when an update is forced.
        SteamState oldState = steamState.clone();
        Collection<DlcData> dlcDatas = SteamUtil.collectDlcData(message);
        boolean forceUiUpdate = false;

        for (DlcData dlcData : dlcDatas) {

            // A state given in the message wins; otherwise it is derived from ownership,
            // installation and what steamData already records for the DLC.
            SteamDlcStateType type = (dlcData.getDlcState() != null) ? dlcData.getDlcState() :
                    SteamUtil.getDlcStateFromResponse(steamData, dlcData.getDlcName(), dlcData.isOwned(), dlcData.isInstalled());

            StoreUrls storeUrls = SteamConstants.getStoreUrlsFromSteamDlcName(dlcData.getDlcName());

            Version dlcVersion = SteamUtil.getDlcVersion(dlcData.getChopsName());
            // With a local version the versioned state is written unless an uninstall is in
            // progress; without one the state is written, without a version, even while
            // uninstalling.
            if (dlcVersion.isGreaterThan(SteamConstants.VERSION_ZERO)) {
                if (!steamData.getUninstallingDlcs().contains(dlcData.getDlcName())) {
                    steamState.updateDlcState(dlcData.getDlcName(), dlcData.getChopsName(), type, dlcVersion,
                            storeUrls.getFreeUrl(), storeUrls.getFullUrl(), dlcData.isUpgradeable());
                }
            } else {
                steamState.updateDlcState(dlcData.getDlcName(), dlcData.getChopsName(), type,
                        storeUrls.getFreeUrl(), storeUrls.getFullUrl(), dlcData.isUpgradeable());
            }

            // For the three named entries an ownership check runs; a true result notifies client
            // state, also product state for the two upgrades, and forces a UI refresh.
            if (dlcData.getDlcName().equals("3DMark Time Spy upgrade")) {
                if (licenseKeyService.checkTimeSpyOwnership(LicenseType.ADVANCED)) {
                    clientStateApi.stateUpdated();
                    // productStateApi is field-injected after construction, while the reader
                    // thread started from the constructor may already handle a list.
                    if (productStateApi != null) {
                        productStateApi.stateUpdated();
                    }
                    forceUiUpdate = true;
                }

            } else if (dlcData.getDlcName().equals("3DMark Time Spy benchmark")) {
                if (licenseKeyService.checkTimeSpyOwnership(LicenseType.BASIC)) {
                    clientStateApi.stateUpdated();
                    forceUiUpdate = true;
                }
            } else if (dlcData.getDlcName().equals("3DMark Port Royal upgrade")) {
                if (licenseKeyService.checkPortRoyalOwnership(LicenseType.ADVANCED)) {
                    clientStateApi.stateUpdated();
                    if (productStateApi != null) {
                        productStateApi.stateUpdated();
                    }
                    forceUiUpdate = true;
                }
            }

            // An INSTALLED report counts as installed internally only with a local version above
            // zero; otherwise, like INSTALL_AVAILABLE, it is recorded as not installed.
            if (!steamData.getUninstallingDlcs().contains(dlcData.getDlcName())) {
                // we only care about the dlcs that are either installed or the ones that need to be installed
                if (type == SteamDlcStateType.INSTALLED) {
                    if (dlcVersion.isGreaterThan(SteamConstants.VERSION_ZERO)) {
                        steamData.updateInternalInstallState(dlcData.getDlcName(), true, dlcData.isOwned());
                    } else {
                        steamData.updateInternalInstallState(dlcData.getDlcName(), false, dlcData.isOwned());
                    }

                } else if (type == SteamDlcStateType.INSTALL_AVAILABLE) {
                    steamData.updateInternalInstallState(dlcData.getDlcName(), false, dlcData.isOwned());
                }
            }

            // continue a pending install requested through a store url
            if (steamGetState != null && steamStateListener != null) {
                startInstall(dlcData.getDlcName(), type);
            }

        }

        forceUiUpdate = forceUiUpdate || (!updated); //force update the first time

        // First-time forcing stops only once result storage is ready, so every list handled before
        // then refreshes the UI.
        if (resultStorageApi != null && resultStorageApi.isReady()) {
            updated = true;
        }

        // update only when new state differs from old or an update is forced
        if (!this.steamState.equals(oldState) || forceUiUpdate) {
            updateUiState();
        }
    }

    @Override
    public InstallState getChopsInstallState(String chopsDlcName) {
        SteamDlcState steamDlcState = steamState.getDlcState(chopsDlcName);
        InstallState installState = InstallState.NOT_AVAILABLE;
        switch (steamDlcState.getState()) {
            case NOT_AVAILABLE:
                installState = InstallState.NOT_AVAILABLE;
                break;
            case NOT_OWNED:
                installState = InstallState.NOT_OWNED;
                break;
            case INSTALL_AVAILABLE:
                installState = InstallState.INSTALL_AVAILABLE;
                break;
            case INSTALLING:
                installState = InstallState.INSTALLING;
                break;
            case INSTALLED:
                installState = InstallState.INSTALLED;
                break;
            case UNINSTALL_PENDING:
                installState = InstallState.UNINSTALL_PENDING;
                break;
            case FIXED_INSTALL:
                installState = InstallState.FIXED_INSTALL;
                break;
            case UPGRADE_REQUIRED:
                installState = InstallState.UPGRADE_REQUIRED;
                break;
            default:
                break;
        }

        return installState;
    }


    @Override
    public Version getVersion(String dlcName) {
        return SteamUtil.getDlcVersion(dlcName);
    }
}
