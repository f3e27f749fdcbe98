package dev.syrelix.desktop.command.controller;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

/**
 * Controller responsible for executing shell/PowerShell commands in background tasks
 * and streaming their output to the UI in real time. It also builds the results URL
 * and manages enabling/disabling of related UI controls.
 */
public class TaskController {

  // GUI items
  // These items are used to interact with the GUI
  // They are set when creating the task
  TextArea resultsTextArea;
  /**
   * These fields are overwritten on every createCommandTask call and are read by the callbacks of
   * the task that call returns.
   */
  Button analyzeBtn;

  /**
   * Returns the last known results URL built after a successful execution.
   *
   * @return the URL pointing to the Syrelix dashboard project results
   */
  public String getResultURL() {
    // Null until a task succeeds, and reset to null whenever a new task is created.
    return resultURL;
  }

  /**
   * Stores the URL to view execution results for the target.
   */
  String resultURL;
  Button openResultsBtn;
  /**
   * Replaces the token value in commands of the form --token=XX (with or without quotes)
   * for display purposes. Long tokens are shortened as prefix...suffix.
   */
  private String maskToken(String command) {
    // Matches --token=VALUE, --token='VALUE', --token="VALUE"
    Pattern p = Pattern.compile("(--token=)(['\"]?)([^\\s'\"]+)(\\2)");
    // Group 2 captures an optional quote and \2 requires the same quote to close it. A value with
    // mismatched quotes is therefore not matched and stays as written.
    Matcher m = p.matcher(command);
    StringBuilder sb = new StringBuilder();

    while (m.find()) {
      String token = m.group(3);
      // Values longer than 8 characters keep their first and last 4, e.g. "abcdefghijkl" becomes
      // "abcd...ijkl". Values of 8 or fewer characters are shown unchanged.
      String masked = token.length() > 8
              ? token.substring(0, 4) + "..." + token.substring(token.length() - 4)
              : token;
      String replacement = m.group(1) + m.group(2) + masked + m.group(2);
      // quoteReplacement keeps a "$" or "\" in the token from being read as a group reference.
      m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Creates and returns a Task that runs the provided command and streams its output.
   * Also prepares the UI state (disables controls, clears the results area and shows a masked command line).
   */
  public Task<Integer> createCommandTask(String command, TextArea textarea, Button scanBtn, Button resultBtn, String name) {
    this.analyzeBtn = scanBtn;
    this.resultsTextArea = textarea;
    this.openResultsBtn = resultBtn;
    // Stays disabled until succeeded() re-enables it, so cancelled or failed runs never expose a
    // results link.
    this.openResultsBtn.setDisable(true);

    var os = System.getProperty("os.name").toLowerCase();

    // Clear text area
    resultsTextArea.clear();
    resultsTextArea.setStyle("-fx-font-family: 'Lucida Console';-fx-font-size: 12;");
    // Only the masked form is shown in the UI. The unmasked command is what actually runs.
    resultsTextArea.appendText(maskToken(command) + System.lineSeparator() + System.lineSeparator());
    analyzeBtn.setText("Cancel");
    // Cleared so a URL from an earlier run is not returned when this run fails or is cancelled.
    resultURL = null;

    if (os.contains("win")) {
      return createCommandTaskWindows(command, name);
    } else {
      return createCommandTaskLinux(command, name);
    }
  }

  /**
   * Builds a Task to run the command under Windows PowerShell.
   * ANSI color sequences are stripped before writing to the UI for readability.
   */
  private Task<Integer> createCommandTaskWindows(String command, String name){
    Task<Integer> task = new Task<>() {
      // Kept on the task so that cancelled() can stop it while call() waits for output
      volatile Process process;

      @Override
      protected Integer call() throws Exception {
        // The whole string goes to PowerShell as a script, so PowerShell parses it, not Java.
        // "Bypass" lets scripts run regardless of the local execution policy.
        ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", command);
        // With stderr merged, one reader drains everything. Otherwise an unread stderr pipe could
        // fill up and block the child process.
        pb.redirectErrorStream(true); // Redirect stderr to stdout
        process = pb.start();

        boolean cancelled = false;
        // The reader is automatically closed at the end of the try-with-resources block.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          while ((line = reader.readLine()) != null) {
            // Checks if the task has been cancelled or the thread interrupted
            if (isCancelled() || Thread.currentThread().isInterrupted()) {
              cancelled = true;
              process.destroyForcibly();
              // Restores interruption state of the thread
              if (Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
              }
              break;
            }
            // Remove the color sequences from the output
            String l = line.replaceAll("\u001B\\[[;\\d]*m", "");
            // Append to the text area in the UI thread
            if (resultsTextArea != null) {
              // The TextArea may only be modified on the FX application thread. The lambda
              // captures "l", a fresh effectively final string for each line.
              Platform.runLater(() -> {
                resultsTextArea.appendText(l + System.lineSeparator());
                // Scroll to the end   
                resultsTextArea.positionCaret(resultsTextArea.getText().length());
              });
            }
          }
        }
        // If the process was cancelled, return error
        if (cancelled) {
          // -1 is returned for both cancellation and interruption.
          return -1;
        }
        // Wait for the process to finish and get the exit code
        // Use waitFor() to wait for the process to finish
        try {
          // Ensure the process finishes
          // Reached only after the output stream has ended.
          return process.waitFor();
        } catch (InterruptedException ie) {
          // If the thread was interrupted, handle it
          process.destroyForcibly();
          Thread.currentThread().interrupt();
          return -1;
        }
      }

      protected void succeeded() {
        // Runs on the FX thread whenever call() returns. A non-zero exit code is a failed run and
        // is reported as failed() reports it, with no results URL and the results button disabled.
        if (getValue() != 0) {
          failed();
          return;
        }
        resultURL = "https://in.syrelix.io/dashboard/risks/all-risks?project=" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        // Activa los botones
        analyzeBtn.setText("Launch Scan");
        // Informa al usuario de la finalización de la tarea
        resultsTextArea.appendText("\n-- Command completed correctly --\n");

        openResultsBtn.setDisable(false);
      }

      // if the task fails, this method is called
      // and it shows a message to the user
      protected void failed() {
        // Reached when call() throws, e.g. when the process cannot be started, and from
        // succeeded() for a non-zero exit code. The results button stays disabled.
        analyzeBtn.setText("Launch Scan");
        resultsTextArea.appendText("\n-- Error at executing the command --\n");
      }
      
      // if the task is cancelled, this method is called
      // and it shows a message to the user
      @Override
      protected void cancelled() {
        // call() may be blocked waiting for output that never comes; stopping the process ends it
        if (process != null) {
          process.destroyForcibly();
        }
        analyzeBtn.setText("Launch Scan");
        resultsTextArea.appendText("\n-- Execution Cancelled --\n");
      }

    };
    return task;
  }

