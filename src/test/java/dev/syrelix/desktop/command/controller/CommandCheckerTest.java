/*
 * Checks CommandChecker.commandExists against a command on the PATH, an executable file and a
 * plain file given by path, an unknown name and a blank string.
 */
package dev.syrelix.desktop.command.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandCheckerTest {

    @Test
    void findsCommandsOnThePathAndExecutableFilesOnly(@TempDir Path dir) throws Exception {
        // Created with mode rwxr-xr-x so it is executable; notes.txt gets default permissions and
        // is expected to be refused.
        Path executable = Files.createFile(dir.resolve("syrelix"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
        Path plain = Files.createFile(dir.resolve("notes.txt"));

        // bash must be on the PATH of the machine that runs the test.
        assertTrue(CommandChecker.commandExists("bash"));
        assertTrue(CommandChecker.commandExists(executable.toString()));
        assertFalse(CommandChecker.commandExists(plain.toString()));
        assertFalse(CommandChecker.commandExists("no-such-command-syrelix"));
        assertFalse(CommandChecker.commandExists(" "));
    }
}
