/*
 * Runs the main scan window: it collects a token, a local directory or repository URL, an optional
 * application name and a set of scan types, checks them, and starts a command-line scan on a
 * background thread. The token is checked against the API 500 ms after the last edit, on a daemon
 * thread, and the result is styled on the FX thread only if no newer check has started since. The
 * analyze button builds the command in constructCommand, which checks the token again with alerts
 * and validates the other inputs, then hands it to a TaskController; a second click cancels the
 * scan. The fields api_token, running, localScan and the current task and thread references hold
 * the state these paths share.
 */
package dev.syrelix.desktop.ui.controller;

import dev.syrelix.desktop.api.controller.APIController;
import dev.syrelix.desktop.command.controller.TaskController;
import dev.syrelix.desktop.log.controller.LogController;
import dev.syrelix.desktop.url.controller.URLController;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.Pair;

public class MainController {

    /**
     * Written by isValidToken from the password field and read by constructCommand, so it holds
     * the token from the most recent check.
     */
    private String api_token;

    /**
     * Tells analyzeBtn_onAction whether a click starts a scan or cancels one; it is set once the
     * scan thread starts and cleared on cancel.
     */
    private boolean running = false;

    @FXML private ToggleGroup location_scan;
    @FXML private Button analyzeBtn;
    @FXML private Button exitBtn;
    @FXML private TextField applicationTextField;
    @FXML private CheckBox complianceCheckbox;
    @FXML private Button directorySearchBtn;
    @FXML private Button helpBtn;
    @FXML private CheckBox iacCheckbox;
    @FXML private CheckBox inventoryCheckbox;
    @FXML private RadioButton localBtn;
    @FXML private Text locationLabel;
    @FXML private TextField locationTextField;
    @FXML private CheckBox malwareCheckbox;
    @FXML private CheckBox misconfCheckbox;
    @FXML private RadioButton remoteBtn;
    @FXML private CheckBox sastCheckbox;
    @FXML private CheckBox scaCheckbox;
    @FXML private CheckBox secretsCheckbox;
    @FXML private Button openResultsBtn;
    @FXML private TextArea resultsTextArea;
    @FXML private TextField tokenField;
    @FXML private CheckBox viewCheckBox;

    private PasswordField passwordField;

    /**
     * Chooses between the directory and the repository URL checks and between the -d and -repo
     * options; set by toggleScanLocation_onAction.
     */
    private boolean localScan = true;

    Task<Integer> scanTask = null;
    private String syrelix_path;
    LogController logController;

    TaskController scanTaskController;

    /**
     * The thread of the latest token validation. validateToken compares against it so that only
     * the newest check styles the fields.
     */
    private Thread validateThread;
    private Thread scanThread;
    private Task<Void> validateTask;


    /**
     * There is no no-argument constructor, so the FXML loader cannot create this controller itself
     * and must be given an instance.
     */
    public MainController(LogController logController)
    {
            this.logController = logController;
    }

    /**
     * Must be set before a scan is built. String.format writes a null path as the text "null" at
     * the front of the command.
     */
    public void setSyrelix_path(String path)
    {
        this.syrelix_path = path;
    }

