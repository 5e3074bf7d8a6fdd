/*
 * Builds a side panel with a tree of named code snippets grouped under six category nodes, and
 * hands a snippet's text to a caller-supplied callback when its leaf is double-clicked. The
 * constructor stores the callback and then builds the whole tree once; nothing is added or removed
 * afterwards. Each leaf's value holds only its display name, and its snippet text is stored as
 * user data on an empty label set as the item's graphic, where the click handler reads it back.
 * Each snippet text is a fixed string returned by its own private method.
 */
package com.zalronix.bsl.editor.components;

import com.zalronix.ui.UiHelper;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Toolbox panel with categorized code snippets and functions.
 * Double-clicking a snippet passes its code to the insert callback.
 */
public class ToolboxPanel extends VBox {
    /**
     * Built once in initializeUI and never replaced, so the click handler and the displayed tree
     * always refer to the same control.
     */
    private TreeView<String> treeView;
    /**
     * May be null; the click handler checks before calling it, so a panel built without a callback
     * still shows the tree but inserts nothing.
     */
    private Consumer<String> onInsertCode;

    /**
     * Builds the complete UI immediately, so the panel is ready to be added to a scene as soon as
     * it is constructed.
     */
    public ToolboxPanel(Consumer<String> onInsertCode) {
        this.onInsertCode = onInsertCode;
        initializeUI();
    }

    /**
     * Creates the title and the tree, fills the tree, registers the double-click handler, and
     * finally adds title and tree as this VBox's children.
     */
    private void initializeUI() {
        Label title = UiHelper.createSectionTitle("Toolbox");
        title.setPadding(new Insets(8, 10, 8, 12));

        // With the root hidden, the six categories appear as top-level rows, and the Vgrow setting
        // lets the tree take all the height left below the title.
        treeView = new TreeView<>();
        treeView.setShowRoot(false);
        VBox.setVgrow(treeView, Priority.ALWAYS);

        // Create root item
        TreeItem<String> root = new TreeItem<>("Toolbox");
        
        // Trading Functions
        TreeItem<String> tradingFuncs = new TreeItem<>("Trading Functions");
        // Each createSnippetItem call runs its snippet method right away, so every snippet string
        // is built while the tree is set up, not when it is clicked.
        tradingFuncs.getChildren().addAll(
                createSnippetItem("Order Send (Buy)", getOrderSendBuySnippet()),
                createSnippetItem("Order Send (Sell)", getOrderSendSellSnippet()),
                createSnippetItem("Order Close", getOrderCloseSnippet()),
                createSnippetItem("Order Modify", getOrderModifySnippet()),
                createSnippetItem("Order Loop", getOrderLoopSnippet())
        );

        // Indicator Functions
        TreeItem<String> indicators = new TreeItem<>("Indicator Functions");
        indicators.getChildren().addAll(
                createSnippetItem("Moving Average (iMA)", getMASnippet()),
                createSnippetItem("RSI (iRSI)", getRSISnippet()),
                createSnippetItem("MACD (iMACD)", getMACDSnippet()),
                createSnippetItem("Stochastic", getStochasticSnippet()),
                createSnippetItem("Bollinger Bands", getBollingerSnippet()),
                createSnippetItem("ATR", getATRSnippet())
        );

        // Event Handlers
        TreeItem<String> events = new TreeItem<>("Event Handlers");
        events.getChildren().addAll(
                createSnippetItem("OnInit()", getOnInitSnippet()),
                createSnippetItem("OnDeinit()", getOnDeinitSnippet()),
                createSnippetItem("OnTick()", getOnTickSnippet()),
                createSnippetItem("OnTimer()", getOnTimerSnippet()),
                createSnippetItem("OnCalculate()", getOnCalculateSnippet()),
                createSnippetItem("OnStart()", getOnStartSnippet())
        );

        // Control Flow
        TreeItem<String> controlFlow = new TreeItem<>("Control Flow");
        controlFlow.getChildren().addAll(
                createSnippetItem("If-Else", getIfElseSnippet()),
                createSnippetItem("For Loop", getForLoopSnippet()),
                createSnippetItem("While Loop", getWhileLoopSnippet()),
                createSnippetItem("Switch-Case", getSwitchSnippet())
        );

        // Utility Functions
        TreeItem<String> utilities = new TreeItem<>("Utility Functions");
        utilities.getChildren().addAll(
                createSnippetItem("Print Message", getPrintSnippet()),
                createSnippetItem("Alert", getAlertSnippet()),
                createSnippetItem("Comment", getCommentSnippet()),
                createSnippetItem("NormalizeDouble", getNormalizeSnippet())
        );

        // Common Patterns
        TreeItem<String> patterns = new TreeItem<>("Common Patterns");
        patterns.getChildren().addAll(
                createSnippetItem("MA Crossover", getMACrossoverPattern()),
                createSnippetItem("RSI Overbought/Oversold", getRSIPattern()),
                createSnippetItem("Trailing Stop", getTrailingStopPattern()),
                createSnippetItem("Break Even", getBreakEvenPattern()),
                createSnippetItem("Lot Size Calculator", getLotSizePattern())
        );

        // The order of this list is the order in which the categories are shown.
        root.getChildren().addAll(tradingFuncs, indicators, events, controlFlow, utilities, patterns);
        // The root is hidden, but it must still be expanded or none of its children would be
        // displayed. Only the first two categories start open; the rest start collapsed.
        root.setExpanded(true);
        tradingFuncs.setExpanded(true);
        indicators.setExpanded(true);

        treeView.setRoot(root);

        // Double-click to insert
        treeView.setOnMouseClicked((MouseEvent e) -> {
            // Only the second click of a double-click acts, and single clicks just select. The
            // handler uses the current selection, which the first click of the pair has set, not
            // the item under the pointer.
            if (e.getClickCount() == 2) {
                TreeItem<String> selected = treeView.getSelectionModel().getSelectedItem();
                // The leaf check filters out category rows, which have children whether expanded
                // or not, so double-clicking a category never calls back.
                if (selected != null && selected.isLeaf()) {
                    // Reads back the string that createSnippetItem stored as user data on the
                    // item's graphic.
                    String code = (String) selected.getGraphic().getUserData();
                    if (code != null && onInsertCode != null) {
                        onInsertCode.accept(code);
                    }
                }
            }
        });

        // The title is added first so that it sits above the tree in the vertical layout.
        getChildren().addAll(title, treeView);
        this.setStyle("-fx-background-color: #fafcfe;");
    }

