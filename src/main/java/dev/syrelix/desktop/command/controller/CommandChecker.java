package dev.syrelix.desktop.command.controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Utility class for checking command existence across different operating systems.
 * <p>
 * This class provides methods to check if a command exists and is executable in
 * the current operating system environment. It handles both simple commands
 * and fully-qualified paths.
 * </p>
 */
public class CommandChecker {

  /**
   * Checks if a command exists and is executable in the system.
   * <p>
   * For simple commands, searches the system PATH. For paths, verifies existence
   * and executability.
   * </p>
   *
   * @param command the command or path to check; null or blank yields false
   * @return true if the command exists and is executable, false otherwise
   */
  public static boolean commandExists(String command) {
    // Null or blank input is rejected before any process is started, so neither shell is ever
    // asked to resolve an empty name.
    if (command == null || command.isBlank()) {
      return false;
    }

    // Any OS name containing "win" selects the Windows branches. Every other OS is treated as
    // POSIX.
    var os = System.getProperty("os.name").toLowerCase();
    boolean isWindows = os.contains("win");

    // Path-like input is checked directly on the file system and is never resolved through PATH.
    if (isLikelyPath(command)) {
      // if it is a path, check if the file exists and is executable
      return isWindows ?
          existsAndExecutablePathWindows(command) :
          existsAndExecutablePathPosix(command);
    }
    else {
      // Call the private method to check if the command exists in the PATH
      // if it is not a path, we assume it is a command in the PATH
      return isWindows ?
          commandExistsWindows(command) :
          commandExistsLinux(command);
    }
  }

  /**
   * Checks if a command exists in PowerShell environment.
   *
   * @param command the command to check for existence
   * @return true if the command exists and is available, false otherwise
   *         (also when PowerShell cannot be run)
   */
  private static boolean commandExistsWindows(String command) {
    String escaped = escapeForPowerShellSingleQuoted(command);
    // The name sits inside a single-quoted literal, so PowerShell does not expand it. Doubled
    // quotes from the escape keep a quote in the name from closing the literal. Exit code 0 means
    // Get-Command found a match.
    String ps = "if (Get-Command -Name '" + escaped + "' -ErrorAction SilentlyContinue) { exit 0 } else { exit 1 }";
    String[] cmd = {"powershell", "-NoProfile", "-NonInteractive", "-Command", ps};
    try {
      Process process = new ProcessBuilder(cmd).start();
      // Blocks until PowerShell exits, with no timeout.
      int exit = process.waitFor();
      return exit == 0;
    }
    catch (IOException | InterruptedException e) {
      // A launch failure or an interrupted wait is reported the same way as a missing command.
      return false; // If we can't run it, assume it doesn't exist
    }
  }


  /**
   * Checks if a command exists using the Linux 'command -v' built-in.
   *
   * @param command the command to check for existence
   * @return true if the command exists and is available, false otherwise
   *         (also when bash cannot be run)
   */
  private static boolean commandExistsLinux(String command) {
    // The command itself is not run; 'command -v' only resolves it
    String[] cmd = {"bash", "-lc", "command -v '" + escapeForSingleQuotes(command) + "' >/dev/null 2>&1"};
    // The -l flag makes bash read its login startup files, so PATH is resolved as a login shell
    // would set it up.
    try {
      Process process = new ProcessBuilder(cmd).start();
      int exit = process.waitFor();
      return exit == 0;
    }
    catch (IOException | InterruptedException e) {
      return false; // If we can't run it, assume it doesn't exist
    }
  }

  /**
   * Checks if a Windows file path exists and is executable.
   * <p>
   * This method handles Windows path considerations including PATHEXT environment
   * variable and common executable extensions.
   * </p>
   *
   * @param inputPath the file path to check
   * @return true if the file exists and is executable, false otherwise
   */
  private static boolean existsAndExecutablePathWindows(String inputPath) {
    File f = new File(inputPath);
    // An existing regular file at the exact path counts as found. No executable permission is
    // checked on Windows.
    if (f.isFile()) {
      return true; // It is an existing file
    }

    // Consider the PATHEXT environment variable to find executable extensions
    // If PATHEXT is not set, use a default set of executable extensions
    String pathext = System.getenv("PATHEXT");
    String[] extensions =
        (pathext != null && !pathext.isBlank())
            ? pathext.split(";", -1)
            : new String[]{".EXE", ".BAT", ".CMD", ".COM", ".PS1"};

    // If there is already an extension, we shouldn't have come this far
    var nameUpper = inputPath.toUpperCase();
    // If the path already ends in a known extension, the exact file was missing, so no further
    // extension is appended. For example, "tool.EXE" is never probed as "tool.EXE.BAT". The name
    // is uppercased so the match ignores case against uppercase entries.
    for (String ext : extensions) {
      if (nameUpper.endsWith(ext)) {
        return false;
      }
    }

    // Iterate through extensions to find a valid executable file
    // If we find a file with the extension, return true
    for (String ext : extensions) {
      // Extensions are tried in list order and the first existing file wins, e.g. "bin\tool" then
      // "bin\tool.EXE".
      File fileWithExtension = new File(inputPath + ext);
      if (fileWithExtension.isFile()) {
        return true; // Found a file with the extension
      }
    }

    return false;
  }


  /**
   * Checks if a POSIX file path exists and is executable.
   * <p>
   * This method verifies that the file exists as a regular file and has
   * executable permissions set.
   * </p>
   *
   * @param inputPath the file path to check
   * @return true if the file exists and is executable, false otherwise
   */
  private static boolean existsAndExecutablePathPosix(String inputPath) {
    Path p = new File(inputPath).toPath();
    // Both checks must hold. A directory, or a file this process may not execute, yields false.
    return Files.isRegularFile(p) && Files.isExecutable(p);
  }

  /**
   * Determines if a string is likely a file path rather than a command name.
   * <p>
   * This method uses heuristics to identify paths by checking for common
   * path indicators such as separators, relative/absolute path markers,
   * and Windows drive patterns.
   * </p>
   *
   * @param s the string to analyze
   * @return true if the string appears to be a path, false if it seems to be a command name
   */
  private static boolean isLikelyPath(String s) {
    // Heuristic only; do not open the path here, this check is lightweight.

    // checks content of the string
    // to determine if it is a path or a command
    // contains slashes; starts with ./ ../ ~/ or has a Windows drive like C:\
    // we just check for common path indicators
    // if it contains any of these, we assume it is a path
    return s.contains("/")
        || s.contains("\\")
        || s.startsWith(".")
        || s.startsWith("~")
        || s.matches("(?i)^[a-z]:.*")
        || s.startsWith("\\\\");
  }

  /**
   * Escapes special characters in a string for safe use in Linux command contexts.
   * <p>
   * Replaces single quotes with properly escaped sequences for use within
   * single-quoted shell strings.
   * </p>
   *
   * @param s the string to escape
   * @return the escaped string safe for single-quoted contexts
   */
  private static String escapeForSingleQuotes(String s) {
    // Escape any single quotes for `bash -lc` usage
    return s.replace("'", "'\"'\"'");
  }

  /**
   * Escapes special characters in a string for safe use in PowerShell single-quoted contexts.
   * <p>
   * In PowerShell, a single quote is escaped by doubling it.
   * </p>
   *
   * @param s the string to escape
   * @return the escaped string safe for PowerShell single-quoted contexts
   */
  private static String escapeForPowerShellSingleQuoted(String s) {
    return s.replace("'", "''");
  }
}
