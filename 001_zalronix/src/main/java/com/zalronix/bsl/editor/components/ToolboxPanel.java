/*
 * Builds a side panel that shows a two-level tree of named code snippets and hands a snippet's
 * text to a caller-supplied callback when its entry is double-clicked. Each category groups
 * several snippet entries. Each entry's visible text is its name, and its source text is kept as
 * user data on an empty label set as the item's graphic. The snippet getters are plain string
 * builders called once while the tree is built. The click handler later reads that stored text
 * back and passes it to the callback.
 */
package com.zalronix.bsl.editor.components;

import java.util.function.Consumer;

import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Toolbox panel providing code snippets and common patterns
 */
public class ToolboxPanel extends VBox {

    /**
     * Built once in initializeUI; the click handler reads its selection model to find which entry
     * was double-clicked.
     */
    private TreeView<String> treeView;
    /**
     * Receives the full snippet text on each double-click of an entry; it may be null, in which
     * case double-clicks do nothing.
     */
    private Consumer<String> onInsertCode;

    /**
     * The whole tree, handler and layout are created here, so the panel is complete as soon as it
     * is constructed.
     */
    public ToolboxPanel(Consumer<String> onInsertCode) {
        this.onInsertCode = onInsertCode;
        initializeUI();
    }

    private void initializeUI() {
        // Header label
        Label header = new Label("Toolbox");
        // Inline CSS is used instead of a stylesheet class, so the header keeps this look wherever
        // the panel is placed.
        header.setStyle("-fx-font-weight: bold; -fx-padding: 5;");

        // Create tree
        treeView = new TreeView<>();
        // The root is only a container for the six categories; hiding it makes the categories the
        // top visible level.
        treeView.setShowRoot(false);
        // Lets the tree take all vertical space left under the header in this VBox instead of
        // staying at its preferred height.
        VBox.setVgrow(treeView, Priority.ALWAYS);

        // Root item
        TreeItem<String> rootItem = new TreeItem<>("Toolbox");

        // Trading functions category
        TreeItem<String> tradingCategory = new TreeItem<>("Trading Functions");
        // Each entry is built by createSnippetItem with its snippet text generated right away, so
        // every string exists in memory from construction on.
        tradingCategory.getChildren().addAll(
            createSnippetItem("Order Send (Buy)", getOrderSendBuySnippet()),
            createSnippetItem("Order Send (Sell)", getOrderSendSellSnippet()),
            createSnippetItem("Order Close", getOrderCloseSnippet()),
            createSnippetItem("Order Modify", getOrderModifySnippet()),
            createSnippetItem("Order Loop", getOrderLoopSnippet())
        );

        // Indicator functions category
        TreeItem<String> indicatorCategory = new TreeItem<>("Indicator Functions");
        indicatorCategory.getChildren().addAll(
            createSnippetItem("Moving Average (iMA)", getMASnippet()),
            createSnippetItem("RSI (iRSI)", getRSISnippet()),
            createSnippetItem("MACD (iMACD)", getMACDSnippet()),
            createSnippetItem("Stochastic", getStochasticSnippet()),
            createSnippetItem("Bollinger Bands", getBollingerSnippet()),
            createSnippetItem("ATR", getATRSnippet())
        );

        // Event handlers category
        TreeItem<String> eventCategory = new TreeItem<>("Event Handlers");
        eventCategory.getChildren().addAll(
            createSnippetItem("OnInit()", getOnInitSnippet()),
            createSnippetItem("OnDeinit()", getOnDeinitSnippet()),
            createSnippetItem("OnTick()", getOnTickSnippet()),
            createSnippetItem("OnTimer()", getOnTimerSnippet()),
            createSnippetItem("OnCalculate()", getOnCalculateSnippet()),
            createSnippetItem("OnStart()", getOnStartSnippet())
        );

        // Control flow category
        TreeItem<String> controlCategory = new TreeItem<>("Control Flow");
        controlCategory.getChildren().addAll(
            createSnippetItem("If-Else", getIfElseSnippet()),
            createSnippetItem("For Loop", getForLoopSnippet()),
            createSnippetItem("While Loop", getWhileLoopSnippet()),
            createSnippetItem("Switch-Case", getSwitchSnippet())
        );

        // Utility functions category
        TreeItem<String> utilityCategory = new TreeItem<>("Utility Functions");
        utilityCategory.getChildren().addAll(
            createSnippetItem("Print Message", getPrintSnippet()),
            createSnippetItem("Alert", getAlertSnippet()),
            createSnippetItem("Comment", getCommentSnippet()),
            createSnippetItem("NormalizeDouble", getNormalizeSnippet())
        );

        // Common patterns category
        TreeItem<String> patternCategory = new TreeItem<>("Common Patterns");
        patternCategory.getChildren().addAll(
            createSnippetItem("MA Crossover", getMACrossoverPattern()),
            createSnippetItem("RSI Overbought/Oversold", getRSIPattern()),
            createSnippetItem("Trailing Stop", getTrailingStopPattern()),
            createSnippetItem("Break Even", getBreakEvenPattern()),
            createSnippetItem("Lot Size Calculator", getLotSizePattern())
        );

        // Add all categories
        rootItem.getChildren().addAll(
            tradingCategory,
            indicatorCategory,
            eventCategory,
            controlCategory,
            utilityCategory,
            patternCategory
        );

        // The root must be expanded or its categories would not show while the root itself is
        // hidden; only the first two categories start open, and the other four start collapsed.
        rootItem.setExpanded(true);
        tradingCategory.setExpanded(true);
        indicatorCategory.setExpanded(true);

        // Setting the root last means the tree receives the fully built hierarchy in one step.
        treeView.setRoot(rootItem);

        // Double-click to insert
        treeView.setOnMouseClicked(event -> {
            // The first click of a double-click selects the row, so by the second click the
            // selection model already points at the clicked entry.
            if (event.getClickCount() == 2) {
                TreeItem<String> selected = treeView.getSelectionModel().getSelectedItem();
                // Every category has children added above, so only snippet entries are leaves;
                // this check keeps category rows from being inserted and guarantees the graphic
                // read below exists.
                if (selected != null && selected.isLeaf()) {
                    // The code travels as the graphic label's user data, set by createSnippetItem;
                    // the cast holds because only strings are stored there.
                    String code = (String) selected.getGraphic().getUserData();
                    // Both checks let a null snippet or a panel built without a callback ignore
                    // the click rather than throw.
                    if (code != null && onInsertCode != null) {
                        onInsertCode.accept(code);
                    }
                }
            }
        });

        // Layout
        getChildren().addAll(header, treeView);
        // Light grey background set inline; it applies to the whole VBox, behind both header and
        // tree.
        setStyle("-fx-background-color: #f8f8f8;");
    }

