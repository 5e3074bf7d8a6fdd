/*
 * Builds the candlestick canvas inside the FXML anchor pane, binds its size to the pane, and
 * forwards data, prices, zoom, symbol, timeframe, tools and indicators to it. Each forwarded call
 * is posted with Platform.runLater, so the canvas is changed on the JavaFX thread whatever thread
 * calls the controller. The controller keeps its own copies of the symbol, timeframe and active
 * tool, set right away on the calling thread. Its four indicator flags are set only inside the
 * posted tasks. While the canvas is null, because initialize has not run or canvas creation threw,
 * the forwarding methods do nothing or only log.
 */
package com.zalronix.chart.canvas;

import com.zalronix.chart.data.CandleData;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

/**
 * ChartCanvasController
 *
 * - Crée le canvas et le lie à la taille du conteneur
 * - Transmet les données, outils et indicateurs au canvas sur le thread JavaFX
 */
public class ChartCanvasController implements Initializable {
    
    /**
     * Injected by the FXML loader before initialize runs, which initializeChart relies on.
     */
    @FXML
    private AnchorPane chartRoot;
    
    private CandlestickChartCanvas chartCanvas;
    /**
     * Set at once on the calling thread, before the posted canvas update has run.
     */
    private String currentSymbol = "EURUSD";
    private String currentTimeframe = "M15";
    private String activeDrawingTool = null;
    