    @FXML
    private void initialize()
    {
        openResultsBtn.setDisable(true);
        resultsTextArea.setEditable(false);


        // Add a PasswordField next to the token TextField so the token can be shown or hidden

        // 1. Create PasswordField programmatically
        passwordField = new PasswordField();
        // Both fields hold one token, whichever of them is shown
        passwordField.textProperty().bindBidirectional(tokenField.textProperty());

        // Copy the prompt text
        passwordField.setPromptText(tokenField.getPromptText());

        // 2. Insert the PasswordField right after the fxml TextField in its HBox parent
        HBox parent = (HBox) tokenField.getParent();
        // The position of the original field, used so the password field appears directly after it
        // in the same row.
        int index = parent.getChildren().indexOf(tokenField);

        parent.getChildren().add(index + 1, passwordField);

        // 3. Make the PasswordField have the dimensions of the tokenField
        HBox.setHgrow(passwordField, HBox.getHgrow(tokenField));


        // 4. By default hide the tokenField and show the passwordField at the beginning
        passwordField.setVisible(true);
        // A node that is not managed takes no layout space, so only the visible field of the pair
        // fills the row.
        passwordField.setManaged(true);

        tokenField.setVisible(false);
        tokenField.setManaged(false);

        // 5. Extract the SYRELIX_TOKEN environment variable if exists
        logController.generateLog("INFO", "Extracting SYRELIX_TOKEN from Environment variable");

        // Listeners on the token fields are attached only in step 7, so this setText does not
        // start a debounced check; the explicit startValidateTask call below does.
        String syrelix_token_var = System.getenv("SYRELIX_TOKEN");
        if (syrelix_token_var != null)
        {
            tokenField.setText(syrelix_token_var);
            startValidateTask();
        }

        // 6. Add a listener to the checkbox
        viewCheckBox.selectedProperty().addListener((obs, oldVal, show) ->
        {
            // show is the new checked state. Both fields share one text through the binding, so
            // switching only changes which one is visible and focused.
            if (show)
            {
                // Checked → use TextField
                tokenField.setVisible(true);
                tokenField.setManaged(true);

                passwordField.setVisible(false);
                passwordField.setManaged(false);

                tokenField.requestFocus();
            } else
            {
                // Unchecked → use PasswordField
                tokenField.setVisible(false);
                tokenField.setManaged(false);

                passwordField.setVisible(true);
                passwordField.setManaged(true);

                passwordField.requestFocus();
            }
        });

        //7. Create listeners for the login tokens
        PauseTransition pause = new PauseTransition(Duration.millis(500));
        // The binding means one edit changes both text properties, so both listeners fire. Each
        // restarts the same PauseTransition, so a validation runs once, 500 ms after the last
        // keystroke.
        tokenField.textProperty().addListener((obs, oldText, newText) ->
        {
            handleTyping();
            pause.setOnFinished(e -> startValidateTask());
            pause.playFromStart();
        });

        passwordField.textProperty().addListener((obs, oldText, newText) ->
        {
            handleTyping();
            pause.setOnFinished(e -> startValidateTask());
            pause.playFromStart();
        });

        // 8. Create listener for the Path/URL field
        locationTextField.focusedProperty().addListener( (obs, oldVal, newVal) ->
        {
            // The listener runs on both focus gain and focus loss. An empty field is left
            // unstyled, so clearing it never turns it red.
            if (locationTextField.getText().isEmpty())
                return;

            // Chooses the path check or the URL check from the current scan mode. A valid entry
            // has both style classes removed.
            if (this.localScan && isNotValidPath())
                locationTextField.getStyleClass().add("textfield-red");
            else if (!this.localScan && isNotValidURL())
                locationTextField.getStyleClass().add("textfield-red");
            else
                locationTextField.getStyleClass().removeAll("textfield-green", "textfield-red");
        });
    }

    /**
     * Called on the FX thread, from initialize and from the pause timer. Any check still running
     * is cancelled and its thread interrupted before a new daemon thread starts, so rapid edits do
     * not pile up API calls.
     */
    private void startValidateTask()
    {
        if (validateTask != null && validateTask.isRunning())
        {
            validateTask.cancel();
            if (validateThread != null && validateThread.isAlive())
                validateThread.interrupt();
        }

        validateTask = new Task<>()
        {
            @Override
            protected Void call()
            {
                // Exits early if the task was cancelled before it got a thread, which avoids a
                // needless API call.
                if (isCancelled() || Thread.currentThread().isInterrupted())
                    return null;

                validateToken();
                return null;
            }
        };

        // Assigned before start, so the runLater callback in validateToken sees this thread as the
        // current one until a newer check replaces it.
        validateThread = new Thread(validateTask, "syrelix-validate-task");
        validateThread.setDaemon(true);
        validateThread.start();
    }

    private void handleTyping()
    {
        // Removes any earlier verdict so stale green or red does not stay on a token that is being
        // edited.
        tokenField.getStyleClass().removeAll("textfield-green", "textfield-red");
        passwordField.getStyleClass().removeAll("textfield-green", "textfield-red");
    }


    /**
     * Runs on the validation thread and passes false to isValidToken, so no alert dialog is opened
     * off the FX thread.
     */
    private void validateToken()
    {
        logController.generateLog("INFO", "Validating token");

        boolean isTokenValid;
        try
        {
            isTokenValid = isValidToken(false);

        } catch (Exception e)
        {
            // Any runtime failure during the check counts as an invalid token and turns the fields
            // red.
            isTokenValid = false;
        }

        // The fields are styled on the FX thread, and only by the latest validation: one that a
        // newer validation replaced leaves its verdict unshown.
        final boolean valid = isTokenValid;
        // The thread identity is captured here because the FX-thread callback runs later, possibly
        // after validateThread has moved to a newer check.
        final Thread validation = Thread.currentThread();
        Platform.runLater(() ->
        {
            if (validation != validateThread)
                return;
            // Clears both classes before adding one, so the fields never hold green and red
            // together.
            handleTyping();
            if (valid)
            {
                logController.generateLog("INFO", "Token is valid");
                tokenField.getStyleClass().add("textfield-green");
                passwordField.getStyleClass().add("textfield-green");
            }
            else
            {
                logController.generateLog("INFO", "Token is not valid");
                tokenField.getStyleClass().add("textfield-red");
                passwordField.getStyleClass().add("textfield-red");
            }
        });
    }

