/*
 * Shows open trades in a table whose columns read symbol, type, volume, prices, stop loss, take
 * profit and profit from each Trade. initialize creates the backing list and binds it to the
 * table, so addTrade must only be called after FXML loading has run initialize. Each added trade
 * then appears as a new row at once.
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

    @FXML
    private TableView<Trade> openTradesTable;
    @FXML
    private TableColumn<Trade, String> symbolColumn;
    @FXML
    private TableColumn<Trade, String> typeColumn;
    @FXML
    private TableColumn<Trade, Double> volumeColumn;
    @FXML
    private TableColumn<Trade, Double> openPriceColumn;
    @FXML
    private TableColumn<Trade, Double> currentPriceColumn;
    @FXML
    private TableColumn<Trade, Double> stopLossColumn;
    @FXML
    private TableColumn<Trade, Double> takeProfitColumn;
    @FXML
    private TableColumn<Trade, Double> profitColumn;

    private ObservableList<Trade> openTradesList;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        openTradesList = FXCollections.observableArrayList();

        symbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        typeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
        volumeColumn.setCellValueFactory(new PropertyValueFactory<>("volume"));
        openPriceColumn.setCellValueFactory(new PropertyValueFactory<>("openPrice"));
        currentPriceColumn.setCellValueFactory(new PropertyValueFactory<>("currentPrice"));
        // The names sl and tp are resolved by reflection on Trade, so they must match its
        // accessors exactly or those cells stay empty.
        stopLossColumn.setCellValueFactory(new PropertyValueFactory<>("sl"));
        takeProfitColumn.setCellValueFactory(new PropertyValueFactory<>("tp"));
        profitColumn.setCellValueFactory(new PropertyValueFactory<>("profit"));

        openTradesTable.setItems(openTradesList);
    }

    public void addTrade(Trade trade) {
        // Null trades are ignored. The list drives a live table, so adds belong on the FX thread.
        if (trade != null) {
            openTradesList.add(trade);
            System.out.println("Trade added to OpenTrades: " + trade.getSymbol());
        }
    }
}