  /**
   * Builds a Task to run the command under /bin/bash -lc.
   * Streams stdout/stderr to the UI and returns the process exit code.
   */
  private Task<Integer> createCommandTaskLinux(String command, String name){
    Task<Integer> task = new Task<>() {
      // Kept on the task so that cancelled() can stop it while call() waits for output
      volatile Process process;

      @Override
      protected Integer call() throws Exception {
        // -l loads the login profile, so the environment matches a login shell. -c runs the string
        // as a bash script.
        ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-lc", command);
        pb.redirectErrorStream(true); // Redirect stderr to stdout
        process = pb.start();

        boolean cancelled = false;
        // The reader is automatically closed at the end of the try-with-resources block.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          // Same streaming, cancellation and color-stripping rules as the Windows task.
          while ((line = reader.readLine()) != null) {
            // Checks if the task has been cancelled or the thread interrupted
            if (isCancelled() || Thread.currentThread().isInterrupted()) {
              cancelled = true;
              process.destroyForcibly();
              // Restores interruption state of the thread
              if (Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
              }
              break;
            }
            // Remove the color sequences from the output
            String l = line.replaceAll("\u001B\\[[;\\d]*m", "");
            // Append to the text area in the UI thread
            if (resultsTextArea != null) {
              Platform.runLater(() -> {
                resultsTextArea.appendText(l + System.lineSeparator());
                // Scroll to the end    
                resultsTextArea.positionCaret(resultsTextArea.getText().length());
              });
            }
          }
        }
        // If the process was cancelled, return error
        if (cancelled) {
          return -1;
        }
        // Wait for the process to finish and get the exit code
        // Use waitFor() to wait for the process to finish
        try {
          // Ensure the process finishes
          return process.waitFor();
        } catch (InterruptedException ie) {
          // If the thread was interrupted, handle it
          process.destroyForcibly();
          Thread.currentThread().interrupt();
          return -1;
        }
      }

      protected void succeeded() {
        // As on Windows, a non-zero exit code is reported as failed.
        if (getValue() != 0) {
          failed();
          return;
        }
        resultURL = "https://in.syrelix.io/dashboard/risks/all-risks?project=" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        // Activa los botones
        analyzeBtn.setText("Launch Scan");
        // Informa al usuario de la finalización de la tarea
        resultsTextArea.appendText("\n-- Command completed correctly --\n");

        openResultsBtn.setDisable(false);
      }

      // if the task fails, this method is called
      // and it shows a message to the user
      protected void failed() {
        analyzeBtn.setText("Launch Scan");
        resultsTextArea.appendText("\n-- Error while executing the command --\n");
      }
      
      // if the task is cancelled, this method is called
      // and it shows a message to the user
      @Override
      protected void cancelled() {
        // call() may be blocked waiting for output that never comes; stopping the process ends it
        if (process != null) {
          process.destroyForcibly();
        }
        analyzeBtn.setText("Launch Scan");
        resultsTextArea.appendText("\n-- Execution cancelled --\n");
      }

    };
    return task;
  }

}