    /**
     * The label has no text, so nothing shows beside the name. It exists only to carry the snippet
     * as user data, which keeps the item's value a plain display name for the tree to render.
     */
    private TreeItem<String> createSnippetItem(String name, String code) {
        TreeItem<String> item = new TreeItem<>(name);
        javafx.scene.control.Label label = new javafx.scene.control.Label();
        label.setUserData(code);
        item.setGraphic(label);
        return item;
    }

    // Code snippet methods
    private String getOrderSendBuySnippet() {
        // The stop loss sits StopLoss points below Ask and the take profit TakeProfit points above
        // it. For example, Ask 1.1000, Point 0.0001, StopLoss 50 and TakeProfit 100 give 1.0950
        // and 1.1100. A negative ticket counts as failure and is logged with the last error.
        return "int ticket = OrderSend(Symbol(), OP_BUY, LotSize, Ask, 3,\n" +
               "                       Ask - StopLoss * Point,\n" +
               "                       Ask + TakeProfit * Point,\n" +
               "                       \"Buy Order\", MagicNumber);\n" +
               "if (ticket < 0) {\n" +
               "    Print(\"OrderSend failed: \", GetLastError());\n" +
               "}\n";
    }

    private String getOrderSendSellSnippet() {
        // Mirrors the buy snippet but prices off Bid, with the stop above and the target below.
        // With Bid 1.1000 and the same inputs they become 1.1050 and 1.0900.
        return "int ticket = OrderSend(Symbol(), OP_SELL, LotSize, Bid, 3,\n" +
               "                       Bid + StopLoss * Point,\n" +
               "                       Bid - TakeProfit * Point,\n" +
               "                       \"Sell Order\", MagicNumber);\n" +
               "if (ticket < 0) {\n" +
               "    Print(\"OrderSend failed: \", GetLastError());\n" +
               "}\n";
    }

    private String getOrderCloseSnippet() {
        // Expects a variable named ticket in the user's code. A buy order is closed at Bid and any
        // other type at Ask.
        return "if (OrderSelect(ticket, SELECT_BY_TICKET)) {\n" +
               "    double closePrice = OrderType() == OP_BUY ? Bid : Ask;\n" +
               "    if (!OrderClose(OrderTicket(), OrderLots(), closePrice, 3)) {\n" +
               "        Print(\"OrderClose failed: \", GetLastError());\n" +
               "    }\n" +
               "}\n";
    }

    private String getOrderModifySnippet() {
        // Also expects an existing ticket variable. The new stop and target are fixed offsets from
        // the open price, 50 points below and 100 points above, a layout that matches a buy order.
        return "if (OrderSelect(ticket, SELECT_BY_TICKET)) {\n" +
               "    double newSL = OrderOpenPrice() - 50 * Point;\n" +
               "    double newTP = OrderOpenPrice() + 100 * Point;\n" +
               "    if (!OrderModify(OrderTicket(), OrderOpenPrice(), newSL, newTP, 0)) {\n" +
               "        Print(\"OrderModify failed: \", GetLastError());\n" +
               "    }\n" +
               "}\n";
    }

