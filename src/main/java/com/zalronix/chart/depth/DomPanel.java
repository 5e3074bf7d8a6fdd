/*
 * Shows a depth-of-market price ladder for one instrument and sends market and pending orders from
 * it. Quotes enter through updatePrices, which hops to the JavaFX thread, stores the current bid
 * and ask, and has refreshRows write prices into a fixed array of PriceRow views: ask levels on
 * top, the market ask and bid rows in the middle, bid levels below. A height listener on the
 * ladder resizes that array via rebuildRows. The Sell and Buy buttons and each row's arrow buttons
 * build an order map. That map goes to TradingIntegrationManager, with one delayed retry if
 * sending fails.
 */
package com.zalronix.chart.depth;

import com.zalronix.chart.connection.TradingIntegrationManager;

import java.text.DecimalFormat;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

public class DomPanel extends VBox
{
	/**
	 * Captured by updatePrices so that quotes for a previous instrument can be told apart after
	 * setInstrument.
	 */
	private String symbol;
	private int digits;
	private double tickSize;
	private double contractSize;
	/**
	 * Zero means no quote yet; sellAtBid, buyAtAsk and updateRowCount all test for a positive
	 * value before using these.
	 */
	private double currentBid = 0, currentAsk = 0;
	private double lastBid = 0, lastAsk = 0;
	/**
	 * Must match the 21-pixel height each PriceRow sets on itself, since updateRowCount divides
	 * the ladder height by it to get the row count.
	 */
	private static final int rowHeight = 21;
	/**
	 * Lower bound on levels per side, so even a very short ladder keeps 3 ask and 3 bid rows.
	 */
	private static final int minRows = 3;
	/**
	 * Also the array index of the market ask row; updateRowCount always sets it equal to
	 * bidLevels.
	 */
	private int askLevels = 7;
	private int bidLevels = 7;
	private static final int unitStep = 1;
	private VBox ladderBox;
	private Spinner<Double> volumeSpinner;
	private Spinner<Integer> stopLossSpinner;
	private Spinner<Integer> takeProfitSpinner;
	private Button sellButton, buyButton, closeButton;
	/**
	 * Rebuilt as a new array on every resize; refreshRows indexes it using the current askLevels.
	 */
	private PriceRow[] rows;
	private DecimalFormat priceFormat;
	/**
	 * Supplied by the owner through setOnCloseAction; the Close button does nothing while it is
	 * null.
	 */
	private Runnable closeAction;
	private static final String sellStyle = "-fx-background-color: #DC143C; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 2;";
	private static final String sellHoverStyle = "-fx-background-color: #B22222; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 2;";
	private static final String buyStyle = "-fx-background-color: #4169E1; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 2;";
	private static final String buyHoverStyle = "-fx-background-color: #27408B; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 2;";
	private static final String closeStyle = "-fx-background-color: #E4E4E4; -fx-text-fill: #333333; -fx-font-size: 11px; -fx-background-radius: 2;";

	public DomPanel(String symbol, int digits, double tickSize, double contractSize)
	{
		// Zero spacing so header, ladder and controls sit flush against each other.
		super(0);
		this.symbol = symbol;
		this.digits = digits;
		this.tickSize = tickSize;
		this.contractSize = contractSize;
		this.priceFormat = createPriceFormat(digits);
		this.setStyle("-fx-background-color: #F0F0F0;");
		this.setMinWidth(300);
		this.setPrefWidth(320);
		this.setMinHeight(0);
		this.setMaxHeight(Double.MAX_VALUE);
		buildLayout();
	}

	/**
	 * Builds a fixed-width pattern with d decimal places, e.g. d = 5 gives "0.00000", so 1.1
	 * prints as 1.10000.
	 */
	private static DecimalFormat createPriceFormat(int d)
	{
		StringBuilder p = new StringBuilder("0.");
		for (int i = 0; i < d; i++) p.append("0");
		return new DecimalFormat(p.toString());
	}

