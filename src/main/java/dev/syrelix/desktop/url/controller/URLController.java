/*
 * Opens a web address in the system browser and logs each outcome through the injected
 * LogController. sanitizeUrl normalises the input first, then openURL chooses a path from the OS
 * name. When that name contains "nux", xdg-open runs on a background thread; otherwise
 * java.awt.Desktop browses to a URI, and any failure there is logged and thrown to the caller as
 * RuntimeException.
 */
package dev.syrelix.desktop.url.controller;

import dev.syrelix.desktop.log.controller.LogController;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.concurrent.Task;

public class URLController {

	LogController logController;

	public URLController(LogController logController) {
		this.logController = logController;
	}

	private String sanitizeUrl(String url) {
		String u = url == null ? "" : url.trim();

		// If there is no "scheme://" prefix, assume HTTPS
		if (!u.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
			u = "https://" + u;
		}

		// Encode spaces only (keep #/?/& etc.)
		u = u.replace(" ", "%20");

		return u;
	}


	public void openURL(String url) {
		// The raw input is logged before it is sanitised.
		this.logController.generateLog("INFO", "Opening the URL: " + url);
		url = this.sanitizeUrl(url);
		String os = System.getProperty("os.name").toLowerCase();

		if (os.contains("nux")) {
			// The anonymous Task can only capture an effectively final variable, and url is
			// reassigned above.
			String finalUrl = url;
			Task<Void> openingUrl = new Task<Void>() {
				@Override
				protected Void call() {
					try {
						// On Linux the URL is handed to xdg-open
						new ProcessBuilder("xdg-open", finalUrl)
								.inheritIO()
								.start();
						logController.generateLog("INFO", "URL " + finalUrl + " was opened using xdg-open");
					} catch (IOException e) {
						logController.generateLog("ERROR", "URL " + finalUrl + " was not open correctly. Unhandled exceptions has been raised " + e);
						throw new RuntimeException(e);
					}
					return null;
				}
			};
			Thread t = new Thread(openingUrl, "opening-url-thread");
			t.start();
			// The task logs whether xdg-open started; a failure does not reach this caller.
			return;
		}
		try {
			if (Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.BROWSE)) {
					desktop.browse(new URI(url));
					this.logController.generateLog("INFO", "URL " + url + " was open correctly");
					return;
				} else {
					this.logController.generateLog("ERROR", "URL " + url + " was not open correctly DESKTOP does not contains BROWSE Action");
				}
			} else {
				this.logController.generateLog("ERROR", "URL " + url + " was not open correctly DESKTOP action is not supported");
			}
			// Reached when Desktop or BROWSE is unsupported. The catch below also takes
			// URISyntaxException and IOException, logs them and throws a new RuntimeException.
			throw new RuntimeException();
		} catch (Exception e) {
			this.logController.generateLog("ERROR", "URL " + url + " was not open correctly. Unhandled exceptions has been raised " + e);
			throw new RuntimeException();
		}
	}
}
