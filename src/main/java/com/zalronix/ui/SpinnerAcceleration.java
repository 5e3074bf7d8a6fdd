/*
 * Enlarges the step of a Double spinner while an Up/Down key or an arrow button is held, and puts
 * it back on release, focus loss or mouse exit. install stores one AccelerationState in the
 * spinner's properties map, and every key, focus and mouse handler reaches startAcceleration and
 * stopAcceleration through that shared entry. While a hold lasts, a repeating 200 ms Timeline
 * rewrites the value factory's step from the time held, so the spinner's own stepping picks up the
 * larger amount.
 */
package com.zalronix.ui;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

/**
 * Makes a Spinner&lt;Double&gt; increase its step size when the arrow is held:
 * x1 for the first 2.5 s, x5 for the next second, then x20 while held.
 */
public final class SpinnerAcceleration {

    private static final String SPINNER_ACCELERATION_KEY = "zalronix.spinnerAcceleration";
    /**
     * Thresholds are measured from the press. Below 2500 ms the factor is 1, from 2500 to 3499 ms
     * it is 5, and from 3500 ms on it is 20. For example, a base step of 0.5 held for 3 s becomes
     * 2.5.
     */
    private static final long FAST_THRESHOLD_MS = 2500;
    private static final long FASTER_THRESHOLD_MS = 3500;

    private SpinnerAcceleration() {}

    /**
     * Install acceleration support for holding the Up/Down keys or arrow buttons.
     * Idempotent — safe to call more than once on the same Spinner.
     */
    public static void install(final Spinner<Double> spinner) {
        if (spinner == null) return;
        // The properties entry doubles as an install marker, so a second call adds no duplicate
        // filters.
        if (spinner.getProperties().containsKey(SPINNER_ACCELERATION_KEY)) return;

        final AccelerationState state = new AccelerationState();
        spinner.getProperties().put(SPINNER_ACCELERATION_KEY, state);

        // Keyboard support: Up/Down arrow keys
        spinner.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.UP || e.getCode() == KeyCode.DOWN) {
                startAcceleration(spinner);
            }
        });
        spinner.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
            if (e.getCode() == KeyCode.UP || e.getCode() == KeyCode.DOWN) {
                stopAcceleration(spinner);
            }
        });
        spinner.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) stopAcceleration(spinner);
        });

        // Mouse support: arrow buttons — look up by CSS class after the skin loads
        if (spinner.getSkin() != null) {
            // The arrow buttons are found by style-class lookup inside the skin. The lookup is
            // therefore deferred with runLater, both for a skin already present and for any later
            // skin.
            javafx.application.Platform.runLater(() -> attachArrowButtons(spinner));
        }
        spinner.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                javafx.application.Platform.runLater(() -> attachArrowButtons(spinner));
            }
        });
    }

    private static void attachArrowButtons(final Spinner<Double> spinner) {
        for (String styleClass : new String[]{".increment-arrow-button", ".decrement-arrow-button"}) {
            Node arrow = spinner.lookup(styleClass);
            if (arrow == null) continue;
            // A per-button marker keeps the filters from being added twice when the initial call
            // and the skin listener both reach the same button nodes.
            if (arrow.getProperties().containsKey(SPINNER_ACCELERATION_KEY)) continue;
            arrow.getProperties().put(SPINNER_ACCELERATION_KEY, Boolean.TRUE);
            arrow.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> startAcceleration(spinner));
            arrow.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> stopAcceleration(spinner));
            // Leaving the button also stops the hold, so the step resets even if the mouse is
            // released somewhere else.
            arrow.addEventFilter(MouseEvent.MOUSE_EXITED, e -> stopAcceleration(spinner));
        }
    }

    private static void startAcceleration(Spinner<Double> spinner) {
        AccelerationState state = (AccelerationState) spinner.getProperties().get(SPINNER_ACCELERATION_KEY);
        // Held keys send repeated KEY_PRESSED events. Without the running guard, each repeat would
        // restart the timer and save the already enlarged step as the new base.
        if (state == null || state.running) return;
        if (!(spinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory)) return;

        SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                (SpinnerValueFactory.DoubleSpinnerValueFactory) spinner.getValueFactory();

        state.running = true;
        // The base step is saved once per hold and is what stopAcceleration restores.
        state.stepAmount = factory.getAmountToStepBy();
        state.startTime = System.currentTimeMillis();

        state.timeline = new Timeline(new KeyFrame(Duration.millis(200), ev -> {
            long held = System.currentTimeMillis() - state.startTime;
            // The factor always multiplies the saved base, so ticks never compound. The first
            // change can only happen on a tick, up to 200 ms after a threshold is crossed.
            double factor = held < FAST_THRESHOLD_MS ? 1.0 : (held < FASTER_THRESHOLD_MS ? 5.0 : 20.0);
            factory.setAmountToStepBy(state.stepAmount * factor);
        }));
        state.timeline.setCycleCount(Animation.INDEFINITE);
        state.timeline.play();
    }

    private static void stopAcceleration(Spinner<Double> spinner) {
        AccelerationState state = (AccelerationState) spinner.getProperties().get(SPINNER_ACCELERATION_KEY);
        if (state == null || !state.running) return;
        state.running = false;
        if (state.timeline != null) {
            state.timeline.stop();
        }
        // Restore the original step amount
        if (spinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
            SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                    (SpinnerValueFactory.DoubleSpinnerValueFactory) spinner.getValueFactory();
            // Only a positive saved step is written back. A zero base leaves the factory's current
            // step unchanged.
            if (state.stepAmount > 0) {
                factory.setAmountToStepBy(state.stepAmount);
            }
        }
    }

    private static final class AccelerationState {
        Timeline timeline;
        double stepAmount;
        long startTime;
        boolean running;
    }
}
