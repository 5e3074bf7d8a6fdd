package com.zalronix.bsl.runtime;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.zalronix.sound.SoundManager;
import com.zalronix.sound.JournalManager;
import com.zalronix.ui.UiHelper;

/**
 * Central sink for robot Print and Alert output.
 *
 * <p>1. Print - written to the log file only (Trading\Logs) via JournalManager. No window, no sound.
 * 2. Alert - written to the trade journal, an alert sound is played (at most one a second) and a row is appended to the non-modal
 * Robot Alerts window, which opens on its own on the first alert.
 *
 * <p>Protection against spam: per robot and symbol, at most 10 print-lines and 5 alerts per second (the excess is counted and reported once).
 *
 * <p>The window is always updated on the JavaFX thread.
 */
public final class RobotAlerts {

	/**
	 * The limits count per throttle key, which combines kind, robot and symbol, so the same robot
	 * on two symbols gets two separate budgets.
	 */
	private static final int PRINT_LIMIT  = 10; // print-lines per second, per robot
	private static final int ALERT_LIMIT  = 5;  // alerts per second, per robot
	private static final int MAX_ALERT_ROWS = 500;

	private static final ConcurrentHashMap<String, Throttle> printThrottles = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, Throttle> alertThrottles = new ConcurrentHashMap<>();
	private static volatile long lastAlertMillis = 0;

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

	private RobotAlerts() {
	}

	/** Print - log file only, never opens a window. Throttled to 10/sec per robot (overflow counted). */
	public static void print(String kind, String robot, String symbol, String message) {
		// Null parts become empty strings, so a null and an empty robot or symbol share one
		// throttle.
		String key = throttleKey(kind, robot, symbol);
		Throttle throttle = printThrottles.computeIfAbsent(key, k -> new Throttle());
		int dropped = throttle.tryAcquire(PRINT_LIMIT);
		String who = sourceLabel(robot, symbol);
		// The dropped count is reported once, ahead of the first line let through after the drops;
		// the dropped lines themselves are not written here.
		if (dropped > 0) {
			writeLog(who + ": " + dropped + " more Print lines in the last second (all are in the log file in Trading\\Logs)");
		}
		// A negative result means this line is over the limit and is discarded.
		if (dropped >= 0) {
			writeLog(who + ": " + cleanMessage(message));
		}
	}

	/** Alert - goes to the trade journal + plays the sound (max 1/sec) + appends to the non-modal Robot Alerts window. Throttled to 5/sec per robot. */
	public static void alert(String kind, String robot, String symbol, String message) {
		String key = throttleKey(kind, robot, symbol);
		Throttle throttle = alertThrottles.computeIfAbsent(key, k -> new Throttle());
		int dropped = throttle.tryAcquire(ALERT_LIMIT);
		// An alert over the limit is discarded entirely: no journal line, no sound and no window
		// row.
		if (dropped < 0) {
			return;
		}
		String who = sourceLabel(robot, symbol);
		try {
			JournalManager.getInstance().logWarn("EXPERT", who + " alert: " + cleanMessage(message) + (dropped > 0 ? "  (" + dropped + " earlier alerts in the last second not shown)" : ""));
		} catch (Throwable ignored) {
		}

		// The sound gate is shared by all robots, not kept per key, and needs more than 1000 ms
		// since the last sound.
		long now = System.currentTimeMillis();
		if (now - lastAlertMillis > 1000) {
			lastAlertMillis = now;
			try {
				SoundManager.getInstance().playAlert();
			} catch (Throwable ignored) {
			}
		}

		// The time is taken on the calling thread, so the row shows when the alert was raised
		// rather than when the JavaFX thread got to it.
		AlertEntry entry = new AlertEntry(LocalTime.now().format(TIME_FORMAT), robot == null ? "" : robot, symbol == null ? "" : symbol, cleanMessage(message));
		// AlertWindow state is touched only through runLater, which is why it has no locking.
		Platform.runLater(() -> AlertWindow.add(entry));
	}

	/** Forgets the throttles of one robot. */
	public static void reset(String kind, String robot, String symbol) {
		// The same arguments give the same key, so this drops both budgets along with any
		// suppressed count not yet reported.
		String key = throttleKey(kind, robot, symbol);
		printThrottles.remove(key);
		alertThrottles.remove(key);
	}

	/**
	 * Journal failures are swallowed so logging can never throw back into the robot.
	 */
	private static void writeLog(String line) {
		try {
			JournalManager.getInstance().logInfo("EXPERT", line);
		} catch (Throwable ignored) {
		}
	}

	private static String throttleKey(String kind, String robot, String symbol) {
		return (kind != null ? kind : "") + "|" + (robot != null ? robot : "") + "|" + (symbol != null ? symbol : "");
	}

