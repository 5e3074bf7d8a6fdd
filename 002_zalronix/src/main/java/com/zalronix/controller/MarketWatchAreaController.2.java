package com.zalronix.controller;

import com.zalronix.ui.UiHelper;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.AnimationTimer;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MarketWatchAreaController implements Initializable {

    // ═══ FXML Components ═══
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    @FXML private Canvas tickChartCanvas;
    @FXML private Label tickChartStatus;

    // ═══ Tick Chart data ═══
    private final List<Double> tickBidSeries = new ArrayList<>();
    private final List<Double> tickAskSeries = new ArrayList<>();
    private final List<Long> tickTimeSeries  = new ArrayList<>(); // epoch millis
    private double tickCurrentBid = 0.0;
    private double tickCurrentAsk = 0.0;
    private String tickChartSymbol = "EURUSD";

    // ═══ Popup prices ═══
    private Stage popupPricesStage;
    private Canvas popupCanvas;
    private Pane popupCanvasHost;
    private Label popupHeaderTitle;
    private boolean popupAlwaysOnTop = true;
    private boolean popupWasFullscreen = false;
    private double popupLastWidth = 800.0;
    private double popupLastHeight = 400.0;
    /**
     * -1 means no saved window position.
     */
    private double popupLastX = -1.0;
    private double popupLastY = -1.0;
    private Color popupBackground = Color.WHITE;
    private Timeline popupTimer;
    /**
     * Volatile because the flag may be read and written on different threads.
     */
    private volatile boolean popupNeedsRedraw = false;
    private AnimationTimer popupRedrawPulse;
    private long popupTitleLastUpdate = 0L;

    /** Vẽ Tick Chart: đường Bid (xanh) / Ask (đỏ), nhãn giá bên phải + badge giá hiện tại. */
    private void drawTickChart() {
        if (tickChartCanvas == null) return;
        GraphicsContext gc = tickChartCanvas.getGraphicsContext2D();
        double w = tickChartCanvas.getWidth();
        double h = tickChartCanvas.getHeight();

        // Nền
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, w, h);

        final double AXIS_W  = 58;   // cột giá bên phải
        final double PAD_L   = 6;
        final double PAD_T   = 12;
        final double PAD_R   = 6;
        final double TIME_AXIS_H = 15; // dải trục thời gian phía dưới
        final double PAD_B   = 6;

        double left   = PAD_L;
        double right  = w - AXIS_W - PAD_R;
        double top    = PAD_T;
        // Đáy vùng vẽ (trước trục thời gian); giữ tối thiểu > top để plotH dương khi canvas bị ép nhỏ.
        double bottom = Math.max(top + 1, h - PAD_B - TIME_AXIS_H);
        double plotW  = Math.max(1, right - left);
        double plotH  = bottom - top;

        final int yTicks = 10;
        // Chưa có dữ liệu: chỉ vẽ lưới trống.
        if (tickBidSeries.size() < 1 && tickAskSeries.size() < 1) {
            gc.setStroke(Color.web("#E9ECEF"));
            gc.setLineWidth(1.0);
            for (int i = 0; i <= yTicks; i++) {
                double y = top + plotH * i / yTicks;
                gc.strokeLine(left, y, right, y);
            }
            gc.setStroke(Color.web("#D1D5DB"));
            gc.strokeLine(right, 0, right, h); // đường phân cách cột giá
            if (tickChartStatus != null) tickChartStatus.setText("Last: --");
            return;
        }

        double minV = Double.POSITIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
        // Null entries are ignored when finding the price range.
        for (Double v : tickBidSeries) {
            if (v == null) continue;
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }
        for (Double v : tickAskSeries) {
            if (v == null) continue;
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }

        // The bid is used as the reference price when it is positive; otherwise the ask is used.
        double mark = (tickCurrentBid > 0) ? tickCurrentBid : tickCurrentAsk;
        // Không có điểm hợp lệ: dựng khoảng giá quanh giá hiện tại.
        if (!Double.isFinite(minV) || !Double.isFinite(maxV) || maxV < minV) {
            // Fallback half-range of 0.01% of the mark, with a floor of 1e-6. For example, a mark
            // of 1.1 gives 1.09989 to 1.10011. A zero mark still yields a non-empty range.
            double span0 = Math.max(Math.abs(mark) * 0.0001, 1e-6);
            minV = mark - span0;
            maxV = mark + span0;
        }

        // Khoảng spread (ask-bid) — dùng để tránh range quá hẹp trông như spike cắt mép khung.
        double spread = (tickCurrentAsk > 0 && tickCurrentBid > 0 && tickCurrentAsk > tickCurrentBid)
                ? (tickCurrentAsk - tickCurrentBid)
                : 0.0;
        // Minimum visible price range. It is twice the spread when bid and ask are both valid,
        // otherwise 0.02% of the mark. For example, a spread of 0.0002 gives 0.0004, and a flat
        // series gets centred inside that range.
        double minRange = (spread > 0) ? (spread * 2.0) : Math.max(Math.abs(mark) * 0.0002, 1e-6);
        if (maxV - minV < minRange) {
            double mid = (maxV + minV) / 2.0;
            minV = mid - minRange / 2.0;
            maxV = mid + minRange / 2.0;
        }

        // Thêm padding trên/dưới để line không sát mép khung.
        double padV = (maxV - minV) * 0.08;
        double minVpadded = minV - padV;
        double maxVpadded = maxV + padV;
        double rangeV = Math.max(maxVpadded - minVpadded, 1e-9);

        // X is placed by point index, not by time. Bid, ask and time lists are drawn as if index i
        // is the same tick in each. With one point, xStep equals the full plot width.
        int n = Math.max(tickBidSeries.size(), tickAskSeries.size());
        double xStep = plotW / Math.max(n - 1, 1);

        // Grid ngang
        // step gốc theo số chia; sau đó snap lên grid “đẹp” (1–2–5–10×…).
        double rawStep = rangeV / yTicks;
        double step = gridStep(rawStep, Math.pow(10, -getDecimalPlaces(tickChartSymbol)));
        gc.setStroke(Color.web("#E9ECEF"));
        gc.setLineWidth(1.0);
        double firstTick = Math.ceil(minVpadded / step) * step;
        // The small tolerance keeps the top tick from being lost to rounding error as v
        // accumulates.
        for (double v = firstTick; v <= maxVpadded + step * 0.001; v += step) {
            double y = bottom - ((v - minVpadded) / rangeV) * plotH;
            if (y < top || y > bottom) continue;
            gc.strokeLine(left, y, right, y);
        }

        // Đường Bid (xanh) và Ask (đỏ)
        drawSeries(gc, tickBidSeries, Color.web("#2563EB"), left, xStep, top, bottom, minVpadded, rangeV);
        drawSeries(gc, tickAskSeries, Color.web("#DC2626"), left, xStep, top, bottom, minVpadded, rangeV);

        // Trục thời gian (đáy): nhãn mỗi tick lấy từ mốc thời gian của điểm dữ liệu đó.
        drawTimeAxis(gc, left, right, bottom, h, n, xStep);

        // Phân cách cột giá + nhãn (badge chỉ ở giá Bid / Ask)
        gc.setStroke(Color.web("#D1D5DB"));
        gc.setLineWidth(1.0);
        gc.strokeLine(right, 0, right, h);

        int digits = getDecimalPlaces(tickChartSymbol);
        String fmt = "%." + digits + "f";
        gc.setFill(Color.web("#374151")); // nhãn trục giá — màu trung tính
        gc.setFont(Font.font("Consolas", 10));

        double stepStd = gridStep(rawStep, Math.pow(10, -digits));
        // -100 puts a missing price far off the plot. The 11 px label-suppression test below can
        // then never match it.
        double yBid = (tickCurrentBid > 0) ? (bottom - ((tickCurrentBid - minVpadded) / rangeV) * plotH) : -100;
        double yAsk = (tickCurrentAsk > 0) ? (bottom - ((tickCurrentAsk - minVpadded) / rangeV) * plotH) : -100;

        double vStart = Math.ceil(minVpadded / stepStd) * stepStd;
        for (double v = vStart; v <= maxVpadded + stepStd * 0.001; v += stepStd) {
            double y = bottom - ((v - minVpadded) / rangeV) * plotH;
            if (y < top + 4 || y > bottom - 2) continue;
            // Axis labels within 11 px of a badge are skipped so they don't collide with the 18 px
            // badge box.
            if (Math.abs(y - yBid) < 11 || Math.abs(y - yAsk) < 11) continue;
            gc.fillText(String.format(fmt, v), right + 6, y + 4);
        }

        // Badge: Bid (xanh nhạt), Ask (hồng nhạt)
        if (tickCurrentBid > 0)
            drawBadge(gc, tickCurrentBid, Color.web("#DBEAFE"), left, right, AXIS_W, top, bottom, minVpadded, rangeV, digits);
        if (tickCurrentAsk > 0)
            drawBadge(gc, tickCurrentAsk, Color.web("#FEE2E2"), left, right, AXIS_W, top, bottom, minVpadded, rangeV, digits);

        // The status text is only replaced when both prices are positive. Otherwise it keeps its
        // previous value.
        if (tickChartStatus != null && tickCurrentBid > 0 && tickCurrentAsk > 0) {
            double mid = (tickCurrentBid + tickCurrentAsk) / 2.0;
            tickChartStatus.setText("Last: " + String.format(fmt, mid));
        }
    }

    /**
     * Trục thời gian dưới biểu đồ — nhãn dựa trên {@link #tickTimeSeries} (không phải tick index).
     * Tối đa 5 nhãn; luôn gồm đầu và cuối chuỗi; cách nhau tối thiểu theo pixel.
     */
    private void drawTimeAxis(GraphicsContext gc, double left, double right, double bottom, double h, int n, double xStep) {
        gc.setStroke(Color.web("#D1D5DB"));
        gc.setLineWidth(1.0);
        gc.strokeLine(left, bottom, right, bottom);

        // Labels are placed only at indexes that have both a plotted point and a timestamp.
        int count = Math.min(n, tickTimeSeries.size());
        if (count < 1) return;

        gc.setFill(Color.web("#374151"));
        gc.setFont(Font.font("Consolas", 9));

        DateTimeFormatter dateF = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        DateTimeFormatter tHm = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeFormatter tHms = DateTimeFormatter.ofPattern("HH:mm:ss");

        // Nhãn đầu trái hiện ngày, nhãn cuối phải hiện giờ:phút:giây, còn lại giờ:phút.
        final int labelCount = 5;

        // Bố cục: ưu tiên phân tán theo chỉ số điểm, bỏ nhãn nếu khoảng X quá hẹp (tránh đè chữ).
        final double PAD = 6;
        Text meas = new Text();
        meas.setFont(Font.font("Consolas", 9));
        List<double[]> drawnSpans = new ArrayList<>();
        Set<Integer> drawnIdx = new HashSet<>();

        // Nhãn cuối được xét trước để luôn giữ được khi bị chồng, sau đó từ trái sang phải.
        int[] order = new int[labelCount];
        // Processing order is {4, 0, 1, 2, 3}. The last label claims its space before the
        // left-to-right pass, so an overlap drops a middle label rather than the newest time.
        order[0] = labelCount - 1;
        for (int i = 1; i < labelCount; i++) {
            order[i] = i - 1;
        }

        for (int rank : order) {
            // Picks an evenly spread point index for each label rank, rounding half up. With count
            // = 101, rank 2 maps to index 50. With count = 3, ranks 0 to 4 map to 0, 1, 1, 2, 2,
            // so some ranks land on the same index.
            int idx = Math.max(0, Math.min(count - 1,
                    count == 1 ? 0 : (int) Math.round((double) rank * (count - 1) / (labelCount - 1))));

            // When two ranks land on the same index, only the first one processed draws a label.
            // Rank 4 always goes first, so the last point shows HH:mm:ss. With a single point,
            // only that time label appears and the date label is dropped.
            if (!drawnIdx.add(idx)) continue;

            Instant inst = Instant.ofEpochMilli(tickTimeSeries.get(idx));
            // Timestamps are shown in the JVM's default time zone.
            LocalDateTime ldt = inst.atZone(ZoneId.systemDefault()).toLocalDateTime();
            String text;
            if (rank == 0)
                text = ldt.format(dateF);
            else if (rank == labelCount - 1)
                text = ldt.format(tHms);
            else
                text = ldt.format(tHm);

            // Uses the same x formula as drawSeries, so each label sits under its own point.
            double cx = left + idx * xStep;
            meas.setText(text);
            double w = meas.getLayoutBounds().getWidth();
            double tx = cx - w / 2.0;
            // Clamps the label into the plot width. A label wider than the plot still starts left
            // of `left`.
            if (tx < left) tx = left;
            if (tx + w > right) tx = right - w;

            // Không vẽ nếu overlap đoạn đã có (tránh chồng chữ)
            boolean overlap = false;
            for (double[] s : drawnSpans) {
                // Two labels count as overlapping when their spans come within PAD (6 px) of each
                // other. The later label is skipped and the earlier one stays.
                if (tx < s[1] + PAD && tx + w > s[0] - PAD) {
                    overlap = true;
                    break;
                }
            }
            if (overlap) continue;
            drawnSpans.add(new double[]{tx, tx + w});
            gc.fillText(text, tx, h - 3);
        }
    }

    /**
     * Đường kẻ đẹp mắt: { 1, 2, 5, 10 } × 10^k — không dùng bước thập phân lẻ (ví dụ 0.00008).
     * Không nhỏ hơn minStep (bước giá nhỏ nhất).
     */
    private static double gridStep(double rawStep, double minStep) {
        // Zero, negative and NaN steps all fall back to minStep, which keeps the grid loops from
        // stepping by zero.
        if (!(rawStep > 0)) return minStep;
        // Rounds rawStep up to 1, 2, 5 or 10 times its power of ten. For example, rawStep 0.00034
        // has decade 0.0001 and becomes 0.0005. The result is never below minStep, which is one
        // price unit at the symbol's digits.
        double decade = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double niceStep = decade * 10;
        for (double m : new double[]{1, 2, 5, 10}) {
            double candidate = decade * m;
            if (candidate >= rawStep) {
                niceStep = candidate;
                break;
            }
        }
        return Math.max(niceStep, minStep);
    }

    /** Vẽ đoạn polyline cho 1 chuỗi giá. */
    private void drawSeries(GraphicsContext gc, List<Double> series, Color color,
                             double left, double xStep,
                             double top, double bottom, double minV, double rangeV) {
        if (series == null || series.size() < 2) return;
        double plotH = bottom - top;
        gc.setStroke(color);
        gc.setLineWidth(1.6);
        double prevX = left;
        double prevY = bottom - ((series.get(0) - minV) / rangeV) * plotH;
        // Null points are skipped, so the line bridges straight from the last drawn point to the
        // next non-null one.
        for (int i = 1; i < series.size(); i++) {
            Double pv = series.get(i);
            if (pv == null) continue;
            double x = left + i * xStep;
            double y = bottom - ((pv - minV) / rangeV) * plotH;
            gc.strokeLine(prevX, prevY, x, y);
            prevX = x;
            prevY = y;
        }
    }

    /** Vẽ badge nhãn giá hiện tại (đường chấm + hộp màu). */
    private void drawBadge(GraphicsContext gc, Double val, Color color,
                            double left, double right, double AXIS_W,
                            double top, double bottom, double minV, double rangeV, int digits) {
        // A price of zero or less is treated as absent.
        if (val == null || val <= 0) return;
        double plotH = bottom - top;
        double y = bottom - ((val - minV) / rangeV) * plotH;
        // Keeps the 18 px badge (by = y - 10) inside the plot area even when the price is
        // off-scale.
        y = clamp(y, top + 9, bottom - 9);

        gc.setStroke(color.darker());
        gc.setLineDashes(4, 4);
        gc.strokeLine(left, y, right, y);
        // Resets the dash pattern so later strokes on this context are solid.
        gc.setLineDashes(null);

        double bx = right + 4, by = y - 10, bw = AXIS_W - 8, bh = 18;
        gc.setFill(color);
        gc.fillRoundRect(bx, by, bw, bh, 6, 6);
        gc.setFill(color.darker().darker());
        gc.setFont(Font.font("Consolas", 10));
        gc.fillText(String.format("%." + digits + "f", val), bx + 6, y + 4);
    }

    private double clamp(double val, double min, double max) {
        return Math.max(min, Math.min(max, val));
    }

    private void setupKeyboardShortcuts() {
        // Defer until scene is ready.
        Platform.runLater(() -> {
            if (marketWatchTable == null) return;
            if (marketWatchTable.getScene() == null) return;
            // A scene-level filter sees key presses before the focused control does. If the table
            // has no scene when this runs, no shortcuts are installed.
            marketWatchTable.getScene().addEventFilter(KeyEvent.KEY_PRESSED, ev -> handleShortcutKey(ev));
        });
    }

    /** Toggle mở/đóng cửa sổ Popup prices. */
    public void togglePopupPrices() {
        if (popupPricesStage != null && popupPricesStage.isShowing()) {
            closePopupPrices();
        } else {
            showPopupPrices();
        }
    }

    private void showPopupPrices() {
        // Each open builds a new Stage. Window state carries over only through the popupLast* and
        // popupWasFullscreen fields.
        popupPricesStage = new Stage();
        popupPricesStage.initStyle(StageStyle.DECORATED);
        popupPricesStage.setTitle("Popup prices: " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        popupPricesStage.setAlwaysOnTop(popupAlwaysOnTop);
        popupPricesStage.setResizable(true);

        // Canvas host (layout-managed), canvas sized in px.
        popupCanvasHost = new Pane();
        popupCanvasHost.setStyle("-fx-background-color: " + toHex(popupBackground) + ";");
        popupCanvasHost.setMinSize(0, 0);
        popupCanvas = new Canvas(popupLastWidth, popupLastHeight);
        popupCanvasHost.getChildren().add(popupCanvas);

        var propsBtn = UiHelper.createGhostButton("Properties");
        propsBtn.setOnAction(e -> onPopupPropertiesAction(e));
        var closeBtn = UiHelper.createPrimaryButton("Close");
        closeBtn.setOnAction(e -> onPopupCloseAction(e));

        BorderPane root = UiHelper.createPage("Popup prices",
            "Market Watch  ·  " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                "≡",
                popupCanvasHost,
                UiHelper.createActionBar(propsBtn, closeBtn));

        // Keep a reference to the header title label so its clock can be updated.
        Node titleNode = root.getTop() != null ? root.getTop().lookup(".bs-title") : null;
        // The header label is found by its .bs-title style class. If it isn't found, only the
        // window title shows the clock.
        popupHeaderTitle = titleNode instanceof Label ? (Label) titleNode : null;

        // Context menu (right-click)
        ContextMenu cm = createPopupContextMenu();
        popupCanvas.setOnContextMenuRequested(ev -> onPopupContextMenuRequested(cm, ev));
        popupCanvas.setOnMouseClicked(ev -> onPopupCanvasClicked(ev));

        var scene = UiHelper.applyTheme(new Scene(root, popupLastWidth, popupLastHeight));
        popupPricesStage.setScene(scene);

        scene.setOnKeyPressed(ev -> onPopupKeyPressed(ev));

        popupCanvasHost.widthProperty().addListener((obs, oldV, newV) -> onPopupHostWidthChanged(obs, oldV, newV));
        popupCanvasHost.heightProperty().addListener((obs, oldV, newV) -> onPopupHostHeightChanged(obs, oldV, newV));

        // Position is restored only when both coordinates are non-negative. The initial -1 means
        // no saved position.
        if (popupLastX >= 0 && popupLastY >= 0) {
            popupPricesStage.setX(popupLastX);
            popupPricesStage.setY(popupLastY);
        }

        popupPricesStage.setOnCloseRequest(ev -> onPopupCloseRequest(ev));
        popupPricesStage.show();
        // Fullscreen is applied after show().
        if (popupWasFullscreen) {
            // re-apply fullscreen state if user had fullscreen before.
            popupPricesStage.setFullScreen(true);
        }

        drawPopupPrices();
        popupNeedsRedraw = false;
        popupTitleLastUpdate = System.currentTimeMillis();
        // Vẽ lại khi cần và cập nhật đồng hồ trên tiêu đề mỗi giây.
        popupRedrawPulse = new AnimationTimer() {
            @Override
            public void handle(long now) {
                if (popupPricesStage == null || !popupPricesStage.isShowing()) return;
                if (popupNeedsRedraw) {
                    // The flag is cleared before drawing, so a mark set during the draw triggers
                    // another redraw on the next frame.
                    popupNeedsRedraw = false;
                    drawPopupPrices();
                }
                long nowMs = System.currentTimeMillis();
                // The window title and header clock change at most once per second.
                if (nowMs - popupTitleLastUpdate >= 1000) {
                    popupTitleLastUpdate = nowMs;
                    String timeStr = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                    popupPricesStage.setTitle("Popup prices: " + timeStr);
                    if (popupHeaderTitle != null) popupHeaderTitle.setText("Market Watch  ·  " + timeStr);
                }
            }
        };
        popupRedrawPulse.start();
    }

    private void markPopupDirty() {
        // Marks made while the popup is closed are dropped.
        if (popupPricesStage == null || !popupPricesStage.isShowing()) return;
        popupNeedsRedraw = true;
    }

    private void closePopupPrices() {
        if (popupPricesStage != null) {
            // Persist state for the next time the popup is opened.
            popupWasFullscreen = popupPricesStage.isFullScreen();
            // Size and position are saved only when windowed, so fullscreen bounds never replace
            // the windowed ones.
            if (!popupWasFullscreen) {
                popupLastWidth = popupPricesStage.getWidth();
                popupLastHeight = popupPricesStage.getHeight();
                popupLastX = popupPricesStage.getX();
                popupLastY = popupPricesStage.getY();
            }

            // Timers are stopped before closing so nothing keeps firing for a closed stage.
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
            // Nulling the field makes the next toggle open a fresh popup.
            popupPricesStage = null;
        }
    }
}
