/*
 * Shows trades in an eight-column table, each column read from a Trade property by name, and lets
 * other code append trades to the list the table is bound to.
 */
package com.zalronix.controller;

import com.zalronix.model.Trade;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

public class OpenTradesController implements Initializable {

    @FXML private TableView<Trade> openTradesTable;

    @FXML private TableColumn<Trade, String> symbolColumn;
    @FXML private TableColumn<Trade, String> typeColumn;
    @FXML private TableColumn<Trade, Double> volumeColumn;
    @FXML private TableColumn<Trade, Double> openPriceColumn;
    @FXML private TableColumn<Trade, Double> currentPriceColumn;
    @FXML private TableColumn<Trade, Double> stopLossColumn;
    @FXML private TableColumn<Trade, Double> takeProfitColumn;
    @FXML private TableColumn<Trade, Double> profitColumn;

    private ObservableList<Trade> openTradesList;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The list is created here and bound below, so addTrade needs initialize to have run
        // first.
        openTradesList = FXCollections.observableArrayList();

        // Initialize table columns
        symbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        typeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
        volumeColumn.setCellValueFactory(new PropertyValueFactory<>("volume"));
        openPriceColumn.setCellValueFactory(new PropertyValueFactory<>("openPrice"));
        currentPriceColumn.setCellValueFactory(new PropertyValueFactory<>("currentPrice"));
        stopLossColumn.setCellValueFactory(new PropertyValueFactory<>("stopLoss"));
        takeProfitColumn.setCellValueFactory(new PropertyValueFactory<>("takeProfit"));
        // PropertyValueFactory looks up a matching property method or getter on Trade for each
        // name; a name with no match leaves that column's cells blank.
        profitColumn.setCellValueFactory(new PropertyValueFactory<>("profit"));
        
        openTradesTable.setItems(openTradesList);
    }

    // Adds a trade to the open trades list
    public void addTrade(Trade trade) {
        // Null trades are ignored; duplicates are not checked, so adding the same trade twice
        // shows two rows.
        if (trade != null) {
            openTradesList.add(trade);
            System.out.println("Trade added to OpenTrades: " + trade.getSymbol());
        }
    }
}