    private String getOrderLoopSnippet() {
        // Counts down from the last position, so an order removed inside the body does not shift
        // the positions still to be visited. The symbol and magic-number checks limit the work to
        // orders matching this chart's symbol and MagicNumber.
        return "for (int i = OrdersTotal() - 1; i >= 0; i--) {\n" +
               "    if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES)) {\n" +
               "        if (OrderSymbol() == Symbol() && OrderMagicNumber() == MagicNumber) {\n" +
               "            // Process order\n" +
               "        }\n" +
               "    }\n" +
               "}\n";
    }

    private String getMASnippet() {
        // Relies on an MA_Period value defined in the user's code.
        return "double ma = iMA(Symbol(), Period(), MA_Period, 0, MODE_SMA, PRICE_CLOSE, 0);\n";
    }

    private String getRSISnippet() {
        return "double rsi = iRSI(Symbol(), Period(), RSI_Period, PRICE_CLOSE, 0);\n";
    }

    private String getMACDSnippet() {
        // Both lines pass identical parameters and differ only in the line selector, MODE_MAIN
        // versus MODE_SIGNAL.
        return "double macdMain = iMACD(Symbol(), Period(), 12, 26, 9, PRICE_CLOSE, MODE_MAIN, 0);\n" +
               "double macdSignal = iMACD(Symbol(), Period(), 12, 26, 9, PRICE_CLOSE, MODE_SIGNAL, 0);\n";
    }

    private String getStochasticSnippet() {
        return "double stochMain = iStochastic(Symbol(), Period(), 5, 3, 3, MODE_SMA, 0, MODE_MAIN, 0);\n" +
               "double stochSignal = iStochastic(Symbol(), Period(), 5, 3, 3, MODE_SMA, 0, MODE_SIGNAL, 0);\n";
    }

    private String getBollingerSnippet() {
        // The three calls share every parameter and pick the upper, middle or lower band only
        // through the mode argument.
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
        return "void OnDeinit(const int reason) {\n" +
               "    // Cleanup code\n" +
               "    Print(\"EA stopped. Reason: \", reason);\n" +
               "}\n";
    }

    private String getOnTickSnippet() {
        // The static lastBar keeps its value between calls. When Time[0] differs from it, the new
        // time is stored and the block runs, so later ticks on the same bar skip the block.
        // Starting at 0 makes the first tick count as a new bar.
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
        // start resumes at the last bar counted before. With prev_calculated 100 the loop starts
        // at 99 and redoes that bar, and on a first call with 0 it covers every bar. Returning
        // rates_total gives the next call its prev_calculated.
        return "int OnCalculate(const int rates_total,\n" +
               "                const int prev_calculated,\n" +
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
        // The doubled backslashes put backslash-n escape sequences into the inserted text, not
        // real line breaks, so the snippet keeps its three lines inside one string literal.
        return "Comment(\"Line 1\\nLine 2\\nLine 3\");\n";
    }

    private String getNormalizeSnippet() {
        return "double normalizedValue = NormalizeDouble(value, Digits);\n";
    }

    // Common patterns
    private String getMACrossoverPattern() {
        // Compares bar 1 with bar 0 for each average. A buy needs the fast average below the slow
        // one before and above it now, for example fast 1.10 against slow 1.11, then 1.12 against
        // 1.11. Equal values on either bar trigger neither branch.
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
        // Both thresholds are strict, so an RSI of exactly 70 or 30 triggers neither branch.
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
        // For a buy, the new stop trails Bid by TrailingStop points and is applied only when it is
        // more than a point above the current stop, so it can only move up. For example, Bid
        // 1.2000, TrailingStop 30 and Point 0.0001 give 1.1970. For a sell, the stop trails Ask
        // from above and can only move down. The OrderStopLoss() == 0 test lets a sell with no
        // stop get one, since newSL is never below zero minus a point.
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
        // Once price has moved BreakEvenPips points in the order's favour, the stop goes one point
        // past the open price. A buy opened at 1.1000 with BreakEvenPips 20 and Point 0.0001 is
        // modified once Bid reaches 1.1020, and its stop moves to 1.1001. After that the stop is
        // no longer below the open price, so the move is not repeated. The sell side works the
        // same way in reverse.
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
        // The risk amount is a percentage of the balance, divided by the loss per lot over the
        // stop distance. A balance of 10000 with riskPercent 2 gives 200, and with 50 pips at a
        // tick value of 2 that is 200 / 100 = 2.0 lots. The result is floored to a multiple of
        // lotStep and then clamped between minLot and maxLot, so a size below one step floors to 0
        // and is raised to minLot.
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
