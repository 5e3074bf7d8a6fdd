package com.zalronix.chart.manager;

import javafx.application.Platform;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Current Price Line Manager
 * Quản lý đường giá Bid/Ask hiện tại
 */
public class CurrentPriceLineManager {

    /**
     * The bid/ask lines go on priceCanvas. The matching labels go on priceAxisCanvas. Both
     * canvases must be set before draw paints anything.
     */
    private Canvas priceCanvas;
    private Canvas priceAxisCanvas; // Để vẽ nhãn giá bên phải

    // Giá hiện tại - Sử dụng volatile để thread-safe hơn
    private volatile double currentBid = 0.0;
    private volatile double currentAsk = 0.0;

    // Thông tin hiển thị
    private double minPrice = 0.0;
    private double maxPrice = 0.0;
    private double chartHeight = 0.0;

    // Constants cho màu sắc
    private final Color BID_COLOR = Color.rgb(239, 83, 80);      // Red for BID
    private final Color ASK_COLOR = Color.rgb(38, 166, 154);     // Teal for ASK
    private final Font PRICE_FONT = Font.font("Arial", 11);

    // What the chart's settings chose; the constants above are the defaults
    private Color bidLineColor = BID_COLOR;
    private Color askLineColor = ASK_COLOR;
    private double bidLineWidth = 1.5;
    private double askLineWidth = 1.5;
    private boolean showAskLine = true;

    // Trạng thái
    private boolean isActive = false;

    /**
     * Initialize the manager
     */
    public void initialize(Canvas priceCanvas, Canvas priceAxisCanvas) {
        this.priceCanvas = priceCanvas;
        this.priceAxisCanvas = priceAxisCanvas;
        this.isActive = true;
        System.out.println("✅ CurrentPriceLineManager initialized");
    }

    /**
     * Cập nhật giá (thread-safe)
     */
    public void updatePrices(double bid, double ask) {
        // Both prices are stored before the redraw is queued. The queued draw therefore reads
        // these values or newer ones, never older ones.
        this.currentBid = bid;
        this.currentAsk = ask;

        // Tự động vẽ lại khi giá thay đổi
        Platform.runLater(this::draw);
    }

    /**
     * Cập nhật thông tin hiển thị
     */
    public void setChartParameters(double minPrice, double maxPrice, double chartHeight) {
        // Nothing is redrawn here. The new scale applies from the next draw, which updatePrices
        // triggers.
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.chartHeight = chartHeight;
    }

    /**
     * Vẽ đường giá Bid/Ask
     */
    public void draw() {
        // Runs on the JavaFX thread, which is where updatePrices queues it. Neither canvas is
        // cleared here, so earlier lines and labels stay until clear() or another repaint wipes
        // them.
        if (!isActive || priceCanvas == null || priceAxisCanvas == null) {
            return;
        }

        // Bỏ qua khi giá hoặc thông số biểu đồ không hợp lệ
        if (currentBid <= 0 || currentAsk <= 0 || minPrice >= maxPrice || chartHeight <= 0) {
            // A price of zero or below counts as no quote yet. Since both prices start at 0.0,
            // nothing is drawn until the first update with two positive prices.
            return;
        }

        // Vẽ đường qua biểu đồ
        drawPriceLines();

        // Vẽ nhãn cả hai giá trên trục Y
        drawPriceLabels();
    }

    /**
     * Vẽ đường giá qua biểu đồ
     */
    private void drawPriceLines() {
        GraphicsContext gc = priceCanvas.getGraphicsContext2D();
        double width = priceCanvas.getWidth();

        // Tính toán vị trí Y cho cả hai giá trên biểu đồ
        double bidY = priceToY(currentBid);
        double askY = priceToY(currentAsk);

        // Vẽ đường Bid (a transparent colour is a bid line that is off)
        gc.setStroke(bidLineColor);
        // Stroke width and dash pattern stay set on the shared GraphicsContext. That is why the
        // dashes are reset after the Ask line, so later strokes on this canvas are solid.
        gc.setLineWidth(bidLineWidth);
        gc.setLineDashes(5, 5); // Đường đứt nét
        gc.strokeLine(0, bidY, width, bidY);

        // Vẽ đường Ask, when it is shown
        if (showAskLine) {
            gc.setStroke(askLineColor);
            gc.setLineWidth(askLineWidth);
            gc.setLineDashes(5, 5); // Đường đứt nét
            gc.strokeLine(0, askY, width, askY);
        }

        // Reset dash style
        gc.setLineDashes(null);
    }