    private boolean isNotValidPath()
    {
        Path path = Paths.get(locationTextField.getText());
        // An empty string converts to a path for the working directory, which exists, so the
        // equality test is what rejects an empty field.
        return (!Files.exists(path) || Objects.equals(locationTextField.getText(), ""));
    }

    private boolean isNotValidURL()
    {
        try
        {
            // The URL constructor rejects text with no known protocol, such as "host/org/repo";
            // toURI further rejects syntax a URI does not allow, such as a space.
            new URL(locationTextField.getText()).toURI();
            return false;
        } catch (Exception e)
        {
            return true;
        }
    }

    private boolean isValidAppName()
    {
        // Accepts 0 to 256 letters, digits, underscores, hyphens, spaces and slashes across the
        // whole text. "my-app v2" passes and "app:1" fails; an empty name passes.
        return applicationTextField.getText().matches("[a-zA-Z0-9_\\- /]{0,256}");
    }

    /**
     * Alerts are shown only when launch_alerts is true, so callers off the FX thread must pass
     * false. Returns true only when the API result key is 0.
     */
    private boolean isValidToken(boolean launch_alerts)
    {
        APIController apiController = new APIController();
        // Both token fields share one text through the binding, so reading the password field gets
        // whatever was typed in either.
        api_token = passwordField.getText();

        int token_valid;
        String response_body;

        try
        {
            Pair<Integer, String> api_token_results = apiController.checkAPIToken(api_token);
            // Key 0 is logged as 200 OK and key 1 as 401 Unauthorized; any other key falls through
            // to the unexpected-response branch.
            token_valid = api_token_results.getKey();
            response_body = api_token_results.getValue();
        } catch (IOException | InterruptedException e)
        {
            logController.generateLog("ERROR", "Exception launched during api communication");
            // Handled below as an unexpected response: "invalid", with an alert when launch_alerts
            // is set.
            token_valid = -1;
            // -1 matches neither known code, so a network failure or interrupt takes the
            // unexpected-response path, and the exception text becomes the body shown.
            response_body = e.toString();
        }

        if (token_valid == 0)
        {
            logController.generateLog("INFO", "API return 200 OK");
            return true;
        }

        // If the token is invalid or expired and the launch_alert boolean is true, we launch the alert
        if (token_valid == 1)
        {
            logController.generateLog("INFO", "API return 401 Unauthorized");

            if (launch_alerts)
            {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Invalid Token");
                alert.setHeaderText("Invalid Token");
                alert.setContentText("The token that has been provided is invalid or has expired. Please check the validity of this token");

                // The alert dialog has its own window, and it gets the application logo as its
                // icon.
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/icons/only-logo.png"))));

                alert.showAndWait();
            }
            return false;
        }


        // If anything else is returned, we interpreted as an unknown error

        logController.generateLog("WARNING", "API return an unexpected response" + response_body);
        if (launch_alerts)
        {

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Unexpected Error");
            alert.setHeaderText("Unexpected Error with the token");
            alert.setContentText("An unexpected error with the token has occurred. Please try again or reload the application.\n" + response_body);

            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/icons/only-logo.png"))));

            alert.showAndWait();
        }
        return false;
    }

