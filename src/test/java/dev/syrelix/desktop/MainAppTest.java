/*
 * Starts MainApp on the JavaFX thread with user.home pointed at a fresh temporary folder, and
 * checks three start-up paths: installing the scanner from the release zip that TestSupport
 * serves, a failed download answered with 404, and a start with the scanner already in place. Each
 * test then reads the log files the app writes under that folder. TestSupport.release is static
 * state shared with the server, so a test that downloads must set it before calling start().
 */
package dev.syrelix.desktop;

import static dev.syrelix.desktop.TestSupport.onFx;
import static dev.syrelix.desktop.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(TestSupport.class)
class MainAppTest {

    /**
     * JUnit gives each test a new empty folder, so every test starts with no scanner installed and
     * no logs.
     */
    @TempDir
    Path home;

    @BeforeEach
    void useTemporaryHome() {
        // The assertions look for the scanner and the logs under this folder, so it has to be set
        // before start() runs.
        System.setProperty("user.home", home.toString());
    }

    private String log() throws Exception {
        // Joins every file in the logs folder into one string, so a check passes whichever log
        // file holds the line; Files.list throws if the folder was never created.
        try (Stream<Path> files = Files.list(home.resolve(".SyrelixLocalScanner/logs"))) {
            return files.map(f -> {
                try {
                    return Files.readString(f);
                } catch (Exception e) {
                    // Files.readString throws a checked IOException, which a lambda passed to map
                    // cannot throw, so it is wrapped.
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.joining());
        }
    }

    private Stage start() throws Exception {
        // MainApp.start must run on the JavaFX thread; onFx returns the stage once start returns,
        // and fails if start throws.
        return onFx(() -> {
            Stage s = new Stage();
            new MainApp().start(s);
            return s;
        });
    }

    @Test
    void firstRunInstallsTheScannerFromTheReleaseThenOpensTheMainWindow() throws Exception {
        // The zip has one entry, syrelix_scanner/syrelix, holding the script's bytes; the test
        // expects it to land at .SyrelixLocalScanner/syrelix_scanner/syrelix, the entry path under
        // the install folder.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("syrelix_scanner/syrelix"));
            out.write(Files.readAllBytes(Path.of("stubs/syrelix_scanner/syrelix")));
        }
        // The server's release handler reads this field for each request, so it must be set before
        // start() triggers the download.
        TestSupport.release = zip.toByteArray();

        Stage stage = start();
        // The main window is recognised by its analyze button, polled every 100 ms for up to 30
        // seconds.
        waitFor("the main window", () -> stage.getScene().lookup("#analyzeBtn") != null);
        onFx(() -> {
            stage.close();
            return null;
        });
        // The zip entry carries only bytes and no file mode, so this passes only if installation
        // marks the file executable itself.
        assertTrue(Files.isExecutable(home.resolve(".SyrelixLocalScanner/syrelix_scanner/syrelix")));
        String log = log();
        assertTrue(log.contains("[INFO] Scanner Installation was completed correctly"), log);
    }

    private DialogPane alert() {
        // Returns the first open window whose scene root is a DialogPane, as an Alert's is, or
        // null when none is open; it is called only on the JavaFX thread through onFx or waitFor.
        return Window.getWindows().stream().map(w -> w.getScene().getRoot())
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
    }

    @Test
    void failedDownloadShowsTheErrorAndIsLogged() throws Exception {
        // Null makes the server answer 404; the log check expects the failure to surface as a
        // FileNotFoundException.
        TestSupport.release = null;

        Stage stage = start();
        waitFor("the error alert", () -> alert() != null);
        onFx(() -> {
            assertEquals("Scanner installation failed", alert().getHeaderText());
            ((Button) alert().lookupButton(ButtonType.OK)).fire();
            assertEquals("Error during the installation. Please try again",
                    ((Label) stage.getScene().lookup("#stepLabel")).getText());
            assertTrue(stage.getScene().lookup("#analyzeBtn") == null);
            stage.close();
            return null;
        });
        String log = log();
        assertTrue(log.contains("[ERROR] Unhandled exception occurred: java.io.FileNotFoundException"), log);
        assertFalse(log.contains("Scanner Installation was completed correctly"), log);
    }

    @Test
    void startWithTheScannerInstalledOpensTheMainWindow() throws Exception {
        // An executable already at the install path is expected to skip the download;
        // COPY_ATTRIBUTES keeps the source file's executable permission.
        Path scanner = home.resolve(".SyrelixLocalScanner/syrelix_scanner/syrelix");
        Files.createDirectories(scanner.getParent());
        Files.copy(Path.of("stubs/syrelix_scanner/syrelix"), scanner, StandardCopyOption.COPY_ATTRIBUTES);

        Stage stage = start();
        // No waitFor here: start() alone is expected to have shown the window.
        assertTrue(stage.isShowing());
        assertEquals("Syrelix Local Scanner", stage.getTitle());

        // The help press is checked only through the log line naming the URL it opens; exit is
        // expected to hide the stage.
        onFx(() -> {
            ((Button) stage.getScene().lookup("#helpBtn")).fire();
            ((Button) stage.getScene().lookup("#exitBtn")).fire();
            return null;
        });
        assertFalse(stage.isShowing());
        String log = log();
        assertTrue(log.contains("[INFO] Syrelix Scanner was detected locally"), log);
        assertTrue(log.contains("Opening the URL: https://docs.syrelix.io/"), log);
        assertTrue(log.contains("[INFO] Stage Created"), log);
    }
}
