package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * Fibonacci Time Zones
 *
 * Класс для рисования вертикальных линий на временной шкале.
 * Начальная точка задается одним кликом, следующие линии
 * рисуются через равные интервалы в candlesPerInterval свечей.
 */
public class TimeZonesTool extends AbstractDrawingTool {

    // Дата-время начальной точки
    private LocalDateTime startDateTime;
    // Количество интервалов для отображения
    private int intervalsCount = 12;
    // Количество свечей в одном интервале по умолчанию
    private int candlesPerInterval = 10;
    // Цвет линий
    private Color lineColor = Color.ORANGE;
    // Цвет линии в выбранном состоянии
    private Color selectedColor = Color.RED;
    // Толщина линии
    private double lineWidth = 1.0;
    // Толщина выбранной линии
    private double selectedLineWidth = 2.0;


    /**
     * Конструктор класса.
     * @param chartController Контроллер чарта.
     */
    public TimeZonesTool(ChartAreaController chartController) {
        // False so that the first mouse press places the start point.
        super(chartController, DrawingToolType.FIBONACCI_TIME_ZONES); // Используем тип FIBONACCI_TIME_ZONES
        // Инструмент завершается после одного клика
        this.drawingCompleted = false;
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        // Only the first press acts. The start time is set and the tool marked complete before it
        // is added and the current tool cleared, so the redraw sees a finished tool.
        if (!drawingCompleted) {
            // Первый клик
            startDateTime = chartController.getDateTimeForX(event.getX());
            if (startDateTime == null) return;
            drawingCompleted = true;
            chartController.addDrawing(this); // Добавляем инструмент на чарт
            chartController.setCurrentDrawingTool(null); // Сбрасываем текущий инструмент
            chartController.redrawChart(); // Перерисовываем для отображения первой точки
        } else {
            // A later press grabs the finished zones; a drag then shifts them from where it began.
            dragPressX = event.getX();
            dragStartX = chartController.getXForDateTime(startDateTime);
        }
    }

    // Mouse X of the press that grabbed the finished zones, and the first line's X then.
    private double dragPressX = Double.NaN;
    private double dragStartX;

