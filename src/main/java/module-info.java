/**
 * Declares the JavaFX and platform dependencies, and opens the controller package so FXML can
 * inject controller fields.
 */
module dev.syrelix.desktop {
    requires javafx.controls;
    requires javafx.graphics;
    requires javafx.fxml;
    requires java.net.http;
    requires java.desktop;
    requires javafx.web;
    exports dev.syrelix.desktop;
    exports dev.syrelix.desktop.ui.controller;
    exports dev.syrelix.desktop.log.controller;
    opens dev.syrelix.desktop.ui.controller to javafx.fxml;
}
