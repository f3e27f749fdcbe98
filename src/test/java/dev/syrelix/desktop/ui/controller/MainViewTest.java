/*
 * Loads main-view.fxml with a MainController made by a factory and drives its controls on the
 * JavaFX thread: filling the form, firing buttons and polling the results area. Scans run either
 * the script under stubs/ or a bash script written into the temporary home, so each test chooses
 * the output and exit code. The token decides the TestSupport server's answer and with it the path
 * the launch takes. fireClosingAlerts lets a button handler that waits on an alert finish, by
 * closing the alert from the test thread.
 */
package dev.syrelix.desktop.ui.controller;

import static dev.syrelix.desktop.TestSupport.onFx;
import static dev.syrelix.desktop.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelix.desktop.MainApp;
import dev.syrelix.desktop.TestSupport;
import dev.syrelix.desktop.log.controller.LogController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives main-view.fxml loaded as MainApp loads it, with the scanner stand-in from stubs/.
 */
@ExtendWith(TestSupport.class)
class MainViewTest {

    /**
     * A new empty folder for each test, used as the home, as a scan target and for the scripts.
     */
    @TempDir
    Path home;

    private FXMLLoader loader;
    private MainController controller;

    @BeforeEach
    void loadView() throws Exception {
        // Set before loading, so any path derived from the home folder points into the temporary
        // one.
        System.setProperty("user.home", home.toString());
        loader = new FXMLLoader(MainApp.class.getResource("/fxml/main-view.fxml"));
        LogController logController = new LogController();
        // The factory ignores the requested type and always returns a MainController sharing one
        // LogController; a new loader each test means fresh controls.
        loader.setControllerFactory(type -> new MainController(logController));
        controller = onFx(() -> {
            loader.load();
            MainController c = loader.getController();
            // Made absolute now, so it still resolves whatever directory the scan later runs in.
            c.setSyrelix_path(Path.of("stubs/syrelix_scanner/syrelix").toAbsolutePath().toString());
            return c;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T node(String fxId) {
        // Looks a control up by its fx:id in the loader's namespace; the cast is unchecked, so a
        // wrong type fails only where the result is used.
        return (T) loader.getNamespace().get(fxId);
    }

    private void fillForm(String location) throws Exception {
        onFx(() -> {
            // good-token is the only token the server answers 200 for; SAST is selected because a
            // launch with no scan type starts no scan.
            this.<TextField>node("tokenField").setText("good-token");
            this.<TextField>node("locationTextField").setText(location);
            this.<CheckBox>node("sastCheckbox").setSelected(true);
            return null;
        });
    }

    /** Fires the button and answers any alert it shows with OK; returns the alerts' headers. */
    private String fireClosingAlerts(String fxId) throws Exception {
        StringBuilder headers = new StringBuilder();
        // fire() runs on the JavaFX thread, and the latch opens when it returns, even if it
        // throws.
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                this.<Button>node(fxId).fire();
            } finally {
                done.countDown();
            }
        });
        // Until fire() returns, every 100 ms this closes each open dialog with OK and records its
        // header. This can only run while fire() is still pending if the handler waits on the
        // alert in a nested event loop, as showAndWait does. With no alert the result is the empty
        // string.
        while (!done.await(100, TimeUnit.MILLISECONDS)) {
            onFx(() -> {
                // The list is copied because pressing OK closes the window, which changes the live
                // list during the loop.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (w.getScene().getRoot() instanceof DialogPane pane) {
                        headers.append(pane.getHeaderText());
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                    }
                }
                return null;
            });
        }
        return headers.toString();
    }

    /** Launches a scan of the home folder through a scanner script with this body. */
    private TextArea scanWith(String body) throws Exception {
        Path scanner = home.resolve("scanner");
        // The script replaces the scanner and is made executable so it can be run directly.
        Files.writeString(scanner, "#!/bin/bash\n" + body);
        scanner.toFile().setExecutable(true);
        controller.setSyrelix_path(scanner.toString());
        fillForm(home.toString());
        // Returns without waiting for the scan to end; callers poll the results area.
        fireClosingAlerts("analyzeBtn");
        return node("resultsTextArea");
    }

    @Test
    void scanOfAFolderStreamsTheMaskedCommandAndTheScannerOutput() throws Exception {
        Path project = Files.createDirectories(home.resolve("webshop"));
        Files.writeString(project.resolve("app.js"), "console.log(1);");
        fillForm(project.toString());

        fireClosingAlerts("analyzeBtn");
        TextArea results = node("resultsTextArea");
        waitFor("the scan to end", () -> results.getText().contains("-- Command completed correctly --"));

        String text = results.getText();
        // The token is masked to its first four and last four characters around "...": good-token
        // becomes good...oken, so the full token never appears.
        assertTrue(text.contains("--token='good...oken' scan -d='" + project + "' --run='sast'"), text);
        assertFalse(text.contains("good-token"), text);
        assertTrue(text.contains("file: " + project.resolve("app.js")), text);
        assertTrue(text.contains("Scan finished"), text);
        assertFalse(text.contains("\u001B"), text);
        assertFalse(this.<Button>node("openResultsBtn").isDisabled());
        // The result URL is expected to end with the scanned folder's name, here webshop.
        assertTrue(controller.scanTaskController.getResultURL().endsWith("project=webshop"));
    }

    @Test
    void launchRefusedByTheChecksStartsNoScan() throws Exception {
        fillForm(home.resolve("missing").toString());
        // A folder that does not exist is refused with an Invalid Path alert.
        assertEquals("Invalid Path", fireClosingAlerts("analyzeBtn"));

        onFx(() -> {
            this.<TextField>node("locationTextField").setText(home.toString());
            this.<CheckBox>node("sastCheckbox").setSelected(false);
            return null;
        });
        assertEquals("", fireClosingAlerts("analyzeBtn"));

        onFx(() -> {
            this.<CheckBox>node("sastCheckbox").setSelected(true);
            // The server closes the connection without answering this token, so the check gets no
            // status and an Unexpected Error alert is expected.
            this.<TextField>node("tokenField").setText("unreachable");
            return null;
        });
        assertEquals("Unexpected Error with the token", fireClosingAlerts("analyzeBtn"));
        // After all three refusals the results stay empty and the button keeps its label, so no
        // scan began.
        assertEquals("", this.<TextArea>node("resultsTextArea").getText());
        assertEquals("Launch Scan", this.<Button>node("analyzeBtn").getText());
    }

    @Test
    void scanThatExitsWithAnErrorIsReportedAsFailed() throws Exception {
        // Exit status 1 must produce the error marker, no result URL and a disabled open-results
        // button.
        TextArea results = scanWith("echo 'Error: scan failed'\nexit 1\n");
        waitFor("the scan to end", () -> results.getText().contains("-- Error while executing the command --"));
        assertFalse(results.getText().contains("-- Command completed correctly --"), results.getText());
        assertTrue(this.<Button>node("openResultsBtn").isDisabled());
        assertEquals(null, controller.scanTaskController.getResultURL());
    }

    @Test
    void remoteSwitchesTheLabelAndDisablesBrowse() throws Exception {
        onFx(() -> {
            this.<RadioButton>node("remoteBtn").fire();
            return null;
        });
        assertEquals("Repository URL*:", this.<Text>node("locationLabel").getText());
        assertTrue(this.<Button>node("directorySearchBtn").isDisabled());
    }

    @Test
    void cancellingARunningScanLeavesNoResults() throws Exception {
        // The endless loop keeps the scan running until it is cancelled; the analyze button is
        // expected to turn into Cancel meanwhile.
        TextArea results = scanWith("while true; do echo tick; sleep 0.2; done\n");
        waitFor("the scan to run", () -> results.getText().contains("tick"));
        assertEquals("Cancel", this.<Button>node("analyzeBtn").getText());

        fireClosingAlerts("analyzeBtn");
        waitFor("the cancel", () -> results.getText().contains("-- Execution cancelled --"));
        assertTrue(this.<Button>node("openResultsBtn").isDisabled());
    }

    @Test
    void exitStopsARunningScan() throws Exception {
        onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.getRoot()));
            stage.show();
            return null;
        });
        Path pid = home.resolve("scanner.pid");
        // The script writes its own PID, then exec replaces bash with sleep under that same PID,
        // so the handle read below is the running scanner process itself.
        TextArea results = scanWith("echo $$ > '" + pid + "'\necho started\nexec sleep 300\n");
        waitFor("the scan to run", () -> results.getText().contains("started"));
        // orElseThrow fails if the process has already ended before the exit button is pressed.
        ProcessHandle scanner = ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).orElseThrow();

        fireClosingAlerts("exitBtn");
        // Pressing exit must kill the sleeping process; this polls for up to 30 seconds.
        waitFor("the scanner to stop", () -> !scanner.isAlive());
    }
}