    /**
     * Vẽ nhãn cả hai giá Bid/Ask trên trục Y
     */
    private void drawPriceLabels() {
        if (priceAxisCanvas == null) return;

        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
        double canvasWidth = priceAxisCanvas.getWidth();

        // Tính toán vị trí Y
        double bidY = priceToY(currentBid);
        double askY = priceToY(currentAsk);

        // Vẽ nhãn Bid, in the bid line's colour (none when the line is off)
        if (bidLineColor.getOpacity() > 0) drawPriceLabel(gc, currentBid, bidY, canvasWidth, bidLineColor, "BID");

        // Vẽ nhãn Ask, when the ask line is shown
        if (showAskLine) drawPriceLabel(gc, currentAsk, askY, canvasWidth, askLineColor, "ASK");
    }

    /**
     * Helper method để vẽ một nhãn giá
     */
    private void drawPriceLabel(GraphicsContext gc, double price, double y, double width, Color color, String label) {
        double boxHeight = 20;
        // The 20px box is centred on the price line. For example, y = 100 gives boxY = 90.
        double boxY = y - boxHeight / 2;

        // Đảm bảo hộp không vượt quá biên
        if (boxY < 0) boxY = 0;
        // Clamps to the bottom only when the chart is taller than the box. With chartHeight 300
        // the lowest boxY is 280. At 20px or less, only the top clamp applies.
        if (boxY > chartHeight - boxHeight && chartHeight - boxHeight > 0) {
            boxY = chartHeight - boxHeight;
        }

        // Vẽ hộp nhãn
        gc.setFill(color);
        gc.fillRect(0, boxY, width, boxHeight);

        // Hiển thị giá trị
        gc.setFill(Color.WHITE);
        gc.setFont(PRICE_FONT);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        // Always five decimals, so 1.2345 prints as "1.23450". String.format uses the default
        // locale, so the separator may be a comma.
        gc.fillText(String.format("%.5f", price), width / 2, boxY + boxHeight / 2);
    }

    /**
     * Chuyển đổi giá trị thành tọa độ Y trên biểu đồ
     */
    private double priceToY(double price) {
        // Đảm bảo dữ liệu hợp lệ
        if (maxPrice <= minPrice || chartHeight <= 0) {
            // Fallback to mid-height. draw never gets here, because it applies the same checks
            // first.
            return chartHeight / 2;
        }

        double priceRange = maxPrice - minPrice;
        double priceRatio = (price - minPrice) / priceRange;
        // Higher prices map to smaller y. With min 1.1000, max 1.2000, height 400 and price
        // 1.1250: ratio 0.25 gives y = 300. Prices outside the range give y outside 0..height.
        return chartHeight - (priceRatio * chartHeight);
    }

    /**
     * Xóa tất cả nhãn và đường
     */
    public void clear() {
        if (priceCanvas != null) {
            GraphicsContext gc = priceCanvas.getGraphicsContext2D();
            gc.clearRect(0, 0, priceCanvas.getWidth(), priceCanvas.getHeight());
        }

        if (priceAxisCanvas != null) {
            GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
            gc.clearRect(0, 0, priceAxisCanvas.getWidth(), priceAxisCanvas.getHeight());
        }
    }

    /**
     * Lấy giá bid hiện tại
     */
    public double getCurrentBid() {
        return currentBid;
    }

    /**
     * Lấy giá ask hiện tại
     */
    public double getCurrentAsk() {
        return currentAsk;
    }

    /**
     * Kiểm tra xem manager có đang hoạt động không
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Đóng manager
     */
    public void shutdown() {
        // The flag is cleared before the canvases are wiped, so a draw still queued by
        // updatePrices returns without repainting.
        isActive = false;
        clear();
        System.out.println("🛑 CurrentPriceLineManager shutdown");
    }

    /**
     * The next draw uses what these setters are given. A null colour or a width of 0 or less keeps
     * the previous one.
     */
    public void setShowAskLine(boolean show) {
        this.showAskLine = show;
    }

    public void setAskLineColor(Color color) {
        if (color != null) {
            this.askLineColor = color;
        }
    }

    public void setBidLineColor(Color color) {
        if (color != null) {
            this.bidLineColor = color;
        }
    }

    public void setBidLineWidth(double width) {
        if (width > 0) {
            this.bidLineWidth = width;
        }
    }

    public void setAskLineWidth(double width) {
        if (width > 0) {
            this.askLineWidth = width;
        }
    }

    public Color getBidLineColor() { return bidLineColor; }
    public Color getAskLineColor() { return askLineColor; }
    public boolean isShowAskLine() { return showAskLine; }
}
