// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.client;

import com.nornetec.arielle.model.Version;
import com.nornetec.chops.ChopsClient;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.clientmodel.ChopsClientFlags;
import com.nornetec.chops.clientmodel.ChopsState;
import com.nornetec.chops.clientmodel.ChopsStateListener;
import com.nornetec.chops.clientmodel.ChopsTransition;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DlcPackage;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.progress.UpdateProgressModel;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.nornetec.chops.service.impl.FileSystemUpdateStateService;
import com.nornetec.chops.service.impl.ScanFilesFromFolder;
import com.nornetec.chops.util.ChopsServiceConfigFactory;
import com.nornetec.chops.util.ManifestUtil;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DLC client. Packages are offered by the update server of the environment (a local folder,
 * see ChopsServiceConfigFactory) and by the sideload folder; a sideloaded package newer than what is
 * installed is installed by itself after a discovery. Commands are checked and make their first
 * state change at once, on the calling thread; the rest runs on one worker thread.
 */
public class ChopsClientImpl implements ChopsClient {

    private static final Logger log = LoggerFactory.getLogger(ChopsClientImpl.class);

    /**
     * A package offered for a DLC, and whether it comes from the sideload folder.
     */
    private static final class Offer {
        private final DlcPackage dlcPackage;
        private final boolean sideloaded;

        private Offer(DlcPackage dlcPackage, boolean sideloaded) {
            this.dlcPackage = dlcPackage;
            this.sideloaded = sideloaded;
        }

        private Version getVersion() {
            return dlcPackage.getKey().getVersion();
        }
    }