    /**
     * Pairs a display name with its source text: the name becomes the tree cell's value, while the
     * code rides along on an empty label so it adds no visible text but can be retrieved on click.
     */
    private TreeItem<String> createSnippetItem(String name, String code) {
        TreeItem<String> item = new TreeItem<>(name);
        Label graphic = new Label();
        graphic.setUserData(code);
        item.setGraphic(graphic);
        return item;
    }

    // Snippet generators

    private String getOrderSendBuySnippet() {
        // Stop and target are offsets from the entry price in points; with Ask 1.10000, StopLoss
        // 50 and Point 0.00001 the stop is 1.09950. A negative ticket means the send failed, and
        // the error code is printed.
        return "int ticket = OrderSend(Symbol(), OP_BUY, LotSize, Ask, 3,\n" +
               "                       Ask - StopLoss * Point,\n" +
               "                       Ask + TakeProfit * Point,\n" +
               "                       \"Buy Order\", MagicNumber);\n" +
               "if (ticket < 0) {\n" +
               "    Print(\"OrderSend failed: \", GetLastError());\n" +
               "}\n";
    }

    private String getOrderSendSellSnippet() {
        // Mirrors the buy snippet with prices swapped: the sell opens at Bid, its stop sits above
        // and its target below, e.g. Bid 1.10000, TakeProfit 100, Point 0.00001 gives a target of
        // 1.09900.
        return "int ticket = OrderSend(Symbol(), OP_SELL, LotSize, Bid, 3,\n" +
               "                       Bid + StopLoss * Point,\n" +
               "                       Bid - TakeProfit * Point,\n" +
               "                       \"Sell Order\", MagicNumber);\n" +
               "if (ticket < 0) {\n" +
               "    Print(\"OrderSend failed: \", GetLastError());\n" +
               "}\n";
    }

    private String getOrderCloseSnippet() {
        // A buy is closed at Bid and a sell at Ask, chosen from the selected order's type; the
        // close only runs if selecting by ticket succeeded.
        return "if (OrderSelect(ticket, SELECT_BY_TICKET)) {\n" +
               "    double closePrice = OrderType() == OP_BUY ? Bid : Ask;\n" +
               "    if (!OrderClose(OrderTicket(), OrderLots(), closePrice, 3)) {\n" +
               "        Print(\"OrderClose failed: \", GetLastError());\n" +
               "    }\n" +
               "}\n";
    }

