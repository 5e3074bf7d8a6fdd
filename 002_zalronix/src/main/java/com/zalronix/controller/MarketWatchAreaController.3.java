package com.zalronix.controller;

import com.zalronix.i18n.TranslationManager;
import com.zalronix.ui.UiHelper;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MarketWatchAreaController implements Initializable {

    private ObservableList<MarketWatchItem> marketData;

    // Canvas и Stage для popup окна
    private Stage popupPricesStage;
    private Canvas popupCanvas;
    private Pane popupCanvasHost;
    private boolean popupAlwaysOnTop = true;
    private boolean popupShowHeader = true;
    private boolean popupShowMilliseconds = false;
    private boolean popupShowGrid = true;

    // Настройки столбцов
    private boolean popupShowBid = true;
    private boolean popupShowAsk = true;
    private boolean popupShowLast = true;
    private boolean popupShowHigh = true;
    private boolean popupShowLow = true;
    // Настройки цветов
    private javafx.scene.paint.Color popupForeground = javafx.scene.paint.Color.web("#16202c");  // Цвет текста
    private javafx.scene.paint.Color popupBackground = javafx.scene.paint.Color.WHITE;       // Цвет фона
    private javafx.scene.paint.Color popupPriceUp = javafx.scene.paint.Color.web("#1565C0");       // Цвет цены вверх
    private javafx.scene.paint.Color popupPriceDown = javafx.scene.paint.Color.web("#C62828");     // Цвет цены вниз
    /**
     * Replaces blue-ish table flash colours on the Bid and Ask columns; it is not the column's
     * base colour.
     */
    private javafx.scene.paint.Color popupBidColor = javafx.scene.paint.Color.web("#1565C0");      // Цвет Bid
    /**
     * Replaces red-ish table flash colours on the Bid and Ask columns.
     */
    private javafx.scene.paint.Color popupAskColor = javafx.scene.paint.Color.web("#C62828");      // Цвет Ask
    private javafx.scene.paint.Color popupGridColor = javafx.scene.paint.Color.web("#e3e8ef");     // Цвет сетки
    // Настройки шрифта
    private String popupFontFamily = "Tahoma";
    private int popupFontSize = 14;
    private boolean popupUseCustomSize = true;
    private boolean popupShowChange = true;
    private boolean popupShowTime = true;
    private boolean popupShowSpread = true;
    private boolean popupShowVolume = false;
    private int popupSymbolsPerLine = 1;
    /**
     * Index into marketData order; -1 means no row is highlighted.
     */
    private int popupSelectedRow = -1;
    private void drawPopupPrices() {
        if (popupCanvas == null) return;

        GraphicsContext gc = popupCanvas.getGraphicsContext2D();
        double width = popupCanvas.getWidth();
        double height = popupCanvas.getHeight();

        // Очистка фона
        gc.setFill(popupBackground);
        gc.fillRect(0, 0, width, height);

        if (marketData == null || marketData.isEmpty()) {
            gc.setFill(popupForeground);
            // The placeholder uses popupFontSize even when the custom size is switched off.
            gc.setFont(javafx.scene.text.Font.font(popupFontFamily, popupFontSize));
            gc.fillText(TranslationManager.translate("No data available"), 10, 30);
            return;
        }

        // Подсчитываем количество видимых колонок
        int visibleColumns = 1; // Symbol всегда видим
        // Every flag counted here must be drawn in the same order in the header and in each row.
        // Otherwise labels and values drift out of their columns.
        if (popupShowBid) visibleColumns++;
        if (popupShowAsk) visibleColumns++;
        if (popupShowLast) visibleColumns++;
        if (popupShowHigh) visibleColumns++;
        if (popupShowLow) visibleColumns++;
        if (popupShowSpread) visibleColumns++;
        if (popupShowVolume) visibleColumns++;
        if (popupShowTime) visibleColumns++;
        if (popupShowChange) visibleColumns++;

        // Columns share the width equally. visibleColumns is at least 1, so the division is never
        // by zero; 900 px over 9 columns gives 100 px each.
        int totalSymbols = marketData.size();
        // Without a custom size the drawing uses 13 regardless of popupFontSize. At 14 the header
        // is 25.2 px and each row is 22.4 px tall.
        double fontSize = popupUseCustomSize ? popupFontSize : 13;
        double headerHeight = popupShowHeader ? fontSize * 1.8 : 0;
        double rowHeight = fontSize * 1.6;

        // Ширина колонки
        double columnWidth = width / visibleColumns;

        // Цвета
        javafx.scene.paint.Color textColor = popupForeground;

        // === РИСУЕМ ЗАГОЛОВОК ===
        if (popupShowHeader) {
            // Фон заголовка
            gc.setFill(javafx.scene.paint.Color.web("#eef3f9"));
            gc.fillRect(0, 0, width, headerHeight);

            gc.setFont(javafx.scene.text.Font.font(popupFontFamily, javafx.scene.text.FontWeight.BOLD, fontSize * 0.8));
            gc.setFill(javafx.scene.paint.Color.web("#53657a"));

            double x = 5;
            // The header baseline sits 0.4 of the font size above the header bottom, e.g. 25.2 -
            // 5.6 = 19.6 for size 14.
            double y = headerHeight - fontSize * 0.4;

            // Symbol
            gc.fillText(TranslationManager.translate("Symbol"), x, y);
            // Symbol is inset 5 px from the left edge, and every later header label is inset 5 px
            // from its column start.
            x = columnWidth;

            if (popupShowBid) {
                gc.fillText(TranslationManager.translate("Bid"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowAsk) {
                gc.fillText(TranslationManager.translate("Ask"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowLast) {
                gc.fillText(TranslationManager.translate("Last"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowHigh) {
                gc.fillText(TranslationManager.translate("High"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowLow) {
                gc.fillText(TranslationManager.translate("Low"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowSpread) {
                gc.fillText(TranslationManager.translate("Spread"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowVolume) {
                gc.fillText(TranslationManager.translate("Volume"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowTime) {
                gc.fillText(TranslationManager.translate("Time"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowChange) {
                gc.fillText(TranslationManager.translate("Change"), x + 5, y);
            }
        }

        // === РИСУЕМ СЕТКУ ===
        if (popupShowGrid && popupGridColor != null && popupGridColor != javafx.scene.paint.Color.TRANSPARENT) {
            // Horizontal lines run from the header bottom to below the last row, which makes
            // totalSymbols + 1 lines. Vertical lines skip the header and the outer edges, leaving
            // visibleColumns - 1 dividers.
            gc.setStroke(popupGridColor);
            gc.setLineWidth(0.5);

            // Горизонтальные линии
            for (int i = 0; i <= totalSymbols; i++) {
                double y = headerHeight + (i * rowHeight);
                gc.strokeLine(0, y, width, y);
            }

            // Вертикальные линии
            double x = columnWidth;
            for (int c = 1; c < visibleColumns; c++) {
                gc.strokeLine(x, headerHeight, x, headerHeight + (totalSymbols * rowHeight));
                x += columnWidth;
            }
        }

        // === РИСУЕМ СТРОКИ ===
        gc.setFont(javafx.scene.text.Font.font(popupFontFamily, fontSize));

        double currentY = headerHeight;
        // The time is read once, so every row is judged against the same instant for the
        // two-minute colour window.
        long currentTime = System.currentTimeMillis();
        // rowIndex follows marketData order. popupSelectedRow of -1 matches no row.
        int rowIndex = 0;

        for (MarketWatchItem item : marketData) {
            String symbol = item.getSymbol();
            double bid = item.getBid();
            double ask = item.getAsk();
            double high = item.getHigh();
            double low = item.getLow();
            double spread = item.getSpread();

            // Форматирование
            String formatStr = "%." + getDecimalPlaces(symbol) + "f";

            // === ЭФФЕКТ ВЫДЕЛЕНИЯ ===
            if (rowIndex == popupSelectedRow) {
                // Выделяем строку синим цветом (как в таблице)
                gc.setFill(javafx.scene.paint.Color.web("#0078D4"));
                // The selection fill is painted after the grid and before the text. It covers grid
                // lines inside that row, and the white text stays on top.
                gc.fillRect(0, currentY, width, rowHeight);
            }

            double x = 5;
            // The row baseline sits at 70% of the row height, e.g. 22.4 * 0.7 = 15.68 px below the
            // row top.
            double y = currentY + (rowHeight * 0.7);

            // === РИСУЕМ СИМВОЛ ===
            gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
            gc.fillText(symbol, x, y);
            // Value columns keep the same 5 px inset that the header labels use.
            x = columnWidth + 5;

            // === РИСУЕМ BID ===
            if (popupShowBid) {
                javafx.scene.paint.Color bidColor = textColor;

                // The table's flash colour is reused only for two minutes (120 000 ms) after the
                // last bid change. After that the price falls back to the text colour.
                if (currentTime - item.getLastBidChangeTime() < 120_000) {
                    javafx.scene.paint.Color colorInTable = item.getLastBidColor();
                    if (colorInTable != null) {
                        // The table colour is replaced only through getBrighterPriceColor, so a
                        // change of popupBidColor or popupAskColor takes effect here.
                        bidColor = getBrighterPriceColor(colorInTable, popupBackground);
                    }
                }

                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : bidColor);
                gc.fillText(String.format(formatStr, bid), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ ASK ===
            if (popupShowAsk) {
                javafx.scene.paint.Color askColor = textColor;

                // Same two-minute window as Bid, measured from the last ask change.
                if (currentTime - item.getLastAskChangeTime() < 120_000) {
                    javafx.scene.paint.Color colorInTable = item.getLastAskColor();
                    if (colorInTable != null) {
                        askColor = getBrighterPriceColor(colorInTable, popupBackground);
                    }
                }

                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : askColor);
                gc.fillText(String.format(formatStr, ask), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ LAST ===
            if (popupShowLast) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);

                // Last is the bid/ask midpoint, not a traded price. Bid 1.1000 and ask 1.1002 give
                // 1.1001.
                double last = (bid + ask) / 2;
                gc.fillText(String.format(formatStr, last), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ HIGH ===
            if (popupShowHigh) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
                gc.fillText(String.format(formatStr, high), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ LOW ===
            if (popupShowLow) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
                gc.fillText(String.format(formatStr, low), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ SPREAD ===
            if (popupShowSpread) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
                // Spread always prints with no decimals, whatever getDecimalPlaces returns for the
                // symbol.
                gc.fillText(String.format("%.0f", spread), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ VOLUME ===
            if (popupShowVolume) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
                gc.fillText("0", x, y);
                x += columnWidth;
            }

            // === РИСУЕМ TIME ===
            if (popupShowTime) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
                java.time.format.DateTimeFormatter formatter = popupShowMilliseconds ?
                        java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss.SSS") :
                        java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss");
                // This shows the local time at drawing, not the quote time. now() is called per
                // row, so milliseconds can differ between rows.
                String timeStr = java.time.LocalTime.now().format(formatter);
                gc.fillText(timeStr, x, y);
                x += columnWidth;
            }

            // === РИСУЕМ CHANGE ===
            if (popupShowChange) {
                // Change is the percentage of the bid/ask midpoint against the midpoint of High
                // and Low. It stays 0 when either bound is zero or negative. Example: with High
                // 1.1100 and Low 1.0900 the average is 1.1000, so a mid of 1.1055 gives +0.50%.
                double change = 0;
                if (low > 0 && high > 0) {
                    double midPrice = (bid + ask) / 2;
                    double avgPrice = (high + low) / 2;
                    if (avgPrice > 0) {
                        change = ((midPrice - avgPrice) / avgPrice) * 100;
                    }
                }

                // Green for a rise, red for a fall. A selected row overrides both with white.
                javafx.scene.paint.Color changeColor = change > 0 ? javafx.scene.paint.Color.web("#2E7D32") :
                        change < 0 ? javafx.scene.paint.Color.web("#C62828") : textColor;
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : changeColor);
                // The plus flag always prints a sign, so a zero change shows as +0.00% in the
                // plain text colour.
                gc.fillText(String.format("%+.2f%%", change), x, y);
            }

            currentY += rowHeight;
            rowIndex++;
        }
    }
    /**
     * Returns -1 above the header. A point at exactly headerHeight is row 0. There is no upper
     * bound, so the caller must check the result against the row count before indexing.
     */
    private int getPopupRowFromY(double y, double headerHeight, double rowHeight) {
        if (y < headerHeight) return -1;

        int row = (int) ((y - headerHeight) / rowHeight);
        return row;

    }

    /**
     * Maps a table flash colour to the bid or ask colour from Properties. The blue test runs
     * first, so a colour with both blue and red above 0.8, such as white, maps to the bid colour.
     * Any other colour is returned unchanged.
     */
    private javafx.scene.paint.Color getBrighterPriceColor(javafx.scene.paint.Color color, javafx.scene.paint.Color bgColor) {
        // Используем цвета из окна Properties
        if (color.equals(javafx.scene.paint.Color.BLUE) || color.getBlue() > 0.8) {
            return popupBidColor;  // ← Используем цвет из Properties
        } else if (color.equals(javafx.scene.paint.Color.RED) || color.getRed() > 0.8) {
            return popupAskColor;  // ← Используем цвет из Properties
        } else {
            return color;  // Оставляем как есть
        }
    }

    /**
     * Each item is initialised from the current field value when the menu is built. Each toggle
     * writes the field and redraws at once.
     */
    private javafx.scene.control.ContextMenu createPopupContextMenu() {
        javafx.scene.control.ContextMenu contextMenu = new javafx.scene.control.ContextMenu();

        // === ПУНКТЫ ВЕРХНЕГО УРОВНЯ ===
        javafx.scene.control.CheckMenuItem alwaysOnTopItem = new javafx.scene.control.CheckMenuItem("Always on Top");
        alwaysOnTopItem.setSelected(popupAlwaysOnTop);
        // The field is updated even without a stage, so the choice is kept while no popup stage
        // exists.
        alwaysOnTopItem.setOnAction(e -> {
            popupAlwaysOnTop = alwaysOnTopItem.isSelected();
            if (popupPricesStage != null) {
                popupPricesStage.setAlwaysOnTop(popupAlwaysOnTop);
            }
            System.out.println("✅ Popup: Always on Top = " + popupAlwaysOnTop);
        });

        javafx.scene.control.MenuItem fullscreenItem = new javafx.scene.control.MenuItem("Fullscreen");
        fullscreenItem.setOnAction(e -> {
            if (popupPricesStage != null) {
                popupPricesStage.setFullScreen(true);
            }
        });

        javafx.scene.control.CheckMenuItem headerItem = new javafx.scene.control.CheckMenuItem("Header");
        headerItem.setSelected(popupShowHeader);
        headerItem.setOnAction(e -> {
            popupShowHeader = headerItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Header = " + popupShowHeader);
        });

        contextMenu.getItems().addAll(alwaysOnTopItem, fullscreenItem, headerItem);
        contextMenu.getItems().add(new javafx.scene.control.SeparatorMenuItem());

        // === PROPERTIES ===
        javafx.scene.control.MenuItem propertiesItem = new javafx.scene.control.MenuItem("Properties");
        propertiesItem.setOnAction(e -> showPopupPropertiesDialog());

        javafx.scene.control.CheckMenuItem millisecondsItem = new javafx.scene.control.CheckMenuItem("Show Milliseconds");
        millisecondsItem.setSelected(popupShowMilliseconds);
        millisecondsItem.setOnAction(e -> {
            popupShowMilliseconds = millisecondsItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Milliseconds = " + popupShowMilliseconds);
        });

        javafx.scene.control.CheckMenuItem gridItem = new javafx.scene.control.CheckMenuItem("Grid");
        gridItem.setSelected(popupShowGrid);
        gridItem.setOnAction(e -> {
            popupShowGrid = gridItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Grid = " + popupShowGrid);
        });

        contextMenu.getItems().addAll(propertiesItem, millisecondsItem, gridItem);
        contextMenu.getItems().add(new javafx.scene.control.SeparatorMenuItem());

        // === COLUMNS (основные) ===
        javafx.scene.control.Menu columnsMenu = new javafx.scene.control.Menu("Columns");

        javafx.scene.control.CheckMenuItem bidColItem = new javafx.scene.control.CheckMenuItem("Bid");
        bidColItem.setSelected(popupShowBid);
        bidColItem.setOnAction(e -> {
            popupShowBid = bidColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Bid = " + popupShowBid);
        });

        javafx.scene.control.CheckMenuItem askColItem = new javafx.scene.control.CheckMenuItem("Ask");
        askColItem.setSelected(popupShowAsk);
        askColItem.setOnAction(e -> {
            popupShowAsk = askColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Ask = " + popupShowAsk);
        });

        javafx.scene.control.CheckMenuItem lastColItem = new javafx.scene.control.CheckMenuItem("Last");
        lastColItem.setSelected(popupShowLast);
        lastColItem.setOnAction(e -> {
            popupShowLast = lastColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Last = " + popupShowLast);
        });

        javafx.scene.control.CheckMenuItem highColItem = new javafx.scene.control.CheckMenuItem("High");
        highColItem.setSelected(popupShowHigh);
        highColItem.setOnAction(e -> {
            popupShowHigh = highColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show High = " + popupShowHigh);
        });

        javafx.scene.control.CheckMenuItem lowColItem = new javafx.scene.control.CheckMenuItem("Low");
        lowColItem.setSelected(popupShowLow);
        lowColItem.setOnAction(e -> {
            popupShowLow = lowColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Low = " + popupShowLow);
        });

        javafx.scene.control.CheckMenuItem spreadColItem = new javafx.scene.control.CheckMenuItem("Spread");
        spreadColItem.setSelected(popupShowSpread);
        spreadColItem.setOnAction(e -> {
            popupShowSpread = spreadColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Spread = " + popupShowSpread);
        });

        javafx.scene.control.CheckMenuItem volumeColItem = new javafx.scene.control.CheckMenuItem("Volume");
        volumeColItem.setSelected(popupShowVolume);
        volumeColItem.setOnAction(e -> {
            popupShowVolume = volumeColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Volume = " + popupShowVolume);
        });

        javafx.scene.control.CheckMenuItem timeColItem = new javafx.scene.control.CheckMenuItem("Time");
        timeColItem.setSelected(popupShowTime);
        timeColItem.setOnAction(e -> {
            popupShowTime = timeColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Time = " + popupShowTime);
        });

        columnsMenu.getItems().addAll(bidColItem, askColItem, lastColItem, highColItem, lowColItem,
                spreadColItem, volumeColItem, timeColItem);

        contextMenu.getItems().add(columnsMenu);

        return contextMenu;
    }

    /**
     * Modal settings dialog. Edits go only into local controls and the currentColors array, and
     * fields change only when OK is pressed. Cancel, Escape and closing the window discard
     * everything.
     */
    private void showPopupPropertiesDialog() {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("Popup Prices Properties");
        dialog.setResizable(false);
        if (popupPricesStage != null) {
            dialog.initOwner(popupPricesStage);
        }

        VBox content = new VBox(15);
        content.setPadding(new Insets(20, 25, 15, 25));

        // === SECTION 1: SYMBOLS PER LINE ===
        HBox symbolsBox = new HBox(10);
        symbolsBox.setAlignment(Pos.CENTER_LEFT);

        Label showLabel = createStyledLabel("Show:");
        // The spinner limits the value to 1 to 10, starting from the stored setting.
        Spinner<Integer> symbolsSpinner = new Spinner<>(1, 10, popupSymbolsPerLine);
        symbolsSpinner.setPrefWidth(70);
        symbolsSpinner.setEditable(true);
        styleSpinner(symbolsSpinner);
        Label suffixLabel = createStyledLabel("symbols in one line");

        symbolsBox.getChildren().addAll(showLabel, symbolsSpinner, suffixLabel);

        // === SECTION 2: COLORS ===
        Label colorsTitle = UiHelper.createSectionTitle("Colors");
        colorsTitle.setPadding(new Insets(10, 0, 5, 0));

        GridPane colorsGrid = new GridPane();
        colorsGrid.setHgap(15);
        colorsGrid.setVgap(10);

        // Создаем кнопки
        Button foregroundBtn = createColorButton(popupForeground);
        Button backgroundBtn = createColorButton(popupBackground);
        Button priceUpBtn = createColorButton(popupPriceUp);
        Button priceDownBtn = createColorButton(popupPriceDown);
        Button bidColorBtn = createColorButton(popupBidColor);
        Button askColorBtn = createColorButton(popupAskColor);
        Button gridColorBtn = createColorButton(popupGridColor);

        // Создаем массив для хранения цветов
        javafx.scene.paint.Color[] currentColors = {
                popupForeground, popupBackground, popupPriceUp, popupPriceDown,
                popupBidColor, popupAskColor, popupGridColor
        };

        // currentColors is indexed 0 foreground, 1 background, 2 price up, 3 price down, 4 bid, 5
        // ask, 6 grid. The apply block below relies on the same order.
        foregroundBtn.setOnAction(e -> {
            MaterialColorPicker picker = new MaterialColorPicker(dialog, currentColors[0]);
            picker.show(foregroundBtn, color -> {
                // A null result from the picker leaves the previous choice and the button colour
                // as they were.
                if (color != null) {
                    currentColors[0] = color;
                    foregroundBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
                }
            });
        });

        backgroundBtn.setOnAction(e -> {
            MaterialColorPicker picker = new MaterialColorPicker(dialog, currentColors[1]);
            picker.show(backgroundBtn, color -> {
                if (color != null) {
                    currentColors[1] = color;
                    backgroundBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
                }
            });
        });

        priceUpBtn.setOnAction(e -> {
            MaterialColorPicker picker = new MaterialColorPicker(dialog, currentColors[2]);
            picker.show(priceUpBtn, color -> {
                if (color != null) {
                    currentColors[2] = color;
                    priceUpBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
                }
            });
        });

        priceDownBtn.setOnAction(e -> {
            MaterialColorPicker picker = new MaterialColorPicker(dialog, currentColors[3]);
            picker.show(priceDownBtn, color -> {
                if (color != null) {
                    currentColors[3] = color;
                    priceDownBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
                }
            });
        });

        bidColorBtn.setOnAction(e -> {
            MaterialColorPicker picker = new MaterialColorPicker(dialog, currentColors[4]);
            picker.show(bidColorBtn, color -> {
                if (color != null) {
                    currentColors[4] = color;
                    bidColorBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
                }
            });
        });

        askColorBtn.setOnAction(e -> {
            MaterialColorPicker picker = new MaterialColorPicker(dialog, currentColors[5]);
            picker.show(askColorBtn, color -> {
                if (color != null) {
                    currentColors[5] = color;
                    askColorBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
                }
            });
        });

        gridColorBtn.setOnAction(e -> {
            MaterialColorPicker picker = new MaterialColorPicker(dialog, currentColors[6]);
            picker.show(gridColorBtn, color -> {
                if (color != null) {
                    currentColors[6] = color;
                    gridColorBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
                }
            });
        });

        // Размещение
        colorsGrid.add(createStyledLabel("Foreground:"), 0, 0);
        colorsGrid.add(foregroundBtn, 1, 0);
        colorsGrid.add(createStyledLabel("Price Up:"), 2, 0);
        colorsGrid.add(priceUpBtn, 3, 0);

        colorsGrid.add(createStyledLabel("Background:"), 0, 1);
        colorsGrid.add(backgroundBtn, 1, 1);
        colorsGrid.add(createStyledLabel("Price Down:"), 2, 1);
        colorsGrid.add(priceDownBtn, 3, 1);

        colorsGrid.add(createStyledLabel("Bid Color:"), 0, 2);
        colorsGrid.add(bidColorBtn, 1, 2);
        colorsGrid.add(createStyledLabel("Ask Color:"), 2, 2);
        colorsGrid.add(askColorBtn, 3, 2);

        colorsGrid.add(createStyledLabel("Grid Color:"), 0, 3);
        colorsGrid.add(gridColorBtn, 1, 3);

        // === SECTION 3: FONT ===
        Label fontTitle = UiHelper.createSectionTitle("Font");
        fontTitle.setPadding(new Insets(10, 0, 5, 0));

        GridPane fontGrid = new GridPane();
        fontGrid.setHgap(15);
        fontGrid.setVgap(10);

        fontGrid.add(createStyledLabel("Font:"), 0, 0);
        ComboBox<String> fontFamily = createStyledComboBox("Tahoma", "Arial", "Consolas", "Courier New", "Segoe UI", "Verdana");
        fontFamily.setValue(popupFontFamily);
        fontFamily.setPrefWidth(150);
        fontGrid.add(fontFamily, 1, 0);

        CheckBox useCustomSize = new CheckBox("Use custom size");
        useCustomSize.setSelected(popupUseCustomSize);
        useCustomSize.setStyle("-fx-font-size: 12px;");

        TextField fontSizeField = new TextField(String.valueOf(popupFontSize));
        fontSizeField.setPrefWidth(60);
        fontSizeField.setStyle("-fx-font-size: 12px;");
        fontSizeField.setDisable(!popupUseCustomSize);
        fontSizeField.textProperty().addListener((obs, old, newVal) -> {
            // Only digits are accepted, but an empty field is allowed. An empty field then fails
            // to parse on OK and the size stays unchanged.
            if (!newVal.matches("\\d*")) fontSizeField.setText(old);
        });
        Label pointsLabel = createStyledLabel("points");

        HBox sizeBox = new HBox(10, fontSizeField, pointsLabel);
        sizeBox.setAlignment(Pos.CENTER_LEFT);

        useCustomSize.setOnAction(e -> fontSizeField.setDisable(!useCustomSize.isSelected()));

        fontGrid.add(useCustomSize, 0, 1);
        fontGrid.add(sizeBox, 1, 1);

        // Сборка
        content.getChildren().addAll(symbolsBox, colorsTitle, colorsGrid, fontTitle, fontGrid);

        // === BUTTONS ===
        Button okBtn = createStyledButton("OK", true);
        Button cancelBtn = createStyledButton("Cancel", false);

        // Флаг для OK
        boolean[] okPressed = {false};

        // A one-element array is used because the lambda cannot assign a local boolean.
        okBtn.setOnAction(e -> {
            okPressed[0] = true;
            dialog.close();
        });

        cancelBtn.setOnAction(e -> dialog.close());

        okBtn.setDefaultButton(true);

        // Используем createPage из UiHelper
        BorderPane page = UiHelper.createPage(
                "Popup prices",
                "Display settings",
                "⚙",
                content,
                UiHelper.createActionBar(cancelBtn, okBtn)
        );

        Scene scene = UiHelper.applyTheme(new Scene(page));

        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                dialog.close();
            }
        });

        dialog.setScene(scene);
        dialog.sizeToScene();
        // Blocks until the dialog closes. Everything below runs afterwards, on the same thread.
        dialog.showAndWait();

        // === ПРИМЕНЯЕМ ИЗМЕНЕНИЯ ПРИ НАЖАТИИ OK ===
        if (okPressed[0]) {
            popupSymbolsPerLine = symbolsSpinner.getValue();
            popupFontFamily = fontFamily.getValue();
            // The custom-size flag is applied even when the typed size is rejected below.
            popupUseCustomSize = useCustomSize.isSelected();

            try {
                int size = Integer.parseInt(fontSizeField.getText());
                // Sizes outside 8 to 72 are ignored silently, and the previous size is kept.
                if (size >= 8 && size <= 72) popupFontSize = size;
            } catch (NumberFormatException ignored) {}

            // Цвета
            if (currentColors[0] != null && currentColors[0] != javafx.scene.paint.Color.TRANSPARENT)
                popupForeground = currentColors[0];
            // A null or TRANSPARENT choice keeps the existing colour instead of replacing it.
            if (currentColors[1] != null && currentColors[1] != javafx.scene.paint.Color.TRANSPARENT) {
                popupBackground = currentColors[1];
            }
            if (currentColors[2] != null && currentColors[2] != javafx.scene.paint.Color.TRANSPARENT)
                popupPriceUp = currentColors[2];
            if (currentColors[3] != null && currentColors[3] != javafx.scene.paint.Color.TRANSPARENT)
                popupPriceDown = currentColors[3];
            if (currentColors[4] != null && currentColors[4] != javafx.scene.paint.Color.TRANSPARENT)
                popupBidColor = currentColors[4];
            if (currentColors[5] != null && currentColors[5] != javafx.scene.paint.Color.TRANSPARENT)
                popupAskColor = currentColors[5];
            if (currentColors[6] != null && currentColors[6] != javafx.scene.paint.Color.TRANSPARENT)
                popupGridColor = currentColors[6];

            // The host pane gets the same background so any area the canvas does not cover matches
            // it.
            if (popupCanvasHost != null) {
                popupCanvasHost.setStyle("-fx-background-color: " + toHex(popupBackground) + ";");
            }
            // The redraw makes the new colours and font visible without waiting for the next data
            // update.
            drawPopupPrices();
            System.out.println("✅ Properties applied - FG:" + toHex(popupForeground) +
                    " BG:" + toHex(popupBackground) + " Font:" + popupFontSize);
        }
    }

}
