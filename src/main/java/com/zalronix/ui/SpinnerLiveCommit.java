/*
 * Commits a JavaFX Spinner's editor text to its value factory while the user types, and reformats
 * the text when focus leaves. install runs on the FX thread and hooks every open and future
 * Window. Each window's scene then watches its focus owner, and when a spinner or its editor first
 * gains focus, watchSpinner attaches text and focus listeners to it. Marker keys in each node's
 * properties map stop a window, scene or spinner from being hooked twice. A busy flag stops the
 * listeners from reacting to text this class writes itself.
 */
package com.zalronix.ui;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import javafx.util.StringConverter;

public final class SpinnerLiveCommit {

    /**
     * Property keys; the window key also marks scenes, since each scene has its own properties
     * map.
     */
    private static final String LIVE_COMMIT_KEY = "zalronix.spinnerLiveCommit";
    private static final String LIVE_COMMIT_BUSY_KEY = "zalronix.spinnerLiveCommit.busy";
    private static final String LIVE_COMMIT_WINDOW_KEY = "zalronix.spinnerLiveCommit.window";

    /**
     * Read and written only on the FX thread, because install re-posts itself there before
     * touching it.
     */
    private static boolean installed;

    private SpinnerLiveCommit() {
    }

    public static void install() {
        // Calls from other threads are re-posted with runLater, so the window list and the flag
        // are only touched on the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(SpinnerLiveCommit::install);
            return;
        }
        if (installed) {
            return;
        }
        installed = true;

