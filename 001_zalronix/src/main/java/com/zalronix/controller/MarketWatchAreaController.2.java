/*
 * Draws a bid/ask tick chart onto a canvas and runs a separate, resizable popup window for prices.
 * drawTickChart lays out the plot area and derives a price range from the stored series and
 * current quotes. It then passes the same layout and scaling values to drawSeries, drawTimeAxis
 * and drawBadge, so lines, labels and badges line up. The popup is opened by togglePopupPrices and
 * closed by it or by closePopupPrices. Both closing paths save its size, position and fullscreen
 * state into fields, and the next showPopupPrices restores them. While the popup is open, an
 * AnimationTimer repaints it only after markPopupDirty sets a flag, and refreshes its title once a
 * second.
 */
package com.zalronix.controller;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MarketWatchAreaController implements Initializable {

    @FXML private TableView<MarketWatchItem> marketWatchTable;
    @FXML private Canvas tickChartCanvas;
    @FXML private Label tickChartStatus;

    /**
     * The three lists are read by index together: sample i of the bid and ask lists is drawn at
     * the same x, and the time axis labels that x from entry i of the time list.
     */
    private final List<Double> tickBidSeries = new ArrayList<>();
    private final List<Double> tickAskSeries = new ArrayList<>();
    private final List<Long> tickTimeSeries = new ArrayList<>();
    /**
     * A quote of zero or less counts as absent: it gets no badge, and when the bid is absent the
     * ask becomes the mid price used for range fallbacks.
     */
    private double tickCurrentBid = 0.0;
    private double tickCurrentAsk = 0.0;

    /**
     * Passed to getDecimalPlaces to pick the number of decimals for axis labels, badges and the
     * status text.
     */
    private String tickChartSymbol = "EURUSD";

    // Popup prices window
    private Stage popupPricesStage;
    private Canvas popupCanvas;
    private boolean popupAlwaysOnTop = true;
    private boolean popupWasFullscreen = false;
    private double popupLastWidth = 800;
    private double popupLastHeight = 400;
    /**
     * A value of -1 means no position has been saved yet, so showPopupPrices skips setting X and
     * Y.
     */
    private double popupLastX = -1;
    private double popupLastY = -1;
    private Color popupBackground = Color.BLACK;
    private Timeline popupTimer;

    // Redraw flag consumed by the redraw pulse, so bursts of events cause at most one redraw per frame.
    private volatile boolean popupNeedsRedraw = false;
    private javafx.animation.AnimationTimer popupRedrawPulse;   // started when popup opens, stopped when it closes
    // Time of the last popup title refresh; the title is refreshed once a second.
    private long popupTitleLastUpdate = 0L;

    /**
     * The right 58 px are reserved for the price axis and the bottom 15 px for the time axis. For
     * example, a 400x200 canvas gives plotRight = 400-58-6 = 336, plotBottom = 200-6-15 = 179 and
     * plotHeight = 179-12 = 167.
     */
    private void drawTickChart() {
        if (tickChartCanvas == null) return;

        GraphicsContext gc = tickChartCanvas.getGraphicsContext2D();
        double width = tickChartCanvas.getWidth();
        double height = tickChartCanvas.getHeight();

        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, width, height);

        double priceAxisWidth = 58;
        double leftPadding = 6;
        double rightPadding = 6;
        double topPadding = 12;
        double bottomPadding = 6;
        double timeAxisHeight = 15;
        double plotGap = 6;

        double plotLeft = leftPadding;
        double plotRight = width - priceAxisWidth - rightPadding;
        // The Math.max floors keep the plot at least 1 px wide and tall on very small canvases.
        double plotWidth = Math.max(1, plotRight - plotLeft);
        double plotTop = topPadding;
        double plotBottom = Math.max(topPadding + 1, height - bottomPadding - timeAxisHeight);
        double plotHeight = plotBottom - plotTop;

        gc.setStroke(Color.web("#E9ECEF"));
        gc.setLineWidth(1);
        int horizontalGridCount = 10;
        for (int i = 0; i <= horizontalGridCount; i++) {
            double y = plotTop + (plotHeight * i) / horizontalGridCount;
            gc.strokeLine(plotLeft, y, plotRight, y);
        }

        // With no samples at all, only the grid and the axis separator are drawn and the status is
        // reset.
        if (tickBidSeries.size() < 1 && tickAskSeries.size() < 1) {
            gc.setStroke(Color.web("#D1D5DB"));
            gc.strokeLine(plotRight, 0, plotRight, height);
            if (tickChartStatus != null) {
                tickChartStatus.setText("Last: --");
            }
            return;
        }

        // Null entries are skipped, so a series holding only nulls leaves min at +infinity and max
        // at -infinity.
        double minValue = Double.POSITIVE_INFINITY;
        double maxValue = Double.NEGATIVE_INFINITY;
        for (Double value : tickBidSeries) {
            if (value != null) {
                minValue = Math.min(minValue, value);
                maxValue = Math.max(maxValue, value);
            }
        }
        for (Double value : tickAskSeries) {
            if (value != null) {
                minValue = Math.min(minValue, value);
                maxValue = Math.max(maxValue, value);
            }
        }

        double midPrice = tickCurrentBid > 0 ? tickCurrentBid : tickCurrentAsk;
        // If no finite range was found, build one around the mid price of ±0.01%, at least 1e-6.
        // For example, a mid of 1.1 gives a pad of 0.00011.
        if (!Double.isFinite(minValue) || !Double.isFinite(maxValue) || maxValue < minValue) {
            double fallbackPad = Math.max(Math.abs(midPrice) * 0.0001, 1e-6);
            minValue = midPrice - fallbackPad;
            maxValue = midPrice + fallbackPad;
        }

        // The spread counts only when both quotes are positive and the ask is above the bid.
        double currentSpread = (tickCurrentAsk > 0 && tickCurrentBid > 0 && tickCurrentAsk > tickCurrentBid)
                ? (tickCurrentAsk - tickCurrentBid) : 0;
        // The span must be at least twice the spread, so a nearly flat series still shows the bid
        // and ask lines apart. For example, with bid 1.1000 and ask 1.1002 the minimum span is
        // 0.0004; a data range of 1.1000 to 1.1001 becomes 1.09985 to 1.10025 around the centre
        // 1.10005.
        double minSpanFromSpread = currentSpread > 0 ? currentSpread * 2.0 : Math.max(Math.abs(midPrice) * 0.0002, 1e-6);
        if (maxValue - minValue < minSpanFromSpread) {
            double center = (maxValue + minValue) / 2.0;
            minValue = center - (minSpanFromSpread / 2.0);
            maxValue = center + (minSpanFromSpread / 2.0);
        }

        // Padding of 8% on each side keeps the extremes off the plot edges. The 1e-9 floor on
        // range keeps the y mapping from dividing by zero.
        double valuePadding = (maxValue - minValue) * 0.08;
        minValue = minValue - valuePadding;
        maxValue = maxValue + valuePadding;
        double range = Math.max(maxValue - minValue, 1e-9);

        // Spacing follows the longer series; a single sample gives xStep = plotWidth. For example,
        // 101 samples over 330 px are 3.3 px apart.
        int sampleCount = Math.max(tickBidSeries.size(), tickAskSeries.size());
        double xStep = plotWidth / Math.max(sampleCount - 1, 1);
        drawSeries(gc, tickBidSeries, Color.web("#2563EB"), plotLeft, xStep, plotTop, plotBottom, minValue, range);
        drawSeries(gc, tickAskSeries, Color.web("#DC2626"), plotLeft, xStep, plotTop, plotBottom, minValue, range);
        drawTimeAxis(gc, plotLeft, plotRight, plotBottom, height, sampleCount, xStep);

        gc.setStroke(Color.web("#D1D5DB"));
        gc.setLineWidth(1);
        gc.strokeLine(plotRight, 0, plotRight, height);

        int pricePrecision = getDecimalPlaces(tickChartSymbol);
        String priceFormat = "%." + pricePrecision + "f";
        gc.setFill(Color.web("#374151"));
        gc.setFont(Font.font("Consolas", 10));
        // Labels run from bottom to top: i = 0 sits at plotBottom with minValue. The +4 offset
        // lowers the text baseline towards the grid line, and the clamp keeps the top label inside
        // the canvas.
        for (int i = 0; i <= horizontalGridCount; i++) {
            double y = plotBottom - (plotHeight * i) / horizontalGridCount;
            double value = minValue + (range * i) / horizontalGridCount;
            String label = String.format(priceFormat, value);
            gc.fillText(label, plotRight + 6, clamp(y + 4, plotTop - 2, height - 2));
        }

        // The bid badge is drawn first, so when both badges overlap the ask badge is on top.
        if (tickCurrentBid > 0) {
            drawBadge(gc, tickCurrentBid, Color.web("#DBEAFE"), plotLeft, plotRight, priceAxisWidth, plotTop, plotBottom, minValue, range, pricePrecision);
        }
        if (tickCurrentAsk > 0) {
            drawBadge(gc, tickCurrentAsk, Color.web("#FEE2E2"), plotLeft, plotRight, priceAxisWidth, plotTop, plotBottom, minValue, range, pricePrecision);
        }

        // The status is updated only when both quotes are present; otherwise the earlier text
        // stays.
        if (tickChartStatus != null && tickCurrentBid > 0 && tickCurrentAsk > 0) {
            double mid = (tickCurrentBid + tickCurrentAsk) / 2.0;
            tickChartStatus.setText("Last: " + String.format(priceFormat, mid));
        }
    }

    /**
     * Draws the baseline at the plot bottom, then five labels at evenly spaced sample indices.
     * With 101 samples the indices are 0, 25, 50, 75 and 100. The first label shows the date, the
     * last shows time with seconds, and the middle three show HH:mm.
     */
    private void drawTimeAxis(GraphicsContext gc, double plotLeft, double plotRight, double timeAxisTop, double height, int sampleCount, double xStep) {
        gc.setStroke(Color.web("#D1D5DB"));
        gc.setLineWidth(1);
        gc.strokeLine(plotLeft, timeAxisTop, plotRight, timeAxisTop);

        int effectiveCount = Math.min(sampleCount, tickTimeSeries.size());
        // With no timestamps, only the baseline is drawn.
        if (effectiveCount < 1) {
            return;
        }

        gc.setFill(Color.web("#374151"));
        gc.setFont(Font.font("Consolas", 9));

        DateTimeFormatter datePattern = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        DateTimeFormatter hourPattern = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeFormatter hourFullPattern = DateTimeFormatter.ofPattern("HH:mm:ss");

        int labelCount = 5;
        for (int i = 0; i < labelCount; i++) {
            // The index is rounded to the nearest sample and clamped. With a single sample, all
            // five labels land on index 0 and overlap.
            int idx = (int) Math.round((i * (effectiveCount - 1.0)) / (labelCount - 1.0));
            idx = Math.max(0, Math.min(effectiveCount - 1, idx));

            // Timestamps are read as epoch milliseconds and shown in the system default time zone.
            long ts = tickTimeSeries.get(idx);
            LocalDateTime dt = Instant.ofEpochMilli(ts)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();

            String text;
            if (i == 0) {
                text = dt.format(datePattern);
            } else if (i == labelCount - 1) {
                text = dt.format(hourFullPattern);
            } else {
                text = dt.format(hourPattern);
            }

            double x = plotLeft + idx * xStep;
            // Width is estimated at 5.4 px per character for 9 pt Consolas rather than measured.
            // The two checks then shift the label to stay within the plot's horizontal bounds.
            double textWidth = text.length() * 5.4;
            double textX = x - (textWidth / 2.0);
            if (textX < plotLeft) {
                textX = plotLeft;
            }
            if (textX + textWidth > plotRight) {
                textX = plotRight - textWidth;
            }
            gc.fillText(text, textX, height - 3);
        }
    }

    /**
     * Needs at least two values. The first value maps to plotLeft; minValue maps to plotBottom and
     * minValue + range to plotTop. A null value is skipped, so the line jumps from the previous
     * drawn point straight to the next non-null one.
     */
    private void drawSeries(GraphicsContext gc, List<Double> values, Color color, double plotLeft, double xStep, double plotTop, double plotBottom, double minValue, double range) {
        if (values == null || values.size() < 2) {
            return;
        }
        double plotHeight = plotBottom - plotTop;
        gc.setStroke(color);
        gc.setLineWidth(1.6);

        double prevX = plotLeft;
        double prevY = plotBottom - ((values.get(0) - minValue) / range) * plotHeight;
        for (int i = 1; i < values.size(); i++) {
            Double value = values.get(i);
            if (value == null) {
                continue;
            }
            double x = plotLeft + i * xStep;
            double y = plotBottom - ((value - minValue) / range) * plotHeight;
            gc.strokeLine(prevX, prevY, x, y);
            prevX = x;
            prevY = y;
        }
    }

    private void drawBadge(GraphicsContext gc, Double price, Color color, double plotLeft, double plotRight, double priceAxisWidth, double plotTop, double plotBottom, double minValue, double range, int decimals) {
        if (price == null || price <= 0) {
            return;
        }

        double y = plotBottom - ((price - minValue) / range) * (plotBottom - plotTop);
        // Keeping y 9 px inside the plot lets the 18 px badge, centred on the line, stay within
        // the plot's vertical bounds.
        y = clamp(y, plotTop + 9, plotBottom - 9);

        gc.setStroke(color.darker());
        gc.setLineDashes(4, 4);
        gc.strokeLine(plotLeft, y, plotRight, y);
        // Clearing the dash pattern keeps later strokes on the shared GraphicsContext solid.
        gc.setLineDashes(null);

        double badgeX = plotRight + 4;
        double badgeY = y - 10;
        double badgeW = priceAxisWidth - 8;
        double badgeH = 18;

        gc.setFill(color);
        gc.fillRoundRect(badgeX, badgeY, badgeW, badgeH, 6, 6);

        gc.setFill(color.darker().darker());
        gc.setFont(Font.font("Consolas", 10));
        String label = String.format("%." + decimals + "f", price);
        gc.fillText(label, badgeX + 6, y + 4);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Installation is deferred with runLater. If the table still has no scene when the runnable
     * runs, no filter is added and nothing retries.
     */
    private void setupKeyboardShortcuts() {
        Platform.runLater(() -> {
            if (marketWatchTable != null && marketWatchTable.getScene() != null) {
                // An event filter on the scene receives key presses before the focused control
                // does.
                marketWatchTable.getScene().addEventFilter(KeyEvent.KEY_PRESSED,
                        event -> handleShortcutKey(event));
            }
        });
    }

    /**
     * When the popup is showing, this saves its state and closes it; otherwise it opens a new one.
     * Size and position are saved only when not fullscreen, so fullscreen dimensions never
     * overwrite the windowed ones. The pulse is stopped before closing so its handler no longer
     * runs for this stage.
     */
    public void togglePopupPrices() {
        if (popupPricesStage != null && popupPricesStage.isShowing()) {
            popupWasFullscreen = popupPricesStage.isFullScreen();
            if (!popupWasFullscreen) {
                popupLastWidth = popupPricesStage.getWidth();
                popupLastHeight = popupPricesStage.getHeight();
                popupLastX = popupPricesStage.getX();
                popupLastY = popupPricesStage.getY();
            }
            if (popupRedrawPulse != null) {
                popupRedrawPulse.stop();
                popupRedrawPulse = null;
            }
            popupPricesStage.close();
            // Clearing the field makes the next toggle take the show branch and build a new stage.
            popupPricesStage = null;
        } else {
            showPopupPrices();
        }
    }

    private void showPopupPrices() {
        // A new Stage is built on each open, with the remembered size, position and fullscreen
        // state applied.
        popupPricesStage = new Stage();
        popupPricesStage.initStyle(StageStyle.DECORATED);
        popupPricesStage.setTitle("Popup prices: " + java.time.LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        popupPricesStage.setAlwaysOnTop(popupAlwaysOnTop);
        popupPricesStage.setResizable(true);

        StackPane root = new StackPane();
        // The background colour comes from popupBackground, converted by toHex into a CSS value.
        root.setStyle("-fx-background-color: " + toHex(popupBackground) + ";");

        popupCanvas = new Canvas(popupLastWidth, popupLastHeight);
        root.getChildren().add(popupCanvas);

        // Popup menu
        ContextMenu contextMenu = createPopupContextMenu();
        popupCanvas.setOnContextMenuRequested(e -> showPopupContextMenu(contextMenu, e));
        popupCanvas.setOnMouseClicked(e -> handlePopupClick(e));

        Scene scene = new Scene(root, popupLastWidth, popupLastHeight);
        popupPricesStage.setScene(scene);
        scene.setOnKeyPressed(e -> handlePopupKeyPressed(e));
        scene.widthProperty().addListener((obs, oldVal, newVal) -> onPopupWidthChanged(obs, oldVal, newVal));
        scene.heightProperty().addListener((obs, oldVal, newVal) -> onPopupHeightChanged(obs, oldVal, newVal));
        // Both coordinates must be saved (not -1) before the position is restored.
        if (popupLastX >= 0 && popupLastY >= 0) {
            popupPricesStage.setX(popupLastX);
            popupPricesStage.setY(popupLastY);
        }
        popupPricesStage.setOnCloseRequest(e -> onPopupWindowClosed(e));

        popupPricesStage.show();
        // Fullscreen is applied after show().
        if (popupWasFullscreen) {
            popupPricesStage.setFullScreen(true);
        }

        // Paint once at once so the window is not blank before the first dirty flag arrives.
        drawPopupPrices();
        // On-demand rendering: the canvas is repainted only when popupNeedsRedraw is set (see markPopupDirty).
        popupNeedsRedraw = false;
        popupTitleLastUpdate = System.currentTimeMillis();

        // A frame-loop pulse consumes the redraw flag, so the popup redraws at most once per frame.
        // It also refreshes the wall-clock time in the window title once a second without touching the canvas.
        popupRedrawPulse = new javafx.animation.AnimationTimer() {
            @Override
            public void handle(long now) {
                // The timer can fire after the stage is closed or cleared, so every frame checks
                // for that first.
                if (popupPricesStage == null || !popupPricesStage.isShowing()) return;
                if (popupNeedsRedraw) {
                    popupNeedsRedraw = false;
                    drawPopupPrices();
                }
                // Uses wall-clock milliseconds, not the handler's nanosecond frame timestamp, to
                // throttle title updates to once a second.
                long now2 = System.currentTimeMillis();
                if (now2 - popupTitleLastUpdate >= 1000) {
                    popupTitleLastUpdate = now2;
                    popupPricesStage.setTitle("Popup prices: " + java.time.LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                }
            }
        };
        popupRedrawPulse.start();
    }

    /**
     * Marks the popup chart as needing a redraw while the popup is showing;
     * the redraw pulse repaints it at most once per frame.
     */
    private void markPopupDirty() {
        // Calls made while no popup is showing are ignored, so the flag is set only for an open
        // window.
        if (popupPricesStage == null || !popupPricesStage.isShowing()) return;
        popupNeedsRedraw = true;
    }

    /**
     * Saves the same state as togglePopupPrices. It also stops popupTimer and clears the dirty
     * flag before closing. Calling it with no popup open does nothing.
     */
    private void closePopupPrices() {
        if (popupPricesStage != null) {
            popupWasFullscreen = popupPricesStage.isFullScreen();
            if (!popupWasFullscreen) {
                popupLastWidth = popupPricesStage.getWidth();
                popupLastHeight = popupPricesStage.getHeight();
                popupLastX = popupPricesStage.getX();
                popupLastY = popupPricesStage.getY();
            }
            if (popupTimer != null) {
                popupTimer.stop();
                popupTimer = null;
            }
            if (popupRedrawPulse != null) {
                popupRedrawPulse.stop();
                popupRedrawPulse = null;
            }
            popupNeedsRedraw = false;
            popupPricesStage.close();
            popupPricesStage = null;
        }
    }
}