    private String getOrderModifySnippet() {
        // New levels are fixed offsets from the open price, 50 points below and 100 above, with
        // the open price passed through unchanged.
        return "if (OrderSelect(ticket, SELECT_BY_TICKET)) {\n" +
               "    double newSL = OrderOpenPrice() - 50 * Point;\n" +
               "    double newTP = OrderOpenPrice() + 100 * Point;\n" +
               "    if (!OrderModify(OrderTicket(), OrderOpenPrice(), newSL, newTP, 0)) {\n" +
               "        Print(\"OrderModify failed: \", GetLastError());\n" +
               "    }\n" +
               "}\n";
    }

    private String getOrderLoopSnippet() {
        // Walks positions from the last down to 0, so closing the current order inside the body
        // does not shift the indices still to be visited. The symbol and magic number checks limit
        // processing to this program's own orders.
        return "for (int i = OrdersTotal() - 1; i >= 0; i--) {\n" +
               "    if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES)) {\n" +
               "        if (OrderSymbol() == Symbol() && OrderMagicNumber() == MagicNumber) {\n" +
               "            // Process order\n" +
               "        }\n" +
               "    }\n" +
               "}\n";
    }

    private String getMASnippet() {
        // The last argument 0 reads the current bar; MA_Period is a name the user's code must
        // define.
        return "double ma = iMA(Symbol(), Period(), MA_Period, 0, MODE_SMA, PRICE_CLOSE, 0);\n";
    }

    private String getRSISnippet() {
        return "double rsi = iRSI(Symbol(), Period(), RSI_Period, PRICE_CLOSE, 0);\n";
    }

    private String getMACDSnippet() {
        // Both lines use the same 12, 26, 9 settings and differ only in the line requested, main
        // or signal.
        return "double macdMain = iMACD(Symbol(), Period(), 12, 26, 9, PRICE_CLOSE, MODE_MAIN, 0);\n" +
               "double macdSignal = iMACD(Symbol(), Period(), 12, 26, 9, PRICE_CLOSE, MODE_SIGNAL, 0);\n";
    }

    private String getStochasticSnippet() {
        // Uses the same 5, 3, 3 settings for both lines so main and signal are comparable.
        return "double stochMain = iStochastic(Symbol(), Period(), 5, 3, 3, MODE_SMA, 0, MODE_MAIN, 0);\n" +
               "double stochSignal = iStochastic(Symbol(), Period(), 5, 3, 3, MODE_SMA, 0, MODE_SIGNAL, 0);\n";
    }

    private String getBollingerSnippet() {
        // Three calls with identical 20-period, 2.0-deviation settings, one per band line.
        return "double bbUpper = iBands(Symbol(), Period(), 20, 2.0, 0, PRICE_CLOSE, MODE_UPPER, 0);\n" +
               "double bbMiddle = iBands(Symbol(), Period(), 20, 2.0, 0, PRICE_CLOSE, MODE_MAIN, 0);\n" +
               "double bbLower = iBands(Symbol(), Period(), 20, 2.0, 0, PRICE_CLOSE, MODE_LOWER, 0);\n";
    }

    private String getATRSnippet() {
        return "double atr = iATR(Symbol(), Period(), 14, 0);\n";
    }

    private String getOnInitSnippet() {
        return "void OnInit() {\n" +
               "    // Initialization code\n" +
               "    Print(\"EA initialized on \", Symbol());\n" +
               "}\n";
    }

    private String getOnDeinitSnippet() {
        // The reason argument is printed as-is, so the user sees the numeric code of why the
        // program stopped.
        return "void OnDeinit(const int reason) {\n" +
               "    // Cleanup code\n" +
               "    Print(\"EA stopped. Reason: \", reason);\n" +
               "}\n";
    }

    private String getOnTickSnippet() {
        // The static lastBar keeps its value between calls, so the inner block runs once per new
        // bar, when the open time of bar 0 changes, rather than on every tick.
        return "void OnTick() {\n" +
               "    // Check for new bar\n" +
               "    static datetime lastBar = 0;\n" +
               "    if (Time[0] != lastBar) {\n" +
               "        lastBar = Time[0];\n" +
               "        // New bar logic\n" +
               "    }\n" +
               "}\n";
    }

    private String getOnTimerSnippet() {
        return "void OnTimer() {\n" +
               "    // Timer event code\n" +
               "}\n";
    }