    @Override
    public void onMouseDragged(MouseEvent event) {
        // Drawing needs no drag (one click); a drag moves the finished zones.
        if (drawingCompleted && !Double.isNaN(dragPressX)) {
            LocalDateTime newDateTime = chartController.getDateTimeForX(dragStartX + event.getX() - dragPressX);
            if (newDateTime != null) {
                startDateTime = newDateTime;
            }
            chartController.requestRedraw();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        dragPressX = Double.NaN;
    }

    @Override
    public void draw(GraphicsContext gc) {
        if (startDateTime == null) return;

        // Получаем X координату для начальной отметки времени
        double startX = chartController.getXForDateTime(startDateTime);
        // -1 means the start time has no X position in the view, so nothing is drawn.
        if (startX == -1) return;

        gc.setStroke(isSelected() ? selectedColor : lineColor);
        gc.setLineWidth(isSelected() ? selectedLineWidth : lineWidth);

        double startYPlot = 0;
        double endYPlot = chartController.getChartHeight();

        // Рисуем вертикальные линии для каждого интервала
        for (int i = 0; i < intervalsCount; i++) {
            // Spacing grows linearly with i. With candle width 6 and 10 candles per interval, the
            // lines fall at startX, +60, +120, and so on up to +660 for i = 11.
            double lineX = startX + i * (chartController.getCandleWidth() * candlesPerInterval);
            gc.strokeLine(lineX, startYPlot, lineX, endYPlot);
        }

        // Рисуем маркер для перемещения, когда объект выбран
        if (isSelected()) {
            gc.setFill(Color.BLUE);
            double markerSize = 8;
            // The marker sits on the first line at half the chart height.
            gc.fillOval(startX - markerSize / 2, startYPlot + (endYPlot - startYPlot) / 2 - markerSize / 2, markerSize, markerSize);
        }
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // Until the start is placed, a dashed copy follows the mouse. A negative mouse X means
        // there is no position. save/restore keeps the dashes off later drawing.
        if (!isDrawingFinished()) {
            // Рисуем предварительный просмотр, пока начальная точка не задана
            double mouseX = chartController.getCurrentMouseX();
            if (mouseX >= 0) {
                gc.save();
                gc.setStroke(Color.GRAY.deriveColor(0, 1, 1, 0.5));
                gc.setLineWidth(1.0);
                gc.setLineDashes(5);

                double startYPlot = 0;
                double endYPlot = chartController.getChartHeight();

                // Рисуем вертикальные линии для каждого интервала
                for (int i = 0; i < intervalsCount; i++) {
                    double lineX = mouseX + i * (chartController.getCandleWidth() * candlesPerInterval);
                    gc.strokeLine(lineX, startYPlot, lineX, endYPlot);
                }
                gc.restore();
            }
        }
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    @Override
    public boolean hitTest(double x, double y) {
        if (!isDrawingFinished() || startDateTime == null) return false;

        // The same 8 px serves as the horizontal distance to a line and as the radius around the
        // marker.
        double tolerance = 8.0;

        // Проверяем все вертикальные линии
        double startX = chartController.getXForDateTime(startDateTime);
        if (startX == -1) return false;

        double startYPlot = 0;
        double endYPlot = chartController.getChartHeight();

        // Проверяем попадание в вертикальные линии
        for (int i = 0; i < intervalsCount; i++) {
            double lineX = startX + i * (chartController.getCandleWidth() * candlesPerInterval);
            if (Math.abs(x - lineX) < tolerance && y >= startYPlot && y <= endYPlot) {
                return true;
            }
        }

        // Проверяем клик на маркере, когда инструмент выбран
        if (isSelected()) {
            double pointY = startYPlot + (endYPlot - startYPlot) / 2;
            if (Math.hypot(x - startX, y - pointY) < tolerance) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void move(double deltaX) {
        // If the shifted X maps to no time, the start time stays unchanged.
        if (startDateTime == null) return;

        double startX = chartController.getXForDateTime(startDateTime);

        double newStartX = startX + deltaX;
        LocalDateTime newDateTime = chartController.getDateTimeForX(newStartX);
        if (newDateTime != null) {
            this.startDateTime = newDateTime;
        }
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        FibonacciUnifiedPropertiesDialog.showFor(this, chartController);
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return startDateTime;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime newDateTime, double newX) {
        // The anchor is startDateTime, so oldX equals currentStartX. The new start therefore
        // becomes the time at newX, and newDateTime is not read.
        if (startDateTime == null) return;

        // Рассчитываем смещение на основе разницы между новым X и старым.
        double oldX = chartController.getXForDateTime(getAnchorDateTime());
        double deltaX = newX - oldX;
        double currentStartX = chartController.getXForDateTime(startDateTime);

        // Смещаем только начальную точку, так как другие вычисляются
        LocalDateTime newStartDateTime = chartController.getDateTimeForX(currentStartX + deltaX);
        if (newStartDateTime != null) {
            this.startDateTime = newStartDateTime;
        }
    }

    public LocalDateTime getStartDateTime() { return startDateTime; }
    public LocalDateTime getEndDateTime() {
        if (startDateTime == null) return null;
        double startX = chartController.getXForDateTime(startDateTime);
        // The last line has index intervalsCount - 1, so 12 intervals end 11 spacings after the
        // start.
        double endX = startX + (intervalsCount - 1) * (chartController.getCandleWidth() * candlesPerInterval);
        return chartController.getDateTimeForX(endX);
    }
    /**
     * NaN because this tool is anchored only in time, not price.
     */
    public double getStartPrice() { return Double.NaN; }
    public double getEndPrice() { return Double.NaN; }

    @Override
    public List<Map.Entry<LocalDateTime, Double>> getAnchorPoints() { return List.of(Map.entry(startDateTime, Double.NaN)); }
    @Override
    public void setAnchorPoints(List<Map.Entry<LocalDateTime, Double>> points) {
        startDateTime = points.get(0).getKey();
        drawingCompleted = true;
    }

    public int getIntervalsCount() { return intervalsCount; }
    public void setIntervalsCount(int intervalsCount) {
        // Only 1 to 50 is accepted. Other values leave the count unchanged.
        if (intervalsCount > 0 && intervalsCount <= 50) {
            this.intervalsCount = intervalsCount;
        }
    }

    public int getCandlesPerInterval() { return candlesPerInterval; }
    public void setCandlesPerInterval(int candlesPerInterval) {
        // Zero or negative values are ignored.
        if (candlesPerInterval > 0) {
            this.candlesPerInterval = candlesPerInterval;
        }
    }

    public Color getLineColor() { return lineColor; }
    public void setLineColor(Color lineColor) {
        if (lineColor != null) {
            this.lineColor = lineColor;
        }
    }

    public double getLineWidth() { return lineWidth; }
    public void setLineWidth(double lineWidth) {
        if (lineWidth > 0) {
            this.lineWidth = lineWidth;
        }
    }

    /**
     * Получить массив интервалов Фибоначчи
     */
    private double[] getFibonacciIntervals() {
        return new double[]{0, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144};
    }

    public void useFibonacciSequence(boolean useFibonacci) {
    }
}