	private void buildLayout()
	{
		// Header
		this.getChildren().add(buildHeader());
		// Ladder
		ladderBox = new VBox(0);
		// The ladder grows to take all spare height while header and controls keep their natural
		// size; min height 0 lets it shrink when the panel does.
		ladderBox.setStyle("-fx-background-color: white;");
		ladderBox.setMinHeight(0);
		ladderBox.setPrefHeight(150);
		VBox.setVgrow(ladderBox, Priority.ALWAYS);
		this.getChildren().add(ladderBox);
		// Controls - always visible at bottom
		this.getChildren().add(buildOrderControls());
		// Build initial rows (will be resized on layout)
		rebuildRows();
		// Listen to height changes to rebuild
		ladderBox.heightProperty().addListener((obs, oldH, newH) ->
		{
			// Runs on every height change, but updateRowCount returns early unless the level count
			// actually changes, so most resizes do not rebuild rows.
			updateRowCount(newH.doubleValue());
		});
	}

	/**
	 * Worked example: height 300 gives floor(300 / 21) = 14, minus 2 = 12, halved = 6 levels per
	 * side, so 6 + 2 + 6 = 14 rows. Height 50 gives 2 - 2 = 0, which is raised to minRows 3.
	 */
	private void updateRowCount(double ladderHeight)
	{
		int visible = (int) Math.floor(ladderHeight / rowHeight) - 2;
		int spread = Math.max(minRows, visible / 2);
		if (spread == askLevels) return;
		askLevels = spread;
		bidLevels = spread;
		rebuildRows();
		// New rows start with placeholder text, so the last known quote is written back in to
		// avoid a blank ladder until the next tick.
		if (currentBid > 0 && currentAsk > 0) refreshRows(currentBid, currentAsk);
	}

	/**
	 * Replaces every row and its node. Indices 0 to askLevels-1 are asks, askLevels is the market
	 * ask, askLevels+1 is the market bid, and the rest are bids, which matches how refreshRows
	 * fills them.
	 */
	private void rebuildRows()
	{
		int total = askLevels + 1 + 1 + bidLevels; // asks + current ask + current bid + bids
		rows = new PriceRow[total];
		ladderBox.getChildren().clear();
		for (int i = 0; i < total; i++)
		{
			boolean isAsk = i < askLevels;
			boolean isCurrent = i == askLevels || i == askLevels + 1;
			PriceRow row = new PriceRow(i, isAsk, isCurrent);
			rows[i] = row;
			ladderBox.getChildren().add(row.getRow());
		}
	}

	public void setOnCloseAction(Runnable closeAction)
	{
		this.closeAction = closeAction;
	}

	/**
	 * Resetting bid and ask to zero makes Sell and Buy return early until the first quote for the
	 * new symbol arrives.
	 */
	public void setInstrument(String symbol, int digits, double tickSize, double contractSize)
	{
		this.symbol = symbol;
		this.digits = digits;
		this.tickSize = tickSize;
		this.contractSize = contractSize;
		this.priceFormat = createPriceFormat(digits);
		this.currentBid = 0;
		this.currentAsk = 0;
		Platform.runLater(() ->
		{
			// A zero price makes each row show "--" and makes its arrow buttons ignore clicks
			// through their price <= 0 check.
			if (rows != null) for (PriceRow row : rows)
			{
				row.updatePrice(0, false, false);
			}
		});
	}