    private String getOnCalculateSnippet() {
        // On the first call prev_calculated is 0 and the loop starts at 0; later, with
        // prev_calculated 500, it starts at 499 so the last bar is recalculated while older bars
        // are skipped. Returning rates_total becomes the next call's prev_calculated.
        return "int OnCalculate(const int rates_total,\n" +
               "                const int prev_calculated,\n" +
               "                const datetime &time[],\n" +
               "                const double &open[],\n" +
               "                const double &high[],\n" +
               "                const double &low[],\n" +
               "                const double &close[],\n" +
               "                const long &tick_volume[],\n" +
               "                const long &volume[],\n" +
               "                const int &spread[]) {\n" +
               "    \n" +
               "    int start = prev_calculated > 0 ? prev_calculated - 1 : 0;\n" +
               "    \n" +
               "    for (int i = start; i < rates_total; i++) {\n" +
               "        // Calculation logic\n" +
               "    }\n" +
               "    \n" +
               "    return rates_total;\n" +
               "}\n";
    }

    private String getOnStartSnippet() {
        return "void OnStart() {\n" +
               "    // Script code\n" +
               "    Print(\"Script started\");\n" +
               "}\n";
    }

    private String getIfElseSnippet() {
        return "if (condition) {\n" +
               "    // True branch\n" +
               "} else {\n" +
               "    // False branch\n" +
               "}\n";
    }

    private String getForLoopSnippet() {
        return "for (int i = 0; i < count; i++) {\n" +
               "    // Loop body\n" +
               "}\n";
    }

    private String getWhileLoopSnippet() {
        return "while (condition) {\n" +
               "    // Loop body\n" +
               "}\n";
    }

    private String getSwitchSnippet() {
        // Each case ends in break so control does not fall through into the next case.
        return "switch (value) {\n" +
               "    case 1:\n" +
               "        // Case 1\n" +
               "        break;\n" +
               "    case 2:\n" +
               "        // Case 2\n" +
               "        break;\n" +
               "    default:\n" +
               "        // Default case\n" +
               "        break;\n" +
               "}\n";
    }

    private String getPrintSnippet() {
        return "Print(\"Message: \", value);\n";
    }

    private String getAlertSnippet() {
        return "Alert(\"Alert message!\");\n";
    }

    private String getCommentSnippet() {
        // The doubled backslash in the Java literal leaves a backslash-n escape in the inserted
        // text, so the snippet contains three lines joined by escapes inside a single string
        // rather than real line breaks.
        return "Comment(\"Line 1\\nLine 2\\nLine 3\");\n";
    }

    private String getNormalizeSnippet() {
        // Digits is passed as the precision, so the value is rounded to as many decimals as the
        // chart's price quotes.
        return "double normalizedValue = NormalizeDouble(value, Digits);\n";
    }

    private String getMACrossoverPattern() {
        // A cross needs both bars: on bar 1 the fast average is below the slow one and on bar 0 it
        // is above, e.g. 1.101 < 1.102 then 1.104 > 1.103 is a buy signal. Equal values on either
        // bar trigger neither branch.
        return "// MA Crossover Pattern\n" +
               "double fastMA_current = iMA(Symbol(), Period(), FastPeriod, 0, MODE_SMA, PRICE_CLOSE, 0);\n" +
               "double fastMA_previous = iMA(Symbol(), Period(), FastPeriod, 0, MODE_SMA, PRICE_CLOSE, 1);\n" +
               "double slowMA_current = iMA(Symbol(), Period(), SlowPeriod, 0, MODE_SMA, PRICE_CLOSE, 0);\n" +
               "double slowMA_previous = iMA(Symbol(), Period(), SlowPeriod, 0, MODE_SMA, PRICE_CLOSE, 1);\n" +
               "\n" +
               "// Buy signal: Fast MA crosses above Slow MA\n" +
               "if (fastMA_previous < slowMA_previous && fastMA_current > slowMA_current) {\n" +
               "    // Buy\n" +
               "}\n" +
               "\n" +
               "// Sell signal: Fast MA crosses below Slow MA\n" +
               "if (fastMA_previous > slowMA_previous && fastMA_current < slowMA_current) {\n" +
               "    // Sell\n" +
               "}\n";
    }

    private String getRSIPattern() {
        // Readings strictly above 70 or below 30 fire; exactly 70 or 30, and anything between,
        // does nothing.
        return "// RSI Overbought/Oversold Pattern\n" +
               "double rsi = iRSI(Symbol(), Period(), 14, PRICE_CLOSE, 0);\n" +
               "\n" +
               "// Overbought (potential sell)\n" +
               "if (rsi > 70) {\n" +
               "    // Consider sell\n" +
               "}\n" +
               "\n" +
               "// Oversold (potential buy)\n" +
               "if (rsi < 30) {\n" +
               "    // Consider buy\n" +
               "}\n";
    }