	private static String sourceLabel(String robot, String symbol) {
		// For example, symbol "EURUSD" and a null robot give "EURUSD: Robot"; an empty symbol is
		// left out.
		return (symbol != null && !symbol.isEmpty() ? symbol + ": " : "") + (robot != null ? robot : "Robot");
	}

	private static String cleanMessage(String message) {
		if (message == null) {
			return "";
		}
		// Line breaks are flattened so one message stays one log line and one table row; CRLF
		// becomes two spaces followed by " | ".
		message = message.replace("\r", " ").replace("\n", " | ");
		// Longer messages keep their first 1000 characters plus "...", 1003 in all.
		return message.length() > 1000 ? message.substring(0, 1000) + "..." : message;
	}

	/** Fixed one second window counter. tryAcquire returns: -1 = over the limit (drop), else = how many were suppressed since the last allowed. */
	private static final class Throttle {
		private long windowStart;
		private int countInWindow;
		private int suppressed;

		/**
		 * Synchronized because several threads may share one key. windowStart starts at 0, so the
		 * first call always opens a window. With limit 5, calls 1-5 return 0, calls 6-8 return -1,
		 * and the first call in the next window returns 3.
		 */
		synchronized int tryAcquire(int limit) {
			long now = System.currentTimeMillis();
			if (now - windowStart >= 1000) {
				windowStart = now;
				countInWindow = 0;
			}
			if (countInWindow >= limit) {
				suppressed++;
				return -1;
			}
			countInWindow++;
			int dropped = suppressed;
			suppressed = 0;
			return dropped;
		}
	}

	// === Robot Alerts window (non-modal, opens on the first alert) ===

	/** One row in the Robot Alerts window. */
	public static final class AlertEntry {
		final String time, robot, symbol, message;

		AlertEntry(String time, String robot, String symbol, String message) {
			this.time = time;
			this.robot = robot;
			this.symbol = symbol;
			this.message = message;
		}
	}

	/** Non-modal window listing the robots' alerts only (the Print lines are in the log file, not here). */
	private static final class AlertWindow {

		private static Stage stage;
		/** The most recent alerts (newest first), at most MAX_ALERT_ROWS. */
		private static final ObservableList<AlertEntry> alerts = FXCollections.observableArrayList();

		static void add(AlertEntry entry) {
			// Newest first; trimming from the end drops the oldest rows to keep at most 500.
			alerts.add(0, entry);
			while (alerts.size() > MAX_ALERT_ROWS) {
				alerts.remove(alerts.size() - 1);
			}

			try {
				if (stage == null) {
					build();
				}
				// Closing only hides the stage, so the next alert reopens it with its rows;
				// toFront runs only on reopening, so an open window is not pulled forward on every
				// alert.
				if (!stage.isShowing()) {
					stage.show();
					stage.toFront();
				}
			} catch (Throwable t) {
				System.err.println("Robot alerts window: " + t.getMessage());
			}
		}

		private static void build() {
			// The table is bound to the live list, so later rows and Clear show without
			// rebuilding.
			TableView<AlertEntry> table = new TableView<>(alerts);
			table.getStyleClass().add("bs-table");
			table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
			table.getColumns().add(column("Time", 70, e -> e.time));
			table.getColumns().add(column("Robot", 130, e -> e.robot));
			table.getColumns().add(column("Symbol", 80, e -> e.symbol));
			table.getColumns().add(column("Message", 320, e -> e.message));
			table.setPlaceholder(new Label("No alerts"));

			VBox content = new VBox(table);
			content.setPadding(new Insets(14, 16, 14, 16));
			VBox.setVgrow(table, Priority.ALWAYS);

			Button clear = UiHelper.createGhostButton("Clear");
			Button close = UiHelper.createPrimaryButton("Close");
			clear.setOnAction(e -> alerts.clear());
			close.setOnAction(e -> stage.hide());

			BorderPane root = UiHelper.createPage("Robots", "Alerts", "!", content, UiHelper.createActionBar(new Node[]{clear}, close));
			root.setPrefSize(700, 380);

			stage = new Stage();
			stage.setTitle("Robot Alerts");
			// initOwner has to run before the stage is first shown, which is why it sits here.
			Window owner = UiHelper.findOwnerWindow();
			if (owner != null) {
				stage.initOwner(owner);
			}
			stage.setScene(UiHelper.applyTheme(new Scene(root)));
		}

		private static TableColumn<AlertEntry, String> column(String title, double width, Function<AlertEntry, String> value) {
			TableColumn<AlertEntry, String> column = new TableColumn<>(title);
			column.setPrefWidth(width);
			column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
			// Sorting is off so the newest-first order is kept.
			column.setSortable(false);
			return column;
		}
	}
}