	private HBox buildHeader()
	{
		HBox header = new HBox();
		header.setAlignment(Pos.CENTER);
		header.setPadding(new Insets(8, 10, 8, 10));
		header.setStyle("-fx-background-color: #E8E8E8; -fx-border-color: #CCCCCC; -fx-border-width: 0 0 1 0;");
		Label priceLabel = new Label("Price");
		priceLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 12));
		priceLabel.setPrefWidth(120);
		priceLabel.setAlignment(Pos.CENTER);
		Label tradeLabel = new Label("Trade");
		tradeLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 12));
		tradeLabel.setPrefWidth(100);
		tradeLabel.setAlignment(Pos.CENTER);
		Region spacer1 = new Region();
		HBox.setHgrow(spacer1, Priority.ALWAYS);
		Region spacer2 = new Region();
		HBox.setHgrow(spacer2, Priority.ALWAYS);
		header.getChildren().addAll(spacer1, priceLabel, tradeLabel, spacer2);
		return header;
	}

	private VBox buildOrderControls()
	{
		VBox controls = new VBox(5);
		controls.setPadding(new Insets(6, 6, 6, 6));
		controls.setStyle("-fx-background-color: #F0F0F0; -fx-border-color: #CCCCCC; -fx-border-width: 1 0 0 0;");
		// Row 1: sl - Volume - tp
		HBox inputRow = new HBox(5);
		inputRow.setAlignment(Pos.CENTER);
		Label slLabel = new Label("sl");
		slLabel.setFont(Font.font("Segoe UI", 11));
		// Integer distances where 0 means no level; the order methods only compute a stop-loss or
		// take-profit price when the value is above 0.
		stopLossSpinner = new Spinner<>(0, 9999, 0, 1);
		stopLossSpinner.setEditable(true);
		stopLossSpinner.setPrefHeight(24);
		stopLossSpinner.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(stopLossSpinner, Priority.ALWAYS);
		// Default volume when the stored value cannot be read; catching Throwable means even
		// errors while loading the controller class fall back to 1.0.
		double lastVol = 1.0;
		try
		{
			lastVol = com.zalronix.controller.NewOrderDialogController.getLastOrderVolume();
		}
		catch (Throwable ignored)
		{
		}
		volumeSpinner = new Spinner<>(0.01, 100.0, lastVol, 0.01);
		volumeSpinner.setEditable(true);
		volumeSpinner.setPrefHeight(24);
		volumeSpinner.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(volumeSpinner, Priority.ALWAYS);
		// Persist volume changes
		volumeSpinner.valueProperty().addListener((obs, old, val) ->
		{
			// Only positive values are stored, so the next panel or dialog starts from the last
			// real volume.
			if (val != null && val > 0)
			{
				try
				{
					com.zalronix.controller.NewOrderDialogController.saveLastOrderVolume(val);
				}
				catch (Throwable ignored)
				{
				}
			}
		});
		takeProfitSpinner = new Spinner<>(0, 9999, 0, 1);
		takeProfitSpinner.setEditable(true);
		takeProfitSpinner.setPrefHeight(24);
		takeProfitSpinner.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(takeProfitSpinner, Priority.ALWAYS);
		Label tpLabel = new Label("tp");
		tpLabel.setFont(Font.font("Segoe UI", 11));
		inputRow.getChildren().addAll(slLabel, stopLossSpinner, volumeSpinner, takeProfitSpinner, tpLabel);
		// Row 2: SELL - CLOSE - BUY buttons
		HBox buttonsRow = new HBox(3);
		buttonsRow.setAlignment(Pos.CENTER);
		// SELL button
		sellButton = new Button("Sell");
		sellButton.setPrefHeight(26);
		sellButton.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(sellButton, Priority.ALWAYS);
		sellButton.setStyle(sellStyle);
		sellButton.setOnAction(e -> sellAtBid());
		// Hover and exit swap between two full inline styles, because setStyle replaces the whole
		// style string.
		sellButton.setOnMouseEntered(e -> sellButton.setStyle(sellHoverStyle));
		sellButton.setOnMouseExited(e -> sellButton.setStyle(sellStyle));
		// CLOSE button - runs the close action
		closeButton = new Button("Close");
		closeButton.setPrefHeight(26);
		closeButton.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(closeButton, Priority.ALWAYS);
		closeButton.setStyle(closeStyle);
		closeButton.setOnAction(e ->
		{
			if (closeAction != null) closeAction.run();
		});
		// BUY button
		buyButton = new Button("Buy");
		buyButton.setPrefHeight(26);
		buyButton.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(buyButton, Priority.ALWAYS);
		buyButton.setStyle(buyStyle);
		buyButton.setOnAction(e -> buyAtAsk());
		buyButton.setOnMouseEntered(e -> buyButton.setStyle(buyHoverStyle));
		buyButton.setOnMouseExited(e -> buyButton.setStyle(buyStyle));
		buttonsRow.getChildren().addAll(sellButton, closeButton, buyButton);
		controls.getChildren().addAll(inputRow, buttonsRow);
		return controls;
	}

	public void updatePrices(double bid, double ask)
	{
		// Read on the calling thread before queuing, so the check inside the lambda compares the
		// symbol at quote time with the symbol at run time.
		final String quoteSymbol = this.symbol;
		Platform.runLater(() ->
		{
			// A quote queued before an instrument change belongs to the old instrument.
			if (!java.util.Objects.equals(quoteSymbol, this.symbol)) return;
			// The previous quote is kept before the new one overwrites the current values.
			this.lastBid = this.currentBid;
			this.lastAsk = this.currentAsk;
			this.currentBid = bid;
			this.currentAsk = ask;
			refreshRows(bid, ask);
		});
	}

	/**
	 * Worked example with tickSize 0.00001, askLevels 3, ask 1.10010 and bid 1.10008: rows 0 to 2
	 * show 1.10013, 1.10012, 1.10011 (farthest level on top), row 3 shows 1.10010, row 4 shows
	 * 1.10008, and the bid rows below show 1.10007, 1.10006, 1.10005.
	 */
	private void refreshRows(double bid, double ask)
	{
		double step = tickSize * unitStep;
		if (rows == null) return;
		// Ask rows (top) - prices increase upward
		for (int i = 0; i < askLevels; i++)
		{
			int level = askLevels - i;
			double p = ask + (level * step);
			rows[i].updatePrice(p, false, false);
		}
		// Current Ask row (index askLevels) - market offer
		rows[askLevels].updatePrice(ask, false, true);
		// Current Bid row (index askLevels+1) - market bid
		rows[askLevels + 1].updatePrice(bid, true, false);
		// Bid rows (below) - prices decrease downward
		for (int i = 0; i < bidLevels; i++)
		{
			double p = bid - ((i + 1) * step);
			rows[askLevels + 2 + i].updatePrice(p, false, false);
		}
	}

	/**
	 * For any type containing "Buy" the stop-loss goes below and the take-profit above the row
	 * price; for sells it is the other way round. Example: Buy Limit at 1.10000 with sl 20 and
	 * tickSize 0.00001 gives 1.10000 - 20 * 0.00001 * 10 = 1.09800.
	 */
	private void placePendingOrder(String orderType, double price)
	{
		double lots = volumeSpinner.getValue();
		int sl = stopLossSpinner.getValue();
		int tp = takeProfitSpinner.getValue();
		double slPrice = 0;
		double tpPrice = 0;
		if (orderType.contains("Buy"))
		{
			if (sl > 0) slPrice = price - (sl * tickSize * 10);
			if (tp > 0) tpPrice = price + (tp * tickSize * 10);
		}
		else
		{
			if (sl > 0) slPrice = price + (sl * tickSize * 10);
			if (tp > 0) tpPrice = price - (tp * tickSize * 10);
		}
		submitPendingOrder(orderType, symbol, lots, price, slPrice, tpPrice);
	}

	private void sellAtBid()
	{
		// Without a positive bid there is no price to sell at, so the click is ignored.
		if (currentBid <= 0) return;
		double lots = volumeSpinner.getValue();
		int sl = stopLossSpinner.getValue();
		int tp = takeProfitSpinner.getValue();
		// Same offset rule as placePendingOrder, anchored at the current bid: stop-loss above,
		// take-profit below.
		double slPrice = sl > 0 ? currentBid + (sl * tickSize * 10) : 0;
		double tpPrice = tp > 0 ? currentBid - (tp * tickSize * 10) : 0;
		System.out.println("\ud83d\udd34 DOM SELL: " + symbol + " Vol=" + lots + " Price=" + currentBid);
		submitMarketOrder("SELL", symbol, lots, currentBid, slPrice, tpPrice);
	}

	private void buyAtAsk()
	{
		// Ignored until a positive ask has been received.
		if (currentAsk <= 0) return;
		double lots = volumeSpinner.getValue();
		int sl = stopLossSpinner.getValue();
		int tp = takeProfitSpinner.getValue();
		double slPrice = sl > 0 ? currentAsk - (sl * tickSize * 10) : 0;
		double tpPrice = tp > 0 ? currentAsk + (tp * tickSize * 10) : 0;
		System.out.println("\ud83d\udfe2 DOM BUY: " + symbol + " Vol=" + lots + " Price=" + currentAsk);
		submitMarketOrder("BUY", symbol, lots, currentAsk, slPrice, tpPrice);
	}

	/**
	 * Both "side" and "type" carry the same uppercased side, and "orderType" is fixed to MARKET.
	 * The order id and timestamp come from the system clock in milliseconds.
	 */
	private void submitMarketOrder(String side, String sym, double volume, double price, double sl, double tp)
	{
		try
		{
			TradingIntegrationManager tim = TradingIntegrationManager.getInstance();
			if (tim == null)
			{
				showError("Not connected to Broker Admin");
				return;
			}
			String orderId = "" + System.currentTimeMillis();
			java.util.Map<String, Object> orderData = new java.util.HashMap<>();
			orderData.put("orderId", orderId);
			orderData.put("symbol", sym);
			orderData.put("side", side.toUpperCase());
			orderData.put("type", side.toUpperCase());
			orderData.put("orderType", "MARKET");
			orderData.put("volume", volume);
			orderData.put("price", price);
			orderData.put("stopLoss", sl);
			orderData.put("takeProfit", tp);
			orderData.put("comment", "DOM Trade");
			orderData.put("timestamp", System.currentTimeMillis());
			// Send with one retry on failure
			if (sendRequest(tim, orderData))
			{
				com.zalronix.sound.SoundManager.getInstance().playOrderOpen();
				// The flash is only shown on confirmed success, so the user sees green only when
				// sendOrder returned true.
				flashButton(side.equals("SELL") ? sellButton : buyButton);
			}
			else
			{
				System.err.println("\u26a0\ufe0f V128: DOM " + side + " send failed \u2014 retrying in 400ms");
				// The retry runs once on the JavaFX thread after 400 ms and resends the same map,
				// so the id and price are those of the first attempt, not a fresh quote.
				javafx.animation.Timeline retryTimeline = new javafx.animation.Timeline(
						new javafx.animation.KeyFrame(javafx.util.Duration.millis(400), evt ->
						{
							if (sendRequest(tim, orderData))
							{
								com.zalronix.sound.SoundManager.getInstance().playOrderOpen();
								flashButton(side.equals("SELL") ? sellButton : buyButton);
								System.out.println("\u2705 V128: DOM " + side + " sent on retry");
							}
							else
							{
								com.zalronix.sound.SoundManager.getInstance().playError();
								showError("Order NOT sent \u2014 connection to server unavailable. Try again.");
							}
						})
				);
				retryTimeline.play();
			}
		}
		catch (Exception e)
		{
			// Reached when something other than the send itself throws, because sendRequest turns
			// send exceptions into false.
			System.err.println("DOM Trade error: " + e.getMessage());
			com.zalronix.sound.SoundManager.getInstance().playError();
			showError("Trade execution failed");
		}
	}

	/**
	 * Sends the order request; returns false if there is no manager or sending fails.
	 */
	private boolean sendRequest(TradingIntegrationManager tim, java.util.Map<String, Object> orderData)
	{
		try
		{
			if (tim == null) return false;
			return tim.sendOrder(orderData);
		}
		catch (Exception e)
		{
			System.err.println("V111 send error: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	private void submitPendingOrder(String orderType, String sym, double volume, double price, double sl, double tp)
	{
		try
		{
			TradingIntegrationManager tim = TradingIntegrationManager.getInstance();
			if (tim == null)
			{
				showError("Not connected to Broker Admin");
				return;
			}
			String orderId = "" + System.currentTimeMillis();
			// The side is taken from the type name, so "Buy Stop" and "Buy Limit" map to BUY and
			// every other type to SELL, while the full type name is passed on as "orderType".
			String side = orderType.contains("Buy") ? "BUY" : "SELL";
			java.util.Map<String, Object> orderData = new java.util.HashMap<>();
			orderData.put("orderId", orderId);
			orderData.put("symbol", sym);
			orderData.put("side", side);
			orderData.put("type", side);
			orderData.put("orderType", orderType);
			orderData.put("volume", volume);
			orderData.put("price", price);
			orderData.put("stopLoss", sl);
			orderData.put("takeProfit", tp);
			orderData.put("comment", "DOM Pending");
			orderData.put("timestamp", System.currentTimeMillis());
			// Send with one retry on failure
			if (sendRequest(tim, orderData))
			{
				// Pending orders confirm with a sound only; unlike market orders, no button is
				// flashed.
				com.zalronix.sound.SoundManager.getInstance().playOk();
				System.out.println("\u2705 Pending order placed: " + orderType + " at " + priceFormat.format(price));
			}
			else
			{
				System.err.println("\u26a0\ufe0f V128: DOM pending send failed \u2014 retrying in 400ms");
				javafx.animation.Timeline retryTimeline = new javafx.animation.Timeline(
						new javafx.animation.KeyFrame(javafx.util.Duration.millis(400), evt ->
						{
							if (sendRequest(tim, orderData))
							{
								com.zalronix.sound.SoundManager.getInstance().playOk();
								System.out.println("\u2705 V128: Pending order placed on retry: " + orderType);
							}
							else
							{
								com.zalronix.sound.SoundManager.getInstance().playError();
								showError("Pending order NOT sent \u2014 connection to server unavailable. Try again.");
							}
						})
				);
				retryTimeline.play();
			}
		}
		catch (Exception e)
		{
			System.err.println("DOM Pending order error: " + e.getMessage());
			com.zalronix.sound.SoundManager.getInstance().playError();
			showError("Pending order failed");
		}
	}

	/**
	 * The style in effect at click time is restored after 300 ms.
	 */
	private void flashButton(Button btn)
	{
		String originalStyle = btn.getStyle();
		btn.setStyle("-fx-background-color: #32CD32; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;");
		Timeline t = new Timeline(new KeyFrame(Duration.millis(300), e -> btn.setStyle(originalStyle)));
		t.play();
	}

	private void showError(String message)
	{
		// Queued on the JavaFX thread so the error can be raised from any thread; showAndWait
		// blocks only inside that queued task.
		javafx.application.Platform.runLater(() ->
		{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText(null);
			alert.setContentText(message);
			alert.showAndWait();
		});
	}

	/**
	 * Returns a fixed description for six symbols, the symbol itself for any other, and an empty
	 * string when no symbol is set.
	 */
	public String getSymbolDescription()
	{
		if (symbol == null) return "";
		if (symbol.equals("EURUSD")) return "Euro vs US Dollar";
		if (symbol.equals("GBPUSD")) return "Pound Sterling vs US Dollar";
		if (symbol.equals("USDJPY")) return "US Dollar vs Yen";
		if (symbol.equals("USDCHF")) return "US Dollar vs Swiss Franc";
		if (symbol.equals("XAUUSD")) return "Gold Spot";
		if (symbol.equals("XAGUSD")) return "Silver Spot";
		return symbol;
	}

	public String getSymbol()
	{
		return symbol;
	}

	public double getCurrentBid()
	{
		return currentBid;
	}

	public double getCurrentAsk()
	{
		return currentAsk;
	}

	/**
	 * One ladder line: a price label plus, on non-market rows, a down arrow for sell pending
	 * orders and an up arrow for buy pending orders at that row's price.
	 */
	private class PriceRow
	{
		private HBox rowBox;
		private Label priceLabel;
		private Button downButton, upButton;
		private int index;
		private boolean isAsk;
		private boolean isCurrent;
		/**
		 * Last price written by updatePrice; it stays 0 until the first refresh, which keeps the
		 * arrow buttons inert.
		 */
		private double price = 0;

		public PriceRow(int index, boolean isAsk, boolean isCurrent)
		{
			this.index = index;
			this.isAsk = isAsk;
			this.isCurrent = isCurrent;
			buildRow();
		}

		private void buildRow()
		{
			rowBox = new HBox(5);
			rowBox.setAlignment(Pos.CENTER);
			rowBox.setPadding(new Insets(2, 10, 2, 10));
			rowBox.setPrefHeight(21);
			rowBox.setMinHeight(21);
			String rowBackground;
			// Market rows are white, ask-side rows a red tint and bid-side rows a blue tint.
			if (isCurrent) rowBackground = "#FFFFFF";
			else if (isAsk) rowBackground = "#FFE4E4";
			else rowBackground = "#E4E4FF";
			rowBox.setStyle("-fx-background-color: " + rowBackground + "; -fx-border-color: #E0E0E0; -fx-border-width: 0 0 1 0;");
			priceLabel = new Label("0.00000");
			priceLabel.setFont(Font.font("Consolas", 12));
			priceLabel.setPrefWidth(100);
			priceLabel.setAlignment(Pos.CENTER);
			HBox buttonsBox = new HBox(3);
			buttonsBox.setAlignment(Pos.CENTER);
			buttonsBox.setPrefWidth(80);
			// The two market rows get no arrows, so pending orders can only be placed from levels
			// above the ask or below the bid.
			if (!isCurrent)
			{
				downButton = new Button("\u25bc");
				downButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #DC143C; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;");
				downButton.setOnMouseEntered(e -> downButton.setStyle("-fx-background-color: #FFE0E0; -fx-text-fill: #DC143C; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
				downButton.setOnMouseExited(e -> downButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #DC143C; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
				downButton.setOnAction(e -> placeSellPending());
				upButton = new Button("\u25b2");
				upButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #4169E1; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;");
				upButton.setOnMouseEntered(e -> upButton.setStyle("-fx-background-color: #E0E0FF; -fx-text-fill: #4169E1; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
				upButton.setOnMouseExited(e -> upButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #4169E1; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
				upButton.setOnAction(e -> placeBuyPending());
				buttonsBox.getChildren().addAll(downButton, upButton);
			}
			Region spacer = new Region();
			HBox.setHgrow(spacer, Priority.ALWAYS);
			rowBox.getChildren().addAll(priceLabel, spacer, buttonsBox);
		}

		private void placeSellPending()
		{
			if (price <= 0) return;
			// Ask-side rows lie above the market, so selling there is a limit order; bid-side rows
			// lie below it, so selling there is a stop order.
			String orderType = isAsk ? "Sell Limit" : "Sell Stop";
			System.out.println("\ud83d\udcca DOM: " + orderType + " at " + priceFormat.format(price));
			placePendingOrder(orderType, price);
		}

		private void placeBuyPending()
		{
			if (price <= 0) return;
			// Mirror of placeSellPending: buying above the market is a stop order and buying below
			// it is a limit order.
			String orderType = isAsk ? "Buy Stop" : "Buy Limit";
			System.out.println("\ud83d\udcca DOM: " + orderType + " at " + priceFormat.format(price));
			placePendingOrder(orderType, price);
		}

		public void updatePrice(double newPrice, boolean isBid, boolean isMarketAsk)
		{
			this.price = newPrice;
			// A non-positive price shows "--" instead of a formatted zero.
			priceLabel.setText(newPrice > 0 ? priceFormat.format(newPrice) : "--");
			// The market bid row is drawn bold red and the market ask row bold blue; every other
			// row goes back to normal black text, which matters because rows are reused across
			// refreshes.
			if (isBid)
			{
				priceLabel.setTextFill(Color.web("#DC143C"));
				priceLabel.setFont(Font.font("Consolas", javafx.scene.text.FontWeight.BOLD, 12));
			}
			else if (isMarketAsk)
			{
				priceLabel.setTextFill(Color.web("#4169E1"));
				priceLabel.setFont(Font.font("Consolas", javafx.scene.text.FontWeight.BOLD, 12));
			}
			else
			{
				priceLabel.setTextFill(Color.BLACK);
				priceLabel.setFont(Font.font("Consolas", javafx.scene.text.FontWeight.NORMAL, 12));
			}
		}

		public HBox getRow()
		{
			return rowBox;
		}
	}
}
