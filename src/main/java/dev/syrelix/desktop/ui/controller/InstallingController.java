package dev.syrelix.desktop.ui.controller;

import dev.syrelix.desktop.log.controller.LogController;
import dev.syrelix.desktop.url.controller.URLController;

import java.net.URL;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Controller FXML simple para la vista de instalación.
 * Muestra un spinner en un WebView y un texto de paso (stepLabel) que puede actualizarse
 * desde otros controladores.
 */
public class InstallingController {
  /**
   * Controlador de logs que se pasa al abrir la ayuda.
   */
  LogController logController;
  /**
   * Botón de ayuda que abre la documentación externa.
   */
  @FXML
  private Button helpBtn;
  /**
   * Etiqueta para mostrar el mensaje del paso actual de instalación.
   */
  @FXML
  private Label stepLabel;

  /**
   * WebView que muestra el spinner HTML de carga.
   */
  @FXML
  private WebView spinnerWebView;

  /**
   * Método de inicialización llamado automáticamente por JavaFX.
   * Carga el HTML del spinner dentro del WebView.
   */
  public void initialize() {
    // Load the HTML content with the spinner
    WebEngine engine = spinnerWebView.getEngine();
    // The spinner page is loaded from the classpath. requireNonNull throws immediately if the
    // resource is missing.
    URL spinnerUrl = getClass().getResource("/icons/spinner.html");
    engine.load(Objects.requireNonNull(spinnerUrl).toExternalForm());
  }

  /**
   * Abre la página de documentación de ayuda.
   *
   * @param event evento de clic del botón
   */
  @FXML
  void helpBtn_onAction(ActionEvent event) {

    // A new URLController is created per click with the injected log controller. That controller
    // is null if setLogController was never called.
    URLController urlController = new URLController(logController);
    
    urlController.openURL("https://docs.syrelix.io/syrelix-scanner-cli/syrelix-cli-overview/syrelix-scanner-gui");
  }

  /**
   * Inyecta el controlador de logs.
   *
   * @param logController instancia de LogController
   */
  public void setLogController(LogController logController) {
    this.logController = logController;
  }

  /**
   * Actualiza el texto que describe el paso actual del proceso de instalación.
   *
   * @param text texto descriptivo del paso
   */
  public void setStepLabelText(String text) {
    // This updates a live JavaFX control, so it must be called on the FX application thread.
    stepLabel.setText(text);
  }
}