    private final ChopsClientConfig config;
    private final ImmutableList<ChopsStateListener> listeners;
    private final ChunkHashServiceImpl chunkHashService = new ChunkHashServiceImpl();
    private final JsonService jsonService;
    private final FileSystemUpdateStateService installed;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "chops-client");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Transitions not yet told to the listeners, per thread, so that a listener that fires a command
     * hears of it after the transition it is handling.
     */
    private final ThreadLocal<Deque<ChopsTransition>> undelivered = ThreadLocal.withInitial(ArrayDeque::new);
    private final Object lock = new Object();
    /**
     * Guarded by lock.
     */
    private ChopsState state = ChopsState.INITIAL;
    /**
     * What the last discovery found offered.
     */
    private volatile ImmutableMap<ChopsDlcToProductBindingKey, Offer> offers = ImmutableMap.of();
    /**
     * Sideloaded packages (name and version) already installed by themselves, so that one that
     * fails is not tried again after every discovery. Worker thread only.
     */
    private final Set<String> autoInstalled = new HashSet<>();

    public ChopsClientImpl(ChopsClientConfig config) {
        this.config = config;
        this.listeners = config.getStateListeners();
        this.jsonService = new JsonService(ChopsServiceConfigFactory.getChopsServiceConfig(config.getEnv()));
        this.installed = new FileSystemUpdateStateService(config.getInstallDir(), config.getSideloadDir(), jsonService, chunkHashService);
        log.debug("chops client for {} in {} ({})", config.getProductVersionKey(), config.getInstallDir(), config.getEnv());
    }

    @Override
    public ChopsState getState() {
        synchronized (lock) {
            return state;
        }
    }

    @Override
    public void fireCommand(OverallCommand command) {
        ChopsTransition started;
        synchronized (lock) {
            if (!state.isIdle()) {
                refuse(command + " in state " + state.getOverallState());
                return;
            }
            started = moveTo(state.with(OverallState.DISCOVERING, Progress.NONE));
        }
        deliver(started);
        worker.execute(this::discover);
    }

    @Override
    public void fireCommand(ChopsDlcToProductBindingKey dlc, DlcCommand command) {
        ChopsTransition started;
        synchronized (lock) {
            String refusal = checkCommand(dlc, command);
            if (refusal != null) {
                refuse(command + " " + dlc + ": " + refusal);
                return;
            }
            started = moveTo(startWork(ImmutableMap.of(dlc, command)));
        }
        deliver(started);
        worker.execute(() -> work(ImmutableMap.of(dlc, command)));
    }

    /**
     * Null when the command can run now; called under lock.
     */
    private String checkCommand(ChopsDlcToProductBindingKey dlc, DlcCommand command) {
        if (state.getOverallState() != OverallState.IDLE_DISCOVERY_DONE) {
            return "client is " + state.getOverallState();
        } else if (!state.getDlcs().containsKey(dlc)) {
            return "unknown DLC";
        } else if (command != DlcCommand.UNINSTALL) {
            return offers.containsKey(dlc) ? null : "no package offered";
        } else if (state.getCurrentDlcVersion(dlc) == null) {
            return "not installed";
        }
        return config.getSeparateSources().containsKey(dlc.getName()) ? "DLC has a separate folder" : null;
    }

    private void refuse(String message) {
        if (config.getClientFlags().contains(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE)) {
            log.info("ignored command {}", message);
            return;
        }
        throw new IllegalStateException(message);
    }

    /**
     * The state in which the commands start; called under lock.
     */
    private ChopsState startWork(ImmutableMap<ChopsDlcToProductBindingKey, DlcCommand> commands) {
        ImmutableMap<ChopsDlcToProductBindingKey, ChopsState.Dlc> working = commands.entrySet().stream().collect(ImmutableMap.toImmutableMap(Map.Entry::getKey,
                e -> state.getDlcs().get(e.getKey()).with(e.getValue() == DlcCommand.UNINSTALL ? InstallState.UNINSTALL_PENDING : InstallState.INSTALLING, Progress.NONE)));
        return state.with(OverallState.WORKING_ON_DLCS, Progress.NONE).withDlcs(working);
    }

    /**
     * Called under lock.
     */
    private ChopsTransition moveTo(ChopsState newState) {
        ChopsTransition transition = new ChopsTransition(state, newState);
        state = newState;
        return transition;
    }

    private void transition(UnaryOperator<ChopsState> change) {
        ChopsTransition transition;
        synchronized (lock) {
            transition = moveTo(change.apply(state));
        }
        deliver(transition);
    }

    private void deliver(ChopsTransition transition) {
        Deque<ChopsTransition> queue = undelivered.get();
        queue.add(transition);
        if (queue.size() > 1) {
            return; // a listener on this thread is handling an earlier transition; this one follows
        }
        while (!queue.isEmpty()) {
            ChopsTransition next = queue.peek();
            for (ChopsStateListener listener : listeners) {
                try {
                    listener.onTransition(next);
                } catch (RuntimeException e) {
                    log.error("chops state listener failed on {}", next, e);
                }
            }
            queue.remove();
        }
    }

    private void discover() {
        try {
            offers = findOffers();
            Set<String> names = new TreeSet<>(installed.getInstalledDlcNames());
            offers.keySet().forEach(dlc -> names.add(dlc.getName()));
            ImmutableMap.Builder<ChopsDlcToProductBindingKey, ChopsState.Dlc> found = ImmutableMap.builder();
            int done = 0;
            for (String name : names) {
                ChopsDlcToProductBindingKey dlc = new ChopsDlcToProductBindingKey(name);
                found.put(dlc, evaluate(dlc, Progress.NONE));
                Progress progress = new Progress(++done * 100 / names.size(), 0.0, 0);
                transition(s -> s.with(OverallState.DISCOVERING, progress));
            }
            ChopsState discovered = new ChopsState(OverallState.DISCOVERY_SUCCESS, Progress.DONE, found.build());
            transition(s -> discovered);
        } catch (RuntimeException e) {
            log.error("DLC discovery failed", e);
        }
        transition(s -> s.with(OverallState.IDLE_DISCOVERY_DONE, s.getProgress()));
        installNewerSideloads();
    }

    /**
     * The newest package per DLC; at equal versions a sideloaded one.
     */
    private ImmutableMap<ChopsDlcToProductBindingKey, Offer> findOffers() {
        Map<ChopsDlcToProductBindingKey, Offer> found = new LinkedHashMap<>();
        jsonService.getServerPackages().forEach(p -> offer(found, new Offer(p, false)));
        installed.getSideloadedPackages().forEach(p -> offer(found, new Offer(p, true)));
        return ImmutableMap.copyOf(found);
    }

    private static void offer(Map<ChopsDlcToProductBindingKey, Offer> found, Offer offer) {
        ChopsDlcToProductBindingKey dlc = new ChopsDlcToProductBindingKey(offer.dlcPackage.getKey().getName());
        Offer known = found.get(dlc);
        if (known == null || offer.getVersion().isGreaterThanOrEquals(known.getVersion())) {
            found.put(dlc, offer);
        }
    }

    /**
     * Compares what is installed with what is offered. A damaged install counts as needing an
     * update when a package is offered.
     */
    private ChopsState.Dlc evaluate(ChopsDlcToProductBindingKey dlc, Progress progress) {
        ChopsDlcManifest<FileSystemChunk> manifest = installed.getInstalledManifest(dlc.getName(), false, null);
        Version current = manifest == null ? null : manifest.getKey().getVersion();
        Offer offer = offers.get(dlc);
        Version offered = offer == null ? null : offer.getVersion();
        InstallState installState;
        if (current == null) {
            installState = offered == null ? InstallState.NOT_AVAILABLE : InstallState.INSTALL_AVAILABLE;
        } else if (offered != null && (offered.isGreaterThan(current) || installed.getInstalledManifest(dlc.getName(), true, folder(dlc)) == null)) {
            installState = InstallState.UPDATE_REQUIRED;
        } else {
            installState = InstallState.INSTALLED;
        }
        return new ChopsState.Dlc(installState, offered != null ? offered : current, current, progress);
    }

    private File folder(ChopsDlcToProductBindingKey dlc) {
        return config.getSeparateSources().getOrDefault(dlc.getName(), installed.getDefaultDlcFolder(dlc.getName()));
    }

    private void installNewerSideloads() {
        ImmutableMap<ChopsDlcToProductBindingKey, DlcCommand> commands;
        ChopsTransition started;
        synchronized (lock) {
            if (state.getOverallState() != OverallState.IDLE_DISCOVERY_DONE) {
                return;
            }
            commands = offers.entrySet().stream()
                    .filter(e -> e.getValue().sideloaded && state.getDlcInstallState(e.getKey()).isUpdateable()
                            && autoInstalled.add(e.getValue().dlcPackage.getKey().toString()))
                    .collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, e -> DlcCommand.INSTALL));
            if (commands.isEmpty()) {
                return;
            }
            log.info("installing sideloaded DLCs {}", commands.keySet());
            started = moveTo(startWork(commands));
        }
        deliver(started);
        work(commands);
    }

    /**
     * Copies (INSTALL, REPAIR: every file missing or differing from the package) or deletes
     * (UNINSTALL) files with progress, then re-reads the worked DLCs' states.
     */
    private void work(ImmutableMap<ChopsDlcToProductBindingKey, DlcCommand> commands) {
        Map<ChopsDlcToProductBindingKey, ChopsDlcManifest<FileSystemChunk>> packages = new LinkedHashMap<>();
        long totalBytes = 0;
        for (Map.Entry<ChopsDlcToProductBindingKey, DlcCommand> command : commands.entrySet()) {
            try {
                ChopsDlcManifest<FileSystemChunk> files = command.getValue() == DlcCommand.UNINSTALL
                        ? installed.getInstalledManifest(command.getKey().getName(), false, null)
                        : scanPackage(offers.get(command.getKey()).dlcPackage);
                packages.put(command.getKey(), files);
                totalBytes += files.getChopsFiles().stream().mapToLong(FileSystemChunk::getSize).sum();
            } catch (IOException | RuntimeException e) {
                log.error("{} {} failed", command.getValue(), command.getKey(), e);
            }
        }
        UpdateProgressModel overall = new UpdateProgressModel(totalBytes);
        packages.forEach((dlc, files) -> {
            DlcProgress progress = new DlcProgress(dlc, files, overall);
            try {
                if (commands.get(dlc) == DlcCommand.UNINSTALL) {
                    uninstall(dlc, files, progress);
                } else {
                    install(dlc, files, progress);
                }
            } catch (IOException | RuntimeException e) {
                log.error("{} {} failed", commands.get(dlc), dlc, e);
            }
        });
        ImmutableMap<ChopsDlcToProductBindingKey, ChopsState.Dlc> worked = commands.keySet().stream()
                .collect(ImmutableMap.toImmutableMap(dlc -> dlc, dlc -> evaluate(dlc, Progress.DONE)));
        transition(s -> s.with(OverallState.IDLE_DISCOVERY_DONE, Progress.DONE).withDlcs(worked));
    }

    private ChopsDlcManifest<FileSystemChunk> scanPackage(DlcPackage dlcPackage) throws IOException {
        return new ScanFilesFromFolder(chunkHashService, new ChopsDlcManifest<>(dlcPackage.getKey()), dlcPackage.getFilesDir()).doScan(true, null);
    }

    private void install(ChopsDlcToProductBindingKey dlc, ChopsDlcManifest<FileSystemChunk> packageFiles, DlcProgress progress) throws IOException {
        File folder = folder(dlc);
        ChopsDlcManifest<FileSystemChunk> old = installed.getInstalledManifest(dlc.getName(), false, null);
        if (old != null) {
            Set<String> kept = packageFiles.getChopsFiles().stream().map(FileSystemChunk::getPath).collect(ImmutableSet.toImmutableSet());
            for (FileSystemChunk stale : old.getChopsFiles()) {
                if (!kept.contains(stale.getPath())) {
                    Files.deleteIfExists(stale.resolveIn(folder).toPath());
                }
            }
        }
        for (FileSystemChunk chunk : packageFiles.getChopsFiles()) {
            File target = chunk.resolveIn(folder);
            if (!installed.isIntact(chunk, target)) {
                Files.createDirectories(target.getParentFile().toPath());
                Files.copy(chunk.getSource().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
            progress.done(chunk.getSize());
        }
        installed.storeLocalDlcManifests(ManifestUtil.convertToDisembodiedChunks(packageFiles));
    }

    private void uninstall(ChopsDlcToProductBindingKey dlc, ChopsDlcManifest<FileSystemChunk> installedFiles, DlcProgress progress) throws IOException {
        File folder = folder(dlc);
        for (FileSystemChunk chunk : installedFiles.getChopsFiles()) {
            Files.deleteIfExists(chunk.resolveIn(folder).toPath());
            progress.done(chunk.getSize());
        }
        if (folder.exists()) {
            MoreFiles.deleteRecursively(folder.toPath(), RecursiveDeleteOption.ALLOW_INSECURE);
        }
        installed.removeLocalDlcManifest(dlc.getName());
    }

    /**
     * The bytes done of one DLC; each sample that changes a percentage is reported as a transition
     * carrying this DLC's and the overall progress.
     */
    private final class DlcProgress extends UpdateProgressModel {
        private final ChopsDlcToProductBindingKey dlc;
        private final UpdateProgressModel overall;
        private int lastDlcPercentage = -1;
        private int lastOverallPercentage = -1;

        private DlcProgress(ChopsDlcToProductBindingKey dlc, ChopsDlcManifest<FileSystemChunk> files, UpdateProgressModel overall) {
            super(files.getChopsFiles().stream().mapToLong(FileSystemChunk::getSize).sum());
            this.dlc = dlc;
            this.overall = overall;
        }

        private void done(long bytes) {
            overall.addBytes(bytes);
            addBytes(bytes);
        }

        @Override
        protected void onSample() {
            Progress dlcProgress = getProgress();
            Progress overallProgress = overall.getProgress();
            if (dlcProgress.getPercentage() != lastDlcPercentage || overallProgress.getPercentage() != lastOverallPercentage) {
                lastDlcPercentage = dlcProgress.getPercentage();
                lastOverallPercentage = overallProgress.getPercentage();
                transition(s -> s.with(OverallState.WORKING_ON_DLCS, overallProgress)
                        .withDlcs(ImmutableMap.of(dlc, s.getDlcs().get(dlc).with(s.getDlcInstallState(dlc), dlcProgress))));
            }
        }
    }
}