        // Windows already open are hooked here; the listener below covers windows opened later.
        for (Window window : Window.getWindows()) {
            watchWindow(window);
        }
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                for (Window window : change.getAddedSubList()) {
                    watchWindow(window);
                }
            }
        });
    }

    private static void watchWindow(Window window) {
        if (window == null || window.getProperties().containsKey(LIVE_COMMIT_WINDOW_KEY)) {
            return;
        }
        window.getProperties().put(LIVE_COMMIT_WINDOW_KEY, Boolean.TRUE);

        // The current scene is hooked now and any replacement scene through the listener; spinners
        // are only hooked once they gain focus.
        watchScene(window.getScene());
        window.sceneProperty().addListener((obs, oldScene, newScene) -> watchScene(newScene));
    }

    private static void watchScene(Scene scene) {
        if (scene == null || scene.getProperties().containsKey(LIVE_COMMIT_WINDOW_KEY)) {
            return;
        }
        scene.getProperties().put(LIVE_COMMIT_WINDOW_KEY, Boolean.TRUE);

        scene.focusOwnerProperty().addListener((obs, oldOwner, newOwner) -> {
            Spinner<?> spinner = findSpinner(newOwner);
            if (spinner != null) {
                watchSpinner(spinner);
            }
        });

        // Covers a spinner that already held focus before this scene was watched, since the
        // listener only fires on a change.
        Spinner<?> current = findSpinner(scene.getFocusOwner());
        if (current != null) {
            watchSpinner(current);
        }
    }

    // The focus owner is either the spinner itself or its editor text field.
    private static Spinner<?> findSpinner(Node node) {
        if (node instanceof Spinner<?> spinner) {
            return spinner;
        }
        if (node instanceof TextField) {
            Node parent = node.getParent();
            if (parent instanceof Spinner<?> spinner) {
                return spinner;
            }
        }
        return null;
    }

    public static void watchSpinner(Spinner<?> spinner) {
        // A second call for the same spinner returns here, so listeners are attached at most once
        // however often it gains focus.
        if (spinner == null || spinner.getProperties().containsKey(LIVE_COMMIT_KEY)) {
            return;
        }
        spinner.getProperties().put(LIVE_COMMIT_KEY, Boolean.TRUE);
        TextField editor = spinner.getEditor();

        // The commit is posted with runLater rather than run inside the listener, so the factory
        // is not changed while the text property is still notifying.
        editor.textProperty().addListener((obs, oldValue, newValue) -> {
            // Set while this class writes the editor text itself; returning here stops that write
            // from scheduling another commit.
            if (Boolean.TRUE.equals(spinner.getProperties().get(LIVE_COMMIT_BUSY_KEY))) {
                return;
            }

            if (!spinner.isEditable()) {
                return;
            }
            Platform.runLater(() -> commitEditorText(spinner));
        });

        // Both the spinner and its editor can hold focus, so both are watched; losing either
        // commits whatever parses and shows the factory's formatted text.
        spinner.focusedProperty().addListener((obs, oldFocus, focused) -> {
            if (!focused) {
                commitAndFormat(spinner);
            }
        });
        editor.focusedProperty().addListener((obs, oldFocus, focused) -> {
            if (!focused) {
                commitAndFormat(spinner);
            }
        });
    }

    /**
     * Reads without committing: editor text that parses wins, so "12,5" typed but not yet
     * committed yields 12.5; otherwise the spinner's current value is returned.
     */
    public static Object getSpinnerValue(Spinner<?> spinner) {
        if (spinner == null) {
            return null;
        }
        Object parsed = parseValue(spinner.getValueFactory(), spinner.getEditor().getText());
        return parsed != null ? parsed : spinner.getValue();
    }

    @SuppressWarnings("unchecked")
    private static void commitEditorText(Spinner<?> spinner) {
        SpinnerValueFactory<?> factory = spinner.getValueFactory();
        if (factory == null) {
            return;
        }

        TextField editor = spinner.getEditor();
        String text = editor.getText();
        Object parsed = parseValue(factory, text);
        // Partial text such as "-" and a value equal to the current one both leave the factory
        // untouched.
        if (parsed == null || parsed.equals(factory.getValue())) {
            return;
        }

        // The caret is saved because the factory may rewrite the editor text when its value
        // changes.
        int caret = editor.getCaretPosition();
        spinner.getProperties().put(LIVE_COMMIT_BUSY_KEY, Boolean.TRUE);
        try {
            ((SpinnerValueFactory<Object>) factory).setValue(parsed);

            // Keep the text the user is typing instead of the factory's reformatted value.
            if (!text.equals(editor.getText())) {
                editor.setText(text);
                editor.positionCaret(Math.min(caret, text.length()));
            }
        } finally {
            // Removed in finally so a failing setValue cannot leave the spinner's text listener
            // muted for good.
            spinner.getProperties().remove(LIVE_COMMIT_BUSY_KEY);
        }
    }

    private static void commitAndFormat(Spinner<?> spinner) {
        SpinnerValueFactory<?> factory = spinner.getValueFactory();
        if (factory == null || !spinner.isEditable()) {
            return;
        }

        // Unlike the live commit, this also runs when the value is unchanged, so the editor always
        // ends up showing the converter's string for the current value.
        Object parsed = parseValue(factory, spinner.getEditor().getText());
        spinner.getProperties().put(LIVE_COMMIT_BUSY_KEY, Boolean.TRUE);
        // Exceptions from setValue or the converter inside this block are dropped, so a focus
        // change is not interrupted by a bad value.
        try {
            if (parsed != null && !parsed.equals(factory.getValue())) {
                ((SpinnerValueFactory<Object>) factory).setValue(parsed);
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            StringConverter<Object> converter = (StringConverter<Object>) factory.getConverter();
            Object value = factory.getValue();
            if (converter != null && value != null) {
                String formatted = converter.toString(value);
                if (formatted != null && !formatted.equals(spinner.getEditor().getText())) {
                    spinner.getEditor().setText(formatted);
                }
            }
        } catch (RuntimeException ignored) {
        } finally {
            spinner.getProperties().remove(LIVE_COMMIT_BUSY_KEY);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parseValue(SpinnerValueFactory<?> factory, String text) {
        if (factory == null || text == null) {
            return null;
        }

        // Accept a comma as decimal separator and ignore (non-breaking) spaces.
        String normalized = text.trim()
                .replace(',', '.')
                .replace("\u00A0", "")
                .replace(" ", "");
        // After normalizing, "1 234,5" becomes "1234.5". A lone sign or separator is what a user
        // has typed partway through a number, so null here means no value yet.
        if (normalized.isEmpty() || normalized.equals("-") || normalized.equals(".") || normalized.equals("-.")) {
            return null;
        }

        try {
            // Known factory types choose the parser; for other factories the type of the current
            // value decides, and a null current value yields null.
            if (factory instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
                double value = Double.parseDouble(normalized);
                // Double.parseDouble accepts "NaN" and "Infinity", so these are rejected here.
                return (Double.isNaN(value) || Double.isInfinite(value)) ? null : value;
            }
            if (factory instanceof SpinnerValueFactory.IntegerSpinnerValueFactory) {
                // "1,5" in an integer spinner becomes "1.5", throws, and returns null, so the old
                // value stays.
                return Integer.parseInt(normalized);
            }

            Object current = factory.getValue();
            if (current instanceof Double) {
                double value = Double.parseDouble(normalized);
                return (Double.isNaN(value) || Double.isInfinite(value)) ? null : value;
            }
            if (current instanceof Integer) {
                return Integer.parseInt(normalized);
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
        return null;
    }
}
