/*
 * Bootstraps the desktop window, installing the scanner first when it cannot be found. start
 * checks for the scanner command on the PATH and for two local script paths under a hidden folder
 * in the user's home. If any check passes, it goes straight to the main view. Otherwise it shows
 * the installing view and runs a background Task that downloads a zip, extracts it with unzip and
 * marks the Unix script executable. The Task's return value, the command or path to run, reaches
 * MainController on success, and a failure surfaces in an alert; one LogController instance is
 * shared by start, the task and the view controllers.
 */
package dev.syrelix.desktop;

import dev.syrelix.desktop.command.controller.CommandChecker;
import dev.syrelix.desktop.log.controller.LogController;
import dev.syrelix.desktop.ui.controller.InstallingController;
import dev.syrelix.desktop.ui.controller.MainController;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * JavaFX creates this class through launch, and start then runs on the JavaFX application thread.
 */
public class MainApp extends Application{

    /**
     * Created at the beginning of start and handed to the download task, the installing controller
     * and each MainController, so all log lines go through one instance.
     */
    private LogController logController;

    /**
     * Extracts each entry under outputPath, recreating the archive's folder layout and overwriting
     * existing files; it throws IOException at the first entry whose path lands outside
     * outputPath, and entries already written stay on disk.
     */
    private static void unzip(Path zipFilePath, Path outputPath) throws IOException {
        if (!Files.exists(outputPath)) {
            Files.createDirectories(outputPath);
        }

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath.toFile()))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Normalizing collapses ".." segments so the check below sees the real target; for
                // example, an entry named "../x" under /home/u/dir normalizes to /home/u/x, which
                // does not start with /home/u/dir and is rejected.
                Path newFilePath = outputPath.resolve(entry.getName()).normalize();

                if (!newFilePath.startsWith(outputPath)) {
                    throw new IOException(entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(newFilePath);
                } else {
                    // Archives may list files without separate directory entries, so the parent
                    // folders are created for each file.
                    if (newFilePath.getParent() != null) {
                        Files.createDirectories(newFilePath.getParent());
                    }

                    try (OutputStream out = Files.newOutputStream(newFilePath)) {
                        // transferTo copies only the current entry's bytes, because the zip stream
                        // reports end of data at each entry boundary.
                        zis.transferTo(out);
                    }
                }

                zis.closeEntry();
            }
        }
    }

    @Override
    public void start(final Stage stage) throws Exception {
        this.logController = new LogController();
        // Registers the bundled fonts before any scene is built, so views loaded later can use
        // them by family name.
        Font.loadFont(getClass().getResourceAsStream("/fonts/cambria-math.ttf"), 12);
        Font.loadFont(getClass().getResourceAsStream("/fonts/lucon.ttf"), 12);

        final String userHome = System.getProperty("user.home");
        // Every install artefact lives in this hidden folder, and createDirectories does nothing
        // if it already exists.
        final Path baseDir = Paths.get(userHome, ".SyrelixLocalScanner");
        Files.createDirectories(baseDir);

        final Path scannerDir = baseDir.resolve("syrelix_scanner");
        // Both local paths are computed on every OS; they are where the extracted archive is
        // expected to place the scanner script.
        final String winPath = scannerDir.resolve("syrelix.ps1").toString();
        final String nixPath = scannerDir.resolve("syrelix").toString();

        // Check if the syrelix command exists on the path, in .ps1 file, or in the other local file
        boolean hasPathCmd = CommandChecker.commandExists("syrelix");
        boolean hasLocalWin = CommandChecker.commandExists(winPath);
        boolean hasLocalNix = CommandChecker.commandExists(nixPath);

        // Set up a basic title and icon for the stage
        stage.setTitle("Syrelix Local Scanner");
        // requireNonNull makes a missing icon resource fail start at once with a
        // NullPointerException.
        stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/icons/only-logo.png"))));

        // If there's no command in PATH nor a local copy -> download flow
        if (!(hasPathCmd || hasLocalWin || hasLocalNix)) {
            this.logController.generateLog("INFO","Syrelix Scanner was not detected on the PATH or locally. The installation of the Scanner will start now.");

            // Load installing-view.fxml in the main Scene in order to start the animation and the download
            FXMLLoader installingLoader = new FXMLLoader(getClass().getResource("/fxml/installing-view.fxml"));
            Parent installingRoot = installingLoader.load();
            // The controller type is checked further down rather than cast, so a view without an
            // InstallingController still runs the download, only without label updates.
            Object ctrl = installingLoader.getController();

            Scene installingScene = new Scene(installingRoot, 900, 700);
            stage.setScene(installingScene);
            // The stage is shown before the download starts, so the installing view is visible
            // while the worker thread runs.
            stage.show();

            // call runs on the worker thread; updateMessage and updateProgress can be called there
            // because Task publishes their values on the JavaFX thread.
            final Task<String> downloadTask = new Task<>() {
                @Override
                protected String call() throws Exception {
                    try {
                        final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");

                        // Downloading syrelix-release.zip
                        updateMessage("Downloading Syrelix scanner 0%...");

                        logController.generateLog("INFO", "Starting the Syrelix Scanner Download");
                        // When the SYRELIX_DOWNLOAD_URL environment variable is set, it replaces
                        // the built-in download location.
                        URL url = new URL(Objects.requireNonNullElse(System.getenv("SYRELIX_DOWNLOAD_URL"), "https://get.syrelix.io/latest/scanner/syrelix-release.zip"));
                        Path zipPath = baseDir.resolve("syrelix-release.zip");

                        // The content length may be unknown (<= 0); progress is then reported in MB
                        URLConnection connection = url.openConnection();
                        // getContentLength returns -1 when the server sends no length, and also
                        // when the length does not fit in an int.
                        int contentLength = connection.getContentLength();

                        try (InputStream in = connection.getInputStream();
                             OutputStream out = Files.newOutputStream(zipPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {

                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            long bytesReadTotal = 0;
                            long lastUpdate = 0;

                            while ((bytesRead = in.read(buffer)) != -1) {
                                out.write(buffer, 0, bytesRead);
                                bytesReadTotal += bytesRead;

                                if (contentLength > 0) {
                                    double progress = (double)bytesReadTotal / contentLength;
                                    // The bar moves on every chunk, but the text changes at most
                                    // once per 500 ms, and because lastUpdate starts at 0 the
                                    // first chunk always updates it; for example, 4,000,000 of
                                    // 8,000,000 bytes gives 0.5, shown as "50.0%".
                                    updateProgress(bytesReadTotal, contentLength);

                                    long now = System.currentTimeMillis();
                                    if (now - lastUpdate > 500) {
                                        updateMessage(String.format("Downloading Syrelix scanner %.1f%%...", progress * 100));
                                        lastUpdate = now;
                                    }
                                } else {
                                    // Without a length the bar does not move and the text changes
                                    // on every read; 2,500,000 bytes shows as "2.50 MB", counted
                                    // in decimal megabytes.
                                    updateMessage(String.format("Downloading Syrelix scanner (%.2f MB downloaded)...", bytesReadTotal / 1_000_000.0));
                                }
                            }
                        }

                        updateMessage("Download complete!");
                        // Forces the bar to full, which matters when the length was unknown and
                        // updateProgress was never called.
                        updateProgress(1, 1);
                        logController.generateLog("INFO", "Syrelix Scanner Download completed");

                        // Unzipping syrelix-release.zip
                        logController.generateLog("INFO", "Unzipping Syrelix Scanner");
                        updateMessage("Unzipping files...");
                        // The archive is extracted into baseDir itself, so the scanner paths
                        // computed in start resolve only if it holds a syrelix_scanner folder at
                        // its top level.
                        unzip(zipPath, baseDir);

                        // The zip is deleted only after a successful extraction; if unzip throws,
                        // the file stays and is overwritten on the next attempt.
                        Files.deleteIfExists(zipPath);
                        logController.generateLog("INFO", "Syrelix Scanner Unzip completed");

                        // Giving execution rights to the file
                        if (!isWindows) {
                            try {
                                Path script = Paths.get(nixPath);
                                if (Files.exists(script)) {
                                    logController.generateLog("INFO", "Giving execution rights to Syrelix Scanner");
                                    updateMessage("Giving execution rights to Syrelix Scanner...");
                                    // rwxr-xr-x lets the owner read, write and run the script, and
                                    // lets the group and others read and run it.
                                    Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
                                    Files.setPosixFilePermissions(script, perms);
                                }
                            } catch (UnsupportedOperationException ignored) {
                                logController.generateLog("WARNING", "Giving execution rights to syrelix scanner failed");
                            }
                        }

                        // Check the path
                        String resolvedPath = isWindows ? winPath : nixPath;
                        // The PATH is checked again after the install, and a global command is
                        // preferred over the extracted copy.
                        String result = CommandChecker.commandExists("syrelix") ? "syrelix" : resolvedPath;

                        updateMessage("Installation was completed correctly");
                        logController.generateLog("INFO", "Scanner Installation was completed correctly");

                        return result;
                    } catch (Exception e) {
                        logController.generateLog("ERROR", "Unhandled exception occurred: " + e);
                        updateMessage("Error during the installation. Please try again");
                        // Rethrown so that the task fails and onFailed shows the error
                        throw e;
                    }
                }
            };
            // If ctrl is correctly initialized
            if (ctrl instanceof InstallingController installingController) {
               // Message changes arrive on the JavaFX thread, so the listener can update the label
               // directly.
               downloadTask.messageProperty().addListener((obs, oldVal, newVal) ->
                       installingController.setStepLabelText(newVal)
               );

                installingController.setLogController(logController);
            }

            // onSucceeded runs on the JavaFX thread after call returns, which lets it swap scenes.
            downloadTask.setOnSucceeded(event -> {
                try {
                    String resolvedPath = downloadTask.getValue();

                    // Load the MainController after the download was completed
                    FXMLLoader mainLoader = new FXMLLoader(getClass().getResource("/fxml/main-view.fxml"));
                    // The factory injects the shared LogController into MainController; any other
                    // controller type named in the FXML is built with its no-argument constructor,
                    // and a failure there is wrapped so that load fails.
                    mainLoader.setControllerFactory(type -> {
                        if (type == MainController.class) {
                            return new MainController(logController);
                        }
                        try {
                            return type.getDeclaredConstructor().newInstance();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });

                    Parent mainRoot = mainLoader.load();
                    MainController mainController = mainLoader.getController();
                    if (resolvedPath != null) {
                        mainController.setSyrelix_path(resolvedPath);
                    }
                    Scene mainScene = new Scene(mainRoot, 900, 700);
                    // The stage is already showing the installing scene, so no show call is needed
                    // here.
                    stage.setScene(mainScene);

                    // Captures the current width and resets it on every change, which pins the
                    // window's width for the rest of the session; unlike the other branch, no
                    // minimum size is set.
                    double fixedWidth = stage.getWidth();
                    stage.widthProperty().addListener((observable, oldWidth, newWidth) -> stage.setWidth(fixedWidth));
                    logController.generateLog("INFO", "Stage Created");
                } catch (IOException ioEx) {
                    // If loading the main view fails, surface it in the log
                    logController.generateLog("ERROR", "Cannot load main-view.fxml after install: " + ioEx);
                }
            });
            // Runs on the JavaFX thread once call rethrows; showAndWait blocks interaction with
            // the owner stage until the alert is closed.
            downloadTask.setOnFailed(event -> {
                Throwable ex = downloadTask.getException();
                logController.generateLog("ERROR", "Downloading failed: " + ex );
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Error");
                alert.setHeaderText("Scanner installation failed");
                // Falls back to a generic text when the task holds no exception.
                alert.setContentText(ex != null ? ex.getMessage() : "Unknown Error");
                alert.initOwner(stage);
                alert.showAndWait();
            });

            Thread worker = new Thread(downloadTask, "syrelix-download-task");
            // As a daemon, the thread lets the JVM exit if the window closes during a download.
            worker.setDaemon(true);
            worker.start();

        } else {
            // If there's already a command in PATH or a local copy
            // Determine resolved path for MainController
            if (hasPathCmd) {
                this.logController.generateLog("INFO","Syrelix Scanner was detected on the PATH");
            } else {
                this.logController.generateLog("INFO","Syrelix Scanner was detected locally");
            }

            String os = System.getProperty("os.name").toLowerCase();
            // A PATH command wins; otherwise the local path is picked by the OS name alone, so on
            // Windows winPath is used even if only the Unix script was detected.
            String resolvedPath = hasPathCmd ? "syrelix" : (os.contains("win") ? winPath : nixPath);

            FXMLLoader mainLoader = new FXMLLoader(getClass().getResource("/fxml/main-view.fxml"));
            mainLoader.setControllerFactory(type -> {
                if (type == MainController.class) {
                    return new MainController(logController);
                }
                try {
                    return type.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            // Unlike in the install branch, a load failure here propagates out of start as an
            // IOException.
            Parent mainRoot = mainLoader.load();
            MainController mainController = mainLoader.getController();
            mainController.setSyrelix_path(resolvedPath);

            Scene mainScene = new Scene(mainRoot, 900, 700);
            stage.setScene(mainScene);
            stage.show();
            // Set after show, the minimum size limits how far the user can shrink the window.
            stage.setMinWidth(780);
            stage.setMinHeight(600);

            this.logController.generateLog("INFO","Stage Created");
        }
    }

    public static void main(String[] args) {
        // launch creates a MainApp instance, calls start on the JavaFX application thread and
        // returns only when the application exits.
        launch(args);
    }
}
