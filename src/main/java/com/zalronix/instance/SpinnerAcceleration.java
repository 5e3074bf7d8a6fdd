/*
 * Makes a Double spinner step faster while an arrow key or arrow button is held. A 200 ms timeline
 * multiplies the value factory's step by 5 after 2.5 s and by 20 after 3.5 s, and releasing,
 * leaving the button or losing focus puts the original step back. Per-spinner state sits in the
 * spinner's properties map under one key, which also marks spinners and arrow buttons as already
 * wired, so repeated installs add no second set of handlers. The timeline only changes the step
 * size, never the value itself.
 */
package com.zalronix.instance;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

public final class SpinnerAcceleration {
    private SpinnerAcceleration() {
    }

    private static final String ACCELERATION_PROPERTY_KEY = "zalronix.spinnerAcceleration";
    /**
     * Thresholds are milliseconds since the hold began.
     */
    private static final long LEVEL_ONE_MILLIS = 2500L;
    private static final long LEVEL_TWO_MILLIS = 3500L;

    public static void installAcceleration(final Spinner<Double> spinner) {
        // A null spinner or one already set up is left alone.
        if (spinner == null || spinner.getProperties().containsKey(ACCELERATION_PROPERTY_KEY)) {
            return;
        }
        spinner.getProperties().put(ACCELERATION_PROPERTY_KEY, new AccelerationState());
        spinner.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) {
                startAcceleration(spinner);
            }
        });
        spinner.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            if (event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) {
                stopAcceleration(spinner);
            }
        });
        // Losing focus stops acceleration, because the key release may then go to another node.
        spinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                stopAcceleration(spinner);
            }
        });
        // The arrow buttons exist only once a skin is present, so the lookup runs later on the FX
        // thread, both now and after each skin change.
        if (spinner.getSkin() != null) {
            Platform.runLater(() -> attachArrowButtons(spinner));
        }
        spinner.skinProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                Platform.runLater(() -> attachArrowButtons(spinner));
            }
        });
    }

    /**
     * Finds the buttons by their style classes; the marker on each node stops a second set of
     * filters when both the initial call and the skin listener run.
     */
    private static void attachArrowButtons(final Spinner<Double> spinner) {
        final String[] selectors = new String[] {
                ".increment-arrow-button",
                ".decrement-arrow-button"
        };
        for (final String selector : selectors) {
            final Node node = spinner.lookup(selector);
            if (node == null || node.getProperties().containsKey(ACCELERATION_PROPERTY_KEY)) {
                continue;
            }
            node.getProperties().put(ACCELERATION_PROPERTY_KEY, Boolean.TRUE);
            node.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> startAcceleration(spinner));
            node.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> stopAcceleration(spinner));
            // Leaving the button also stops, so dragging off it while pressed ends the
            // acceleration.
            node.addEventFilter(MouseEvent.MOUSE_EXITED, event -> stopAcceleration(spinner));
        }
    }

    private static void startAcceleration(final Spinner<Double> spinner) {
        final AccelerationState state = (AccelerationState) spinner.getProperties().get(ACCELERATION_PROPERTY_KEY);
        // Key auto-repeat sends repeated KEY_PRESSED events; the running flag keeps one timeline
        // per hold.
        if (state == null || state.running) {
            return;
        }
        if (!(spinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory)) {
            return;
        }
        final SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                (SpinnerValueFactory.DoubleSpinnerValueFactory) spinner.getValueFactory();
        state.running = true;
        // The step in effect when the hold begins is kept as the base and restored on release.
        state.baseAmount = factory.getAmountToStepBy();
        state.startMillis = System.currentTimeMillis();
        // The step grows the longer the button or key is held.
        state.timeline = new Timeline(new KeyFrame(Duration.millis(200), event -> {
            final long elapsed = System.currentTimeMillis() - state.startMillis;
            // Example: with a base step of 0.5, holding for 3 s gives a step of 2.5, and after 4 s
            // a step of 10.
            final double multiplier = elapsed < LEVEL_ONE_MILLIS ? 1.0 : (elapsed < LEVEL_TWO_MILLIS ? 5.0 : 20.0);
            factory.setAmountToStepBy(state.baseAmount * multiplier);
        }));
        state.timeline.setCycleCount(Timeline.INDEFINITE);
        state.timeline.play();
    }

    private static void stopAcceleration(final Spinner<Double> spinner) {
        final AccelerationState state = (AccelerationState) spinner.getProperties().get(ACCELERATION_PROPERTY_KEY);
        if (state == null || !state.running) {
            return;
        }
        state.running = false;
        if (state.timeline != null) {
            state.timeline.stop();
        }
        // The base is restored on whichever Double factory is current, and only when it is above
        // zero.
        if (spinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory && state.baseAmount > 0.0) {
            ((SpinnerValueFactory.DoubleSpinnerValueFactory) spinner.getValueFactory()).setAmountToStepBy(state.baseAmount);
        }
    }

    /**
     * Mutable state for one spinner; it is touched only from its event handlers and timeline.
     */
    private static final class AccelerationState {
        private Timeline timeline;
        private double baseAmount;
        private long startMillis;
        private boolean running;
    }

}