    private String constructCommand()
    {
        // If the Checking of the token is not successful, we return no command
        if (!isValidToken(true))
            return null;

        // Construct command
        String command = String.format("%s --token=%s scan ", syrelix_path, quoteArgument(api_token));

        // Verify that the Path is valid
        if (localScan && isNotValidPath())
        {
            // The location field turns red here as well as in the alert, so the failing input
            // stays marked after the dialog closes.
            locationTextField.getStyleClass().add("textfield-red");

            logController.generateLog("INFO", "Introduced Path is not valid");
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Invalid Path");
            alert.setHeaderText("Invalid Path");
            alert.setContentText("The provided path does not exists or is not accessible.");

            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/icons/only-logo.png"))));

            alert.showAndWait();
            return null;
        }

        // Verify that the URL is valid
        if (!localScan && isNotValidURL())
        {
            logController.generateLog("INFO", "Introduced URL is not valid");
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Invalid Repository URL");
            alert.setHeaderText("Invalid Repository URL");
            alert.setContentText("The provided Repository URL is not a valid URL.");

            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/icons/only-logo.png"))));

            alert.showAndWait();
            return null;
        }

        // Verify that the name is valid

        if (!isValidAppName())
        {
            logController.generateLog("INFO", "Introduced Name is not valid");
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Invalid Application Name");
            alert.setHeaderText("Invalid Application Name");
            alert.setContentText("The provided Application Name contains invalid characters.");

            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/icons/only-logo.png"))));

            alert.showAndWait();
            return null;
        }
        // Remove locationTextField red style
        locationTextField.getStyleClass().removeAll("textfield-green", "textfield-red");




        boolean sast = sastCheckbox.isSelected();
        boolean sca = scaCheckbox.isSelected();
        boolean malware = malwareCheckbox.isSelected();
        boolean iac = iacCheckbox.isSelected();
        boolean secrets = secretsCheckbox.isSelected();
        boolean compliance = complianceCheckbox.isSelected();
        boolean inventory = inventoryCheckbox.isSelected();
        boolean misconf = misconfCheckbox.isSelected();

        // With no scan type selected it returns null without an alert, so the click does nothing.
        if (!(sast || sca || malware || iac || secrets || compliance || inventory || misconf))
           return null;

        // Add Path/URL of local/remote scan
        if (localScan)
        {
            // A local scan passes the directory with -d and a remote scan passes the URL with
            // -repo, each value quoted as one argument.
            command += String.format("-d=%s ", quoteArgument(locationTextField.getText()));
        } else
        {
            command += String.format("-repo=%s ", quoteArgument(locationTextField.getText()));
        }

        // (Optional) Add application name
        if (!Objects.equals(applicationTextField.getText(), ""))
        {
            // The name is added only when the field is non-empty; the empty name passes
            // isValidAppName, so this test is what omits it.
            command += String.format("-n=%s ", quoteArgument(applicationTextField.getText()));
        }

        // Add Run arguments according to checked
        StringBuilder runArgs = new StringBuilder();
        runArgs.append("--run='");
        if (sast) runArgs.append("sast,");
        // One checkbox enables two run entries.
        if (sca) runArgs.append("deps,suspectdeps,");
        if (malware) runArgs.append("malware,");
        if (iac) runArgs.append("iac,");
        if (secrets) runArgs.append("secrets,");
        if (compliance) runArgs.append("compliance,");
        if (inventory) runArgs.append("inventory,");
        if (misconf) runArgs.append("misconf,");

        // Erase last ','
        if (runArgs.charAt(runArgs.length() - 1) == ',')
            runArgs.deleteCharAt(runArgs.length() - 1);

        // Add the ' char
        runArgs.append("' ");

        command += runArgs.toString();
        return command;
    }

