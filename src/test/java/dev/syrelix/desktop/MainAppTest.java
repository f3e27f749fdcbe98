package dev.syrelix.desktop;

import static dev.syrelix.desktop.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainAppTest {

    @TempDir
    Path home;

    @BeforeAll
    static void startFx() {
        TestSupport.startFx();
    }

    @BeforeEach
    void useTemporaryHome() {
        System.setProperty("user.home", home.toString());
    }

    private String log() throws Exception {
        try (Stream<Path> files = Files.list(home.resolve(".SyrelixLocalScanner/logs"))) {
            return files.map(f -> {
                try {
                    return Files.readString(f);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.joining());
        }
    }

    @Test
    void startWithTheScannerInstalledOpensTheMainWindow() throws Exception {
        Path scanner = home.resolve(".SyrelixLocalScanner/syrelix_scanner/syrelix");
        Files.createDirectories(scanner.getParent());
        Files.copy(Path.of("stubs/syrelix_scanner/syrelix"), scanner, StandardCopyOption.COPY_ATTRIBUTES);

        Stage stage = onFx(() -> {
            Stage s = new Stage();
            new MainApp().start(s);
            return s;
        });
        assertTrue(stage.isShowing());
        assertEquals("Syrelix Local Scanner", stage.getTitle());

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
