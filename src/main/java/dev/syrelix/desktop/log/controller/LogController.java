package dev.syrelix.desktop.log.controller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Handles generation of log files and writing entries into them.
 * Each run creates a new file named with a timestamp and allows appending messages.
 */
public class LogController {
  /**
   * Folder where log files are stored.
   */
  String folder;
  /**
   * Log file to write entries to.
   */
  File logFile;

  /**
   * Creates the controller and initializes a new log file.
   */
  public LogController() {
    // Initialize text to generate the logs
    String userHome = System.getProperty("user.home");
    // Logs go to a hidden folder under the user's home directory.
    this.folder = userHome + File.separator + ".SyrelixLocalScanner" + File.separator + "logs";

    initialize();
  }

  /**
   * Prepares the logs directory and creates a timestamped log file.
   */
  public void initialize() {

    // The timestamp has one-second resolution. Two initializations within the same second produce
    // the same name, createNewFile then returns false, and an exception is thrown.
    String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
    String fileName = folder + "/log_" + timestamp + ".log";
    File dir = new File(folder);
    if (!dir.exists()) {
      // mkdirs also creates any missing parent folders.
      if (!dir.mkdirs()) {
        throw new RuntimeException("Failed to create log directory: " + folder);
      }
    }
    logFile = new File(fileName);
    try {
      if (!logFile.createNewFile()) {
        throw new RuntimeException("Failed to create log file: " + fileName);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Appends a new entry to the current log file with a timestamp and type.
   *
   * @param type    entry type
   * @param message message to record
   */
  public void generateLog(String type, String message) {
    String logLine = String.format("%s [%s] %s%n", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), type, message);
    // The file is opened in append mode and closed after every entry, so each line reaches disk
    // immediately.
    try (FileWriter fw = new FileWriter(logFile, true)) {
      fw.write(logLine);
    } catch (IOException e) {
      // I/O failures are rethrown unchecked to the caller.
      throw new RuntimeException(e);
    }
  }
}