    /**
     * Wraps the value in single quotes and rewrites each inner quote as '\'' (close, escaped
     * quote, reopen), which is POSIX shell syntax for a literal quote. For example it's becomes
     * 'it'\''s'.
     */
    private static String quoteArgument(String value)
    {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @FXML
    void analyzeBtn_onAction(ActionEvent event)
    {
        // When running is false this click starts a scan; otherwise it cancels the live scan, or
        // resets the flag and calls itself again if the last scan has already ended.
        if (!running)
        {
            // A new TaskController is made on each start attempt, before the command is built.
            scanTaskController = new TaskController();

            // Construct the command
            logController.generateLog("INFO", "Building Scan command");
            String command = constructCommand();

            if (command == null)
                return;

            logController.generateLog("INFO", "Launching Scan");

            // Extract the name
            String name = "";
            if (!Objects.equals(applicationTextField.getText(), ""))
            {
                name = applicationTextField.getText();
            } else if (localScan)
            {
                // Uses the last path element as the name. For example, /home/u/proj gives proj. A
                // root folder has none and keeps the empty name.
                name = Objects.toString(Paths.get(locationTextField.getText()).getFileName(), "");
            } else
            {
                String url = locationTextField.getText();
                String regex = ".*/([^/]+/[^/]+)$";
                Matcher m = Pattern.compile(regex).matcher(url);
                if (m.find())
                    name = m.group(1);
            }

            scanTask = scanTaskController.createCommandTask(command, resultsTextArea, analyzeBtn, openResultsBtn, name);
            // A daemon thread, so a scan thread alone does not keep the JVM running after the
            // window closes.
            scanThread = new Thread(scanTask, "syrelix-scan-task");
            scanThread.setDaemon(true);
            scanThread.start();
            running = true;
        }
        else
        {
            if (scanTask != null && scanTask.isRunning())
            {
                logController.generateLog("INFO", "Cancelling Scan");
                // The true argument interrupts the scan thread as well as marking the task
                // cancelled.
                scanTask.cancel(true);
                analyzeBtn.setText("Launch Scan");
                running = false;
            }
            else
            {
                running = false;
                // The old scan finished or never ran, so with running cleared the recursive call
                // takes the start branch and builds a new scan from this click.
                analyzeBtn_onAction(event);
            }
        }
    }

    @FXML
    void helpBtn_onAction(ActionEvent event)
    {
        URLController urlController = new URLController(logController);
        urlController.openURL("https://docs.syrelix.io/syrelix-scanner-cli/syrelix-cli-overview/syrelix-scanner-gui");
    }

    @FXML
    void directorySearchBtn_onAction(ActionEvent event)
    {
        logController.generateLog("INFO", "Choosing directory from Explorer");
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select a directory");

        File home = new File(System.getProperty("user.home"));
        // The home directory becomes the starting folder only if it exists as a directory;
        // otherwise the chooser uses its own default.
        if (home.exists() && home.isDirectory())
        {
            chooser.setInitialDirectory(home);
        }

        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // Blocks until the dialog closes. A cancelled dialog returns null and leaves the field
        // unchanged.
        File folder = chooser.showDialog(stage);

        if (folder != null)
        {
            locationTextField.setText(folder.getAbsolutePath());
        }
    }

    @FXML
    void openResultsBtn_onAction(ActionEvent event)
    {
        logController.generateLog("INFO", "Trying to open the results URL");

        // The checks go from least to most progress: never started, still running, ended without
        // success, then the result URL is opened.
        if (scanTask == null)
        {
            logController.generateLog("INFO", "Scan Task was not launched (Task is null)");
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Scan Not Started");
            alert.setHeaderText("Results Unavailable");
            alert.setContentText("The scan results cannot be displayed because the scan process has not started yet. Please start the scan before checking the results.");

            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/icons/only-logo.png"))));

            alert.showAndWait();
        }
        else if (!scanTask.isDone())
        {
            logController.generateLog("INFO", "Scan Task is not Done. Please wait until the scan finishes.");
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Scan In Progress");
            alert.setHeaderText("Results Unavailable");
            alert.setContentText("The scan is still running. The results will be available once the process is complete. Please wait until the scan finishes.");

            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/icons/only-logo.png"))));

            alert.showAndWait();
        }
        else if(scanTask.getState() != Worker.State.SUCCEEDED )
        {
            logController.generateLog("INFO", "The scan task has failed or it was cancelled. Please retry the scan.");
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Scan Unsuccessful");
            alert.setHeaderText("Results Unavailable");
            alert.setContentText("The scan did not complete successfully. Results are unavailable at this time. Please try to scan again later.");

            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/icons/only-logo.png"))));

            alert.showAndWait();
        }
        else
        {
            URLController urlController = new URLController(logController);
            // The URL comes from the controller that created the scan task; this branch is reached
            // only once the task is SUCCEEDED.
            urlController.openURL(scanTaskController.getResultURL());
        }
    }

    @FXML
    void toggleScanLocation_onAction(ActionEvent event)
    {
        // Both radio buttons call this handler, so the event source tells them apart. Each switch
        // clears the field, since a path and a URL are not interchangeable.
        if (event.getSource() == localBtn)
        {
            logController.generateLog("INFO", "Changing to local Scan");
            localScan = true;
            locationLabel.setText("Directory Path*:");
            locationTextField.clear();
            directorySearchBtn.setDisable(false);

        } else if (event.getSource() == remoteBtn)
        {
            logController.generateLog("INFO", "Changing to remote Scan");
            localScan = false;
            locationLabel.setText("Repository URL*:");
            locationTextField.clear();
            // The directory chooser applies only to local scans, so it is disabled in remote mode.
            directorySearchBtn.setDisable(true);

        }
    }

    @FXML
    void exitBtn_onAction(ActionEvent event)
    {
        // Interrupts any background work before closing the window. Both threads are daemons, so
        // they cannot keep the JVM alive either way. Cancelling the scan also stops its process,
        // which would otherwise outlive the window.
        if (validateThread != null && validateThread.isAlive())
            validateThread.interrupt();
        if (scanThread != null && scanThread.isAlive())
            scanThread.interrupt();
        if (scanTask != null)
            scanTask.cancel(true);

        // The stage is found through the clicked button's scene, so closing it closes the window
        // that holds this controller's controls.
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }
}