    private String getTrailingStopPattern() {
        // For a buy, with Bid 1.2000, TrailingStop 30 and Point 0.0001, the new stop is 1.1970 and
        // is sent only if it beats the current stop by more than one point. For a sell, a stop of
        // 0 means none is set, so the first trailing stop is always placed.
        return "// Trailing Stop Pattern\n" +
               "for (int i = OrdersTotal() - 1; i >= 0; i--) {\n" +
               "    if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES)) {\n" +
               "        if (OrderSymbol() == Symbol() && OrderMagicNumber() == MagicNumber) {\n" +
               "            \n" +
               "            if (OrderType() == OP_BUY) {\n" +
               "                double newSL = Bid - TrailingStop * Point;\n" +
               "                if (newSL > OrderStopLoss() + Point) {\n" +
               "                    OrderModify(OrderTicket(), OrderOpenPrice(), newSL, OrderTakeProfit(), 0);\n" +
               "                }\n" +
               "            }\n" +
               "            \n" +
               "            if (OrderType() == OP_SELL) {\n" +
               "                double newSL = Ask + TrailingStop * Point;\n" +
               "                if (newSL < OrderStopLoss() - Point || OrderStopLoss() == 0) {\n" +
               "                    OrderModify(OrderTicket(), OrderOpenPrice(), newSL, OrderTakeProfit(), 0);\n" +
               "                }\n" +
               "            }\n" +
               "        }\n" +
               "    }\n" +
               "}\n";
    }

    private String getBreakEvenPattern() {
        // With open price 1.2000, BreakEvenPips 20 and Point 0.0001, a buy qualifies once Bid
        // reaches 1.2020 and its stop is moved to 1.2001, one point past entry. The stop
        // comparison keeps an order whose stop is already at or beyond entry from being modified
        // again; for a sell, a stop of 0 also counts as not yet moved.
        return "// Break Even Pattern\n" +
               "for (int i = OrdersTotal() - 1; i >= 0; i--) {\n" +
               "    if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES)) {\n" +
               "        if (OrderSymbol() == Symbol() && OrderMagicNumber() == MagicNumber) {\n" +
               "            \n" +
               "            if (OrderType() == OP_BUY) {\n" +
               "                if (Bid - OrderOpenPrice() >= BreakEvenPips * Point) {\n" +
               "                    if (OrderStopLoss() < OrderOpenPrice()) {\n" +
               "                        OrderModify(OrderTicket(), OrderOpenPrice(), OrderOpenPrice() + Point, OrderTakeProfit(), 0);\n" +
               "                    }\n" +
               "                }\n" +
               "            }\n" +
               "            \n" +
               "            if (OrderType() == OP_SELL) {\n" +
               "                if (OrderOpenPrice() - Ask >= BreakEvenPips * Point) {\n" +
               "                    if (OrderStopLoss() > OrderOpenPrice() || OrderStopLoss() == 0) {\n" +
               "                        OrderModify(OrderTicket(), OrderOpenPrice(), OrderOpenPrice() - Point, OrderTakeProfit(), 0);\n" +
               "                    }\n" +
               "                }\n" +
               "            }\n" +
               "        }\n" +
               "    }\n" +
               "}\n";
    }

    private String getLotSizePattern() {
        // Risk money is the balance times the percent, e.g. 10000 × 2 / 100 = 200; dividing by 50
        // pips × tick value 1 gives 4.0 lots. The result is floored to the lot step, so 3.337 with
        // step 0.01 becomes 3.33, then clamped between the minimum and maximum lot and rounded to
        // two decimals.
        return "// Lot Size Calculator (Risk-based)\n" +
               "double CalculateLotSize(double riskPercent, double stopLossPips) {\n" +
               "    double accountBalance = AccountBalance();\n" +
               "    double riskAmount = accountBalance * riskPercent / 100.0;\n" +
               "    double pipValue = MarketInfo(Symbol(), MODE_TICKVALUE);\n" +
               "    double lotSize = riskAmount / (stopLossPips * pipValue);\n" +
               "    \n" +
               "    // Normalize to broker's lot step\n" +
               "    double minLot = MarketInfo(Symbol(), MODE_MINLOT);\n" +
               "    double maxLot = MarketInfo(Symbol(), MODE_MAXLOT);\n" +
               "    double lotStep = MarketInfo(Symbol(), MODE_LOTSTEP);\n" +
               "    \n" +
               "    lotSize = MathFloor(lotSize / lotStep) * lotStep;\n" +
               "    lotSize = MathMax(minLot, MathMin(maxLot, lotSize));\n" +
               "    \n" +
               "    return NormalizeDouble(lotSize, 2);\n" +
               "}\n";
    }
}