    // État des indicateurs affichés
    private boolean hasRSI = false;
    private boolean hasMACD = false;
    private boolean hasMA = false;
    private boolean hasBB = false;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        System.out.println("\ud83d\ude80 Initializing ChartCanvasController...");
        initializeChart();
    }
    
    private void initializeChart() {
        try {
            // The 800x600 starting size is replaced as soon as the size bindings below take
            // effect.
            chartCanvas = new CandlestickChartCanvas(800, 600);
            
            // Le canvas suit la taille du conteneur
            chartCanvas.widthProperty().bind(chartRoot.widthProperty());
            chartCanvas.heightProperty().bind(chartRoot.heightProperty());
            
            // Ancres sur les quatre côtés
            AnchorPane.setTopAnchor(chartCanvas, 0.0);
            AnchorPane.setBottomAnchor(chartCanvas, 0.0);
            AnchorPane.setLeftAnchor(chartCanvas, 0.0);
            AnchorPane.setRightAnchor(chartCanvas, 0.0);
            
            chartRoot.getChildren().add(chartCanvas);
            
            System.out.println("\u2705 Chart canvas initialized with property binding");
        } catch (Exception e) {
            System.err.println("\u274c Error initializing chart: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Définit les données du graphique
     */
    public void setData(List<CandleData> data) {
        if (chartCanvas != null) {
            // The list is handed over as-is; the canvas copies it only when the task runs, so
            // changes made before then are included.
            Platform.runLater(() -> {
                chartCanvas.setData(data);
            });
        }
    }
    
    /**
     * Met à jour la dernière bougie
     */
    public void updateCandle(CandleData candle) {
        if (chartCanvas != null) {
            Platform.runLater(() -> {
                chartCanvas.updateCandle(candle);
            });
        }
    }
    
    /**
     * Ajoute une bougie
     */
    public void addCandle(CandleData candle) {
        if (chartCanvas != null) {
            Platform.runLater(() -> {
                chartCanvas.addCandle(candle);
            });
        }
    }
    
    /**
     * Met à jour les prix bid/ask
     */
    public void updatePriceLines(double bid, double ask) {
        if (chartCanvas != null) {
            Platform.runLater(() -> {
                chartCanvas.updatePriceLines(bid, ask);
            });
        }
    }
    
    /**
     * Définit le symbole
     */
    public void setSymbol(String symbol) {
        // Stored even when no canvas exists, so getCurrentSymbol still reports the latest value.
        this.currentSymbol = symbol;
        if (chartCanvas != null) {
            Platform.runLater(() -> {
                chartCanvas.setSymbol(symbol);
            });
        }
    }
    
    /**
     * Définit le timeframe
     */
    public void setTimeframe(String timeframe) {
        this.currentTimeframe = timeframe;
        if (chartCanvas != null) {
            Platform.runLater(() -> {
                chartCanvas.setTimeframe(timeframe);
            });
        }
    }
    
    /**
     * Zoom avant
     */
    public void zoomIn() {
        if (chartCanvas != null) {
            Platform.runLater(() -> {
                chartCanvas.zoomIn();
            });
        }
    }
    
    /**
     * Zoom arrière
     */
    public void zoomOut() {
        if (chartCanvas != null) {
            Platform.runLater(() -> {
                chartCanvas.zoomOut();
            });
        }
    }
    
    /**
     * Active un outil de dessin
     */
    public void activateTool(String tool) {
        // Without a canvas, the tool is not stored and the call only logs, whereas deactivateTool
        // clears the field in that case too.
        if (chartCanvas == null) {
            System.err.println("\u26a0\ufe0f Chart canvas not initialized");
            return;
        }
        
        this.activeDrawingTool = tool;
        Platform.runLater(() -> {
            try {
                chartCanvas.setDrawingTool(tool);
                System.out.println("\ud83d\udd8a\ufe0f Drawing tool activated: " + tool);
            } catch (Exception e) {
                System.err.println("\u274c Error activating tool: " + e.getMessage());
            }
        });
    }
    
    /**
     * Désactive l'outil de dessin
     */
    public void deactivateTool() {
        this.activeDrawingTool = null;
        if (chartCanvas != null) {
            Platform.runLater(() -> {
                chartCanvas.deactivateTool();
            });
        }
    }
    
    /**
     * Récupère l'outil actif
     */
    public String getActiveDrawingTool() {
        return activeDrawingTool;
    }
    
    /**
     * Ajoute un indicateur
     */
    public void addIndicator(String type, String config) {
        if (chartCanvas == null) {
            System.err.println("\u26a0\ufe0f Chart canvas not initialized");
            return;
        }
        
        Platform.runLater(() -> {
            try {
                // Matching is upper-cased, so "rsi" and "RSI" are treated alike; a null type
                // throws inside the task and is caught and logged.
                switch (type.toUpperCase()) {
                    case "RSI":
                        // RSI, MACD and Bollinger Bands are added only once; a repeat request only
                        // logs.
                        if (!hasRSI) {
                            chartCanvas.addIndicator("RSI", config);
                            hasRSI = true;
                            System.out.println("\ud83d\udcc8 RSI indicator added");
                        } else {
                            System.out.println("\u26a0\ufe0f RSI already exists");
                        }
                        break;
                    case "MACD":
                        if (!hasMACD) {
                            chartCanvas.addIndicator("MACD", config);
                            hasMACD = true;
                            System.out.println("\ud83d\udcc8 MACD indicator added");
                        } else {
                            System.out.println("\u26a0\ufe0f MACD already exists");
                        }
                        break;
                    // MA, SMA and EMA all go in under the single id "MA" with no duplicate check,
                    // so a later one replaces the earlier config in the canvas map.
                    case "MA":
                    case "SMA":
                    case "EMA":
                        chartCanvas.addIndicator("MA", config);
                        hasMA = true;
                        System.out.println("\ud83d\udcc8 Moving Average indicator added");
                        break;
                    case "BB":
                    case "BOLLINGER":
                        if (!hasBB) {
                            chartCanvas.addIndicator("BB", config);
                            hasBB = true;
                            System.out.println("\ud83d\udcc8 Bollinger Bands indicator added");
                        } else {
                            System.out.println("\u26a0\ufe0f Bollinger Bands already exists");
                        }
                        break;
                    default:
                        System.out.println("\u26a0\ufe0f Unknown indicator type: " + type);
                }
            } catch (Exception e) {
                System.err.println("\u274c Error adding indicator: " + e.getMessage());
            }
        });
    }
    
    /**
     * Retire un indicateur
     */
    public void removeIndicator(String type) {
        if (chartCanvas == null) return;
        
        Platform.runLater(() -> {
            try {
                // The canvas entry is removed under the type exactly as passed, while the flag
                // below is matched after upper-casing.
                chartCanvas.removeIndicator(type);
                
                // Mettre à jour les flags
                switch (type.toUpperCase()) {
                    case "RSI": hasRSI = false; break;
                    case "MACD": hasMACD = false; break;
                    case "MA": hasMA = false; break;
                    case "BB": hasBB = false; break;
                }
                
                System.out.println("\ud83d\udcc9 Indicator removed: " + type);
            } catch (Exception e) {
                System.err.println("\u274c Error removing indicator: " + e.getMessage());
            }
        });
    }
    
    /**
     * Vérifie si un indicateur existe
     */
    public boolean hasIndicator(String type) {
        // Read on the calling thread; only the four canonical names are recognised, so "SMA" or
        // "BOLLINGER" return false.
        switch (type.toUpperCase()) {
            case "RSI": return hasRSI;
            case "MACD": return hasMACD;
            case "MA": return hasMA;
            case "BB": return hasBB;
            default: return false;
        }
    }
    
    /**
     * Récupère le symbole actuel
     */
    public String getCurrentSymbol() {
        return currentSymbol;
    }
    
    /**
     * Récupère le timeframe actuel
     */
    public String getCurrentTimeframe() {
        return currentTimeframe;
    }
    
    /**
     * Vérifie si le canvas est prêt
     */
    public boolean isReady() {
        // True once initializeChart has created the canvas without an exception.
        return chartCanvas != null;
    }
    
    /**
     * Récupère le canvas
     */
    public CandlestickChartCanvas getChartCanvas() {
        return chartCanvas;
    }
}
