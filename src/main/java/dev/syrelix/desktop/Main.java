/*
 * Delegates startup straight to MainApp's main, which launches the JavaFX application.
 */
package dev.syrelix.desktop;

public class Main {
    public static void main(String[] args) {
        MainApp.main(args);
    }
}
