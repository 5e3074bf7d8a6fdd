/*
 * Builds the JavaFX tabs a money manager uses to watch and run its PAMM pool: stat strips and pool
 * terms, the investors table, deposit and withdrawal requests, rollovers with their per-investor
 * fees, and closed trades. The owning window calls each build method to get a node, then pushes
 * server data in through showPamm, applySummary and setClosedTrades. reloadRequests and
 * reloadRollovers fetch through the shared MoneyManagerClient and fill their tables in the reply
 * callbacks. The stored account result (pammMap) and summary are the shared state that
 * updateButtons reads to enable or grey the actions. Each action opens a PammActionDialog, and on
 * completion the panel posts a message, refreshes status, runs onChanged and reloads the requests.
 */
package com.zalronix.moneymanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import com.zalronix.ui.UiHelper;

/**
 * The money manager's own PAMM account: the pool numbers and terms, the
 * investors, the deposit and withdrawal requests, the rollovers with their
 * fees and the closed trades of the PAMM account.
 */
final class PammManagerPanel {
    /**
     * Colours pasted into inline CSS strings: green marks done statuses and investors above their
     * high-water mark, red marks withdrawals, rejected requests and sell trades, and grey marks
     * notes, details and unmapped statuses.
     */
    private static final String greenColor = "#008000";
    private static final String redColor = "#CC0000";
    private static final String greyColor = "#7b8794";
    private static final String darkTextColor = "#16202c";
    private static final String purpleColor = "#6f42c1";

    /**
     * The owning window: parent of every dialog, home of the footer error line and the symbol
     * price formatter, and the isShowing check that drops replies arriving after it closed.
     */
    private final MoneyManagerWindow owner;
    /** The shared client instance. */
    private final MoneyManagerClient api = MoneyManagerClient.getInstance();
    /**
     * Run whenever investor data may have changed: when "Show closed" is toggled, after an action
     * dialog completes and after a request is cancelled.
     */
    private final Runnable onChanged;
    /**
     * Receives the one-line success notices this panel composes, such as "Request #12 cancelled".
     */
    private final Consumer<String> onMessage;

    /**
     * The last account result given to showPamm, null until then. Its "status" gates the add and
     * deposit buttons, its "limits" give the minimum investment and the investor cap, and it is
     * handed to every action dialog.
     */
    private Map<String, Object> pammMap;
    /**
     * The last non-null "summary" map from applySummary. While it is null, showPamm writes the
     * live unit price, NAV and next rollover; once it is set, only applySummary writes those
     * labels. updateButtons takes the investor count for the cap from it.
     */
    private Map<String, Object> summary;

    // ====== terms ======
    private final Label navLabel = MoneyManagerWindow.createValueLabel();
    /**
     * Value and detail labels of the six stat strips built in buildPammTab. applySummary fills all
     * of them, and showPamm also fills NAV, unit price and next rollover before the first summary.
     */
    private final Label equityLabel = MoneyManagerWindow.createEmptyDetail();
    private final Label unitPriceLabel = MoneyManagerWindow.createValueLabel();
    private final Label navUnitsHintLabel = MoneyManagerWindow.createDetailLabel("NAV / units - live");
    private final Label totalUnitsLabel = MoneyManagerWindow.createValueLabel();
    private final Label managerUnitsLabel = MoneyManagerWindow.createEmptyDetail();
    private final Label investorsCountLabel = MoneyManagerWindow.createValueLabel();
    private final Label investorsValueLabel = MoneyManagerWindow.createEmptyDetail();
    private final Label managerShareLabel = MoneyManagerWindow.createValueLabel();
    private final Label managerValueLabel = MoneyManagerWindow.createEmptyDetail();
    private final Label nextRolloverLabel = MoneyManagerWindow.createValueLabel();
    private final Label rolloverStatusLabel = MoneyManagerWindow.createEmptyDetail();

    /**
     * Right-hand values of the "Pool terms" grid. applyTerms fills all of them except
     * freeToWithdrawLabel, which applySummary takes from the summary.
     */
    private final Label rolloverTermLabel = MoneyManagerWindow.createStrongLabel();
    private final Label performanceFeeLabel = MoneyManagerWindow.createStrongLabel();
    private final Label managementFeeLabel = MoneyManagerWindow.createStrongLabel();
    private final Label entryFeeLabel = MoneyManagerWindow.createStrongLabel();
    private final Label exitFeeLabel = MoneyManagerWindow.createStrongLabel();
    private final Label brokerShareLabel = MoneyManagerWindow.createStrongLabel();
    private final Label depositsTermLabel = MoneyManagerWindow.createStrongLabel();
    private final Label withdrawalsTermLabel = MoneyManagerWindow.createStrongLabel();
    private final Label minInvestmentLabel = MoneyManagerWindow.createStrongLabel();
    private final Label minOwnShareLabel = MoneyManagerWindow.createStrongLabel();
    private final Label payoutTermLabel = MoneyManagerWindow.createStrongLabel();
    private final Label freeToWithdrawLabel = MoneyManagerWindow.createStrongLabel();
    /**
     * The 260 by 18 bar of the manager's own share of the pool. applySummary sets its fill, its
     * text and a red colour pair when the share is under the broker's minimum.
     */
    private final MoneyManagerWindow.UsageBar ownShareBar = new MoneyManagerWindow.UsageBar(260, 18);
    /**
     * Explains the own-share rule under the bar; applySummary picks one of three texts.
     */
    private final Label ownShareNoteLabel = new Label();

    // ====== investors ======
    private final TableView<Map<String, Object>> investorsTable = new TableView<>();
    /**
     * Investor toolbar buttons. Their disabled state and the add button's tooltip are set only in
     * updateButtons.
     */
    private final Button addInvestorButton = UiHelper.createPrimaryButton("+ Add investor");
    private final Button depositButton = UiHelper.createGhostButton("Deposit");
    private final Button withdrawButton = UiHelper.createRedButton("Withdraw");
    private final Button stopLossButton = UiHelper.createGhostButton("Stop loss");
    /**
     * The caller reads its state through isShowClosed; toggling it only runs onChanged, because
     * this panel does not filter rows itself.
     */
    private final CheckBox showClosedCheckBox = new CheckBox("Show closed");
    /**
     * Footer count of the investors table, written in applySummary.
     */
    private final Label investorCountLabel = new Label();
    /** The investor rows shown right now - the source of the footer count. */
    private final List<Map<String, Object>> investors = new ArrayList<>();

    // ====== requests ======
    private final TableView<Map<String, Object>> requestsTable = new TableView<>();
    /**
     * Status filter of the requests table; reloadRequests turns its choice into the "status" field
     * of the request body.
     */
    private final ComboBox<String> requestStatusFilter = new ComboBox<>();
    /**
     * Enabled only while a pending, non-stop-loss request is selected; see the listener in
     * buildRequestsTab.
     */
    private final Button cancelRequestButton = UiHelper.createGhostButton("Cancel request");
    private final Label requestCountLabel = new Label();
    /**
     * True from sending MM_PAMM_REQUESTS until its reply arrives, so that further reloadRequests
     * calls return at once and at most one load is in flight.
     */
    private boolean loadingRequests;

    // ====== rollover ======
    private final TableView<Map<String, Object>> rolloverTable = new TableView<>();
    /** The fees of the rollover picked in {@link #rolloverTable}. */
    private final TableView<Map<String, Object>> rolloverFeesTable = new TableView<>();
    /**
     * Title above the fees table; loadRolloverFees rewrites it with the rollover number, line
     * count and total.
     */
    private final Label feesTitleLabel = new Label("Fees of the chosen rollover");
    /**
     * Same in-flight flag as loadingRequests, for the MM_PAMM_PERIODS list load in
     * reloadRollovers.
     */
    private boolean loadingPeriods;

    // ====== closed trades ======
    private final TableView<Map<String, Object>> closedTradesTable = new TableView<>();

    /**
     * Only stores the collaborators; no widget gets columns, handlers or listeners until the
     * matching build method runs.
     */
    PammManagerPanel(MoneyManagerWindow owner, Runnable onChanged, Consumer<String> onMessage) {
        this.owner = owner;
        this.onChanged = onChanged;
        this.onMessage = onMessage;
    }

    /** Is "Show closed" ticked? */
    boolean isShowClosed() {
        return showClosedCheckBox.isSelected();
    }

    // ====== MY PAMM tab ======

    /**
     * The "My PAMM" tab: the pool numbers, the pool terms, the manager's own
     * share of the pool and the notices list.
     */
    Node buildPammTab(ListView<String> eventsList) {
        // Six stat strips side by side, each pairing a value label with its detail label and an
        // accent colour.
        HBox statsRow = new HBox(12);
        statsRow.getChildren().addAll(
                MoneyManagerWindow.createStatStrip("NAV", navLabel, equityLabel, "#1a5fb4"),
                MoneyManagerWindow.createStatStrip("Unit price", unitPriceLabel, navUnitsHintLabel, "#0e8f6b"),
                MoneyManagerWindow.createStatStrip("Total units", totalUnitsLabel, managerUnitsLabel, "#6f42c1"),
                MoneyManagerWindow.createStatStrip("Investors", investorsCountLabel, investorsValueLabel, "#39a0d8"),
                MoneyManagerWindow.createStatStrip("Your own share", managerShareLabel, managerValueLabel, "#e67e22"),
                MoneyManagerWindow.createStatStrip("Next rollover", nextRolloverLabel, rolloverStatusLabel, "#c0392b"));
        // Every strip gets Priority.ALWAYS, so spare width is spread over all six instead of going
        // to the last one.
        for (javafx.scene.Node node : statsRow.getChildren()) {
            HBox.setHgrow(node, Priority.ALWAYS);
        }

        GridPane termsGrid = new GridPane();
        termsGrid.setHgap(14);
        termsGrid.setVgap(8);
        // The counter is post-incremented, so the six addInfoRow calls fill grid rows 0 to 5, each
        // with two caption and value pairs.
        int row = 0;
        MoneyManagerWindow.addInfoRow(termsGrid, row++, "Rollover", rolloverTermLabel, "Performance fee", performanceFeeLabel);
        MoneyManagerWindow.addInfoRow(termsGrid, row++, "Management fee", managementFeeLabel, "Entry fee", entryFeeLabel);
        MoneyManagerWindow.addInfoRow(termsGrid, row++, "Exit fee", exitFeeLabel, "Broker share", brokerShareLabel);
        MoneyManagerWindow.addInfoRow(termsGrid, row++, "Deposits", depositsTermLabel, "Withdrawals", withdrawalsTermLabel);
        MoneyManagerWindow.addInfoRow(termsGrid, row++, "Min investment", minInvestmentLabel, "Min own share", minOwnShareLabel);
        MoneyManagerWindow.addInfoRow(termsGrid, row++, "Fee payout", payoutTermLabel, "Free to withdraw", freeToWithdrawLabel);

        Button payoutButton = UiHelper.createGhostButton("Change payout account");
        payoutButton.getStyleClass().add("bs-btn-xs");
        // The payout dialog targets no investor; openActionDialog lets PAYOUT through with a null
        // investor.
        payoutButton.setOnAction(event -> openActionDialog(PammActionDialog.Action.PAYOUT, null));
        Label ruleLabel = new Label("The broker sets the terms. Fees are charged at each rollover at the rollover unit price, "
                + "by redeeming the investor's units; the performance fee only on profit above each investor's high-water mark.");
        ruleLabel.setWrapText(true);
        ruleLabel.setStyle("-fx-text-fill:" + greyColor + "; -fx-font-size:11px;");
        VBox termsSection = MoneyManagerWindow.createSection("Pool terms", termsGrid, payoutButton, ruleLabel);

        // The note label wraps so the longer of its three texts stays inside the left column.
        ownShareNoteLabel.setStyle("-fx-text-fill:" + darkTextColor + "; -fx-font-size:11px;");
        ownShareNoteLabel.setWrapText(true);
        ownShareBar.setMaxWidth(Double.MAX_VALUE);
        VBox ownShareSection = MoneyManagerWindow.createSection("Your own share of the pool", ownShareBar, ownShareNoteLabel);

        // The notices list is created by the caller; this method only sets its placeholder, height
        // and growth and places it.
        eventsList.setPlaceholder(new Label("No notices yet - deposits, withdrawals and rollovers appear here"));
        eventsList.setPrefHeight(170);
        VBox.setVgrow(eventsList, Priority.ALWAYS);
        VBox eventsSection = MoneyManagerWindow.createSection("Notices", eventsList);
        VBox.setVgrow(eventsSection, Priority.ALWAYS);

        // The left column asks for 560 px and the notices section takes the remaining width
        // because it alone grows horizontally.
        VBox leftColumn = new VBox(12, termsSection, ownShareSection);
        leftColumn.setPrefWidth(560);
        HBox bottomRow = new HBox(12, leftColumn, eventsSection);
        HBox.setHgrow(eventsSection, Priority.ALWAYS);
        VBox.setVgrow(bottomRow, Priority.ALWAYS);

        VBox content = new VBox(14, statsRow, bottomRow);
        content.setPadding(new Insets(14));
        content.setStyle("-fx-background-color:white;");
        return content;
    }

    // ====== presentation ======

    /** Show the account part of the result; its live numbers only until a summary has arrived. */
    void showPamm(Map<String, Object> result) {
        // The result is stored even when null, and then updateButtons treats the account as not
        // active, disabling add and deposit.
        pammMap = result;
        // Each nested lookup is skipped when the level above is null, so a result without "pamm"
        // or "limits" leaves those values null.
        Map<String, Object> pamm = result != null ? MoneyManagerClient.asMap(result.get("pamm")) : null;
        Map<String, Object> settings = pamm != null ? MoneyManagerClient.asMap(pamm.get("settings")) : null;
        Map<String, Object> limits = result != null ? MoneyManagerClient.asMap(result.get("limits")) : null;
        // Terms are applied only when settings are present; otherwise the term labels keep their
        // earlier text.
        if (settings != null) {
            applyTerms(settings, limits);
        }
        // The live figures are written only until the first summary arrives, so a later account
        // result never overwrites the summary's numbers.
        if (summary == null && pamm != null) {
            unitPriceLabel.setText(MoneyManagerWindow.formatRate(pamm.get("unitPrice")));
            navLabel.setText(MoneyManagerWindow.formatMoney(pamm.get("nav")));
            nextRolloverLabel.setText(MoneyManagerWindow.formatTime(pamm.get("nextRolloverAt")));
        }
        // The account status may have changed, so the button states are recomputed.
        updateButtons();
    }

    /**
     * Fills the term labels from the pool settings. A null limits map counts as a minimum
     * investment of 0, which shows "None"; every fee goes through percentText, so a missing fee
     * shows as 0 with " %".
     */
    private void applyTerms(Map<String, Object> settings, Map<String, Object> limits) {
        rolloverTermLabel.setText(rolloverPeriodLabel(MoneyManagerWindow.str(settings.get("period"))));
        performanceFeeLabel.setText(percentText(settings.get("perfFeePct")) + " (HWM)");
        managementFeeLabel.setText(percentText(settings.get("mgmtFeePct")) + " a year");
        entryFeeLabel.setText(percentText(settings.get("entryFeePct")));
        exitFeeLabel.setText(percentText(settings.get("exitFeePct")));
        brokerShareLabel.setText(percentText(settings.get("brokerSharePct")) + " of the fees");
        // Only a real Boolean TRUE counts as instant; a missing value, or any other type, shows
        // "At rollover".
        depositsTermLabel.setText(Boolean.TRUE.equals(settings.get("instantDeposits")) ? "Instant" : "At rollover");
        withdrawalsTermLabel.setText(Boolean.TRUE.equals(settings.get("instantWithdrawals")) ? "Instant" : "At rollover");
        double minInvestment = limits != null ? MoneyManagerWindow.toDouble(limits.get("minInvestment"), 0) : 0;
        minInvestmentLabel.setText(minInvestment > 0 ? MoneyManagerWindow.formatMoney(minInvestment) : "None");
        // A minimum own share of zero or less, or a missing one, is shown as "None" rather than "0
        // %".
        minOwnShareLabel.setText(MoneyManagerWindow.toDouble(settings.get("managerMinSharePct"), 0) > 0
                ? percentText(settings.get("managerMinSharePct")) : "None");
        // An empty payout account means fees are paid as units of the manager's share; any other
        // value is shown as the account number.
        String payout = MoneyManagerWindow.str(settings.get("payoutAccount"));
        payoutTermLabel.setText(payout.isEmpty()
                ? "As units of your share" : "Account " + payout);
    }

    /** Apply the summary - NAV, units, investors, the manager's share, the
     *  investors table - and the terms it carries, if any. */
    void applySummary(Map<String, Object> result) {
        // A result without a "summary" map changes nothing, not even the investors table or the
        // stored summary.
        Map<String, Object> sum = MoneyManagerClient.asMap(result.get("summary"));
        if (sum == null) {
            return;
        }
        summary = sum;
        // Terms carried by the summary are re-applied with the limits of the stored account
        // result, which are null if showPamm has not run yet.
        Map<String, Object> settings = MoneyManagerClient.asMap(sum.get("settings"));
        if (settings != null) {
            applyTerms(settings, pammMap != null ? MoneyManagerClient.asMap(pammMap.get("limits")) : null);
        }
        // The floating P/L gets an explicit "+" only when above zero; zero has no sign and a
        // negative value keeps whatever sign formatMoney gives it.
        double floating = MoneyManagerWindow.toDouble(sum.get("floating"), 0);

        navLabel.setText(MoneyManagerWindow.formatMoney(sum.get("nav")));
        equityLabel.setText("equity " + MoneyManagerWindow.formatMoney(sum.get("equity"))
                + " - floating " + (floating > 0 ? "+" : "") + MoneyManagerWindow.formatMoney(floating));
        unitPriceLabel.setText(MoneyManagerWindow.formatRate(sum.get("unitPrice")));
        totalUnitsLabel.setText(MoneyManagerWindow.formatAmount(sum.get("totalUnits")));
        managerUnitsLabel.setText(MoneyManagerWindow.formatAmount(sum.get("managerUnits")) + " are yours");
        // Counts arrive as numbers and are truncated to int; a missing count becomes 0.
        investorsCountLabel.setText(String.valueOf((int) MoneyManagerWindow.toDouble(sum.get("investors"), 0)));
        int pendingDeposits = (int) MoneyManagerWindow.toDouble(sum.get("pendingDeposits"), 0);
        int pendingWithdrawals = (int) MoneyManagerWindow.toDouble(sum.get("pendingWithdrawals"), 0);
        // The "waiting" suffix adds pending deposits and withdrawals and appears only when the sum
        // is above zero, e.g. 2 deposits and 1 withdrawal give " - 3 waiting".
        investorsValueLabel.setText(MoneyManagerWindow.formatMoney(sum.get("investorsValue")) + " invested value"
                + (pendingDeposits + pendingWithdrawals > 0
                ? " - " + (pendingDeposits + pendingWithdrawals) + " waiting" : ""));
        double sharePct = MoneyManagerWindow.toDouble(sum.get("managerSharePct"), 0);
        // The minimum share comes only from the summary's own settings; without them it is 0, so
        // the detail text, the bar label and the note all fall back to the no-minimum case.
        double minSharePct = settings != null
                ? MoneyManagerWindow.toDouble(settings.get("managerMinSharePct"), 0) : 0;
        managerShareLabel.setText(MoneyManagerWindow.format2(sharePct) + " %");
        managerValueLabel.setText(MoneyManagerWindow.formatMoney(sum.get("managerValue"))
                + (minSharePct > 0 ? " - min " + MoneyManagerWindow.format2(minSharePct) + " %" : ""));
        // formatTime's text loses every ":00" in it, not only the last one, then is trimmed.
        nextRolloverLabel.setText(MoneyManagerWindow.formatTime(sum.get("nextRolloverAt")).replace(":00", "").trim());
        // While a rollover is running the detail says so instead of giving the last rollover time.
        rolloverStatusLabel.setText(Boolean.TRUE.equals(sum.get("rolloverRunning"))
                ? "a rollover is running"
                : "last " + MoneyManagerWindow.formatTime(sum.get("lastRolloverAt")));
        freeToWithdrawLabel.setText(MoneyManagerWindow.formatMoney(sum.get("freeToWithdraw")));

        // Below the minimum only when a minimum is set and the share is strictly under it: a share
        // of 4.5 with a minimum of 5 is below, a share of exactly 5 is not.
        boolean ownBelowMin = minSharePct > 0 && sharePct < minSharePct;
        // The bar takes a fraction, so the percentage is divided by 100: 12.5 % fills 0.125 of it.
        // The red pair is used below the minimum, the purple pair otherwise.
        ownShareBar.setProgress(sharePct / 100, MoneyManagerWindow.format2(sharePct) + " %"
                        + (minSharePct > 0 ? "  (min " + MoneyManagerWindow.format2(minSharePct) + " %)" : ""),
                ownBelowMin ? new String[]{"#ff7b7b", "#c21f1f"} : new String[]{"#a98bf5", "#6f42c1"});
        // One of three notes: below the minimum, a minimum that is met, or no minimum at all.
        ownShareNoteLabel.setText(ownBelowMin
                ? "Below the broker's minimum: new deposits of investors are refused until your share is back above it."
                : minSharePct > 0
                ? "A deposit that would take your share below the broker's minimum of "
                + MoneyManagerWindow.format2(minSharePct) + " % is refused; "
                + "you can take out of the PAMM account only what keeps it there."
                : "The broker set no minimum own share. Money you pay into the PAMM account buys units of your share.");

        // The investors table: the selected investor stays selected across the reload.
        Object selectedId = selectedInvestor() != null ? selectedInvestor().get("shareId") : null;
        // The rows are replaced and the table gets a fresh observable copy, so the old selection
        // is gone; the shareId saved just above is matched with equals against the new rows and
        // the first match is selected again.
        investors.clear();
        investors.addAll(MoneyManagerClient.asMapList(result.get("investors")));
        investorsTable.setItems(FXCollections.observableArrayList(investors));
        if (selectedId != null) {
            for (Map<String, Object> investor : investors) {
                if (selectedId.equals(investor.get("shareId"))) {
                    investorsTable.getSelectionModel().select(investor);
                    break;
                }
            }
        }
        // The count is the row count minus one and never goes below zero: 4 rows read "3
        // investor(s) shown", an empty list reads 0. The unit price quoted is the summary's.
        investorCountLabel.setText((investors.size() - 1 < 0 ? 0 : investors.size() - 1) + " investor(s) shown"
                + " - values at " + MoneyManagerWindow.formatRate(sum.get("unitPrice")) + " per unit");
        // The selection and the investor count may both have changed, so the button states are
        // recomputed.
        updateButtons();
    }

    // ====== investors tab ======

    Node buildInvestorsTab() {
        // Each call appends another full set of columns and handlers, so one call gives one set.
        investorsTable.getStyleClass().add("bs-table");
        investorsTable.setPlaceholder(new Label("No investor yet - use + Add investor"));
        investorsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        investorsTable.getColumns().add(MoneyManagerWindow.createColumn("Account", 86,
                investor -> MoneyManagerWindow.str(investor.get("accountNumber")), false));
        // The manager's own row is labelled "You (manager)" instead of showing a client name.
        investorsTable.getColumns().add(MoneyManagerWindow.createColumn("Client", 130,
                investor -> Boolean.TRUE.equals(investor.get("isManager")) ? "You (manager)"
                        : MoneyManagerWindow.str(investor.get("clientName")), false));
        investorsTable.getColumns().add(MoneyManagerWindow.createColumn("Units", 96,
                investor -> MoneyManagerWindow.formatAmount(investor.get("units")), true));
        // The share column draws a bar from the row item; see createShareColumn.
        investorsTable.getColumns().add(createShareColumn("Share", 120));
        investorsTable.getColumns().add(MoneyManagerWindow.createColumn("Value", 96,
                investor -> MoneyManagerWindow.formatMoney(investor.get("value")), true));
        investorsTable.getColumns().add(MoneyManagerWindow.createColumn("Invested", 92,
                investor -> MoneyManagerWindow.formatMoney(investor.get("invested")), true));
        investorsTable.getColumns().add(MoneyManagerWindow.createValueColumn("P/L since rollover", 116,
                investor -> MoneyManagerWindow.toDoubleOrNull(investor.get("plSinceRollover")),
                MoneyManagerWindow::formatMoney));
        investorsTable.getColumns().add(MoneyManagerWindow.createValueColumn("Total P/L", 88,
                investor -> MoneyManagerWindow.toDoubleOrNull(investor.get("plTotal")),
                MoneyManagerWindow::formatMoney));
        // The manager's row shows "no fee" in place of a high-water mark.
        TableColumn<Map<String, Object>, String> hwmColumn = MoneyManagerWindow.createColumn("HWM", 84,
                investor -> Boolean.TRUE.equals(investor.get("isManager")) ? "no fee"
                        : MoneyManagerWindow.formatRate(investor.get("hwm")), true);
        // The cell needs the whole row item, not only its text, to decide the colour and tooltip:
        // a positive "aboveHwm" turns the value green and its tooltip names the amount above the
        // mark. Manager and empty rows get no tooltip.
        hwmColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // The row can be null while the cell is not yet attached, and empty cells are
                // treated as having no investor, so the colour and tooltip fall back to the
                // defaults.
                Map<String, Object> investor = !empty && getTableRow() != null ? getTableRow().getItem() : null;
                setText(empty ? null : value);
                boolean aboveHwm = investor != null && MoneyManagerWindow.toDouble(investor.get("aboveHwm"), 0) > 0;
                setStyle("-fx-alignment:CENTER-RIGHT; -fx-text-fill:"
                        + (aboveHwm ? greenColor : darkTextColor) + ";");
                setTooltip(investor != null && !Boolean.TRUE.equals(investor.get("isManager"))
                        ? new Tooltip(aboveHwm
                        ? MoneyManagerWindow.formatMoney(MoneyManagerWindow.toDouble(
                                investor.get("aboveHwm"), 0)) + " above the high-water mark: "
                        + "a performance fee is due at the rollover"
                        : "At or below the high-water mark: no performance fee") : null);
            }
        });
        investorsTable.getColumns().add(hwmColumn);
        investorsTable.getColumns().add(MoneyManagerWindow.createColumn("Fees paid", 80,
                investor -> MoneyManagerWindow.formatMoney(investor.get("feesPaid")), true));
        // The stop loss reads "Off" when its percentage is zero, negative or missing; otherwise it
        // shows the percentage through format2 and the trigger level through formatMoney.
        investorsTable.getColumns().add(MoneyManagerWindow.createColumn("Stop loss", 116, investor -> {
            double stopLossPct = MoneyManagerWindow.toDouble(investor.get("stopLossPct"), 0);
            return stopLossPct > 0
                    ? MoneyManagerWindow.format2(stopLossPct) + " % at "
                    + MoneyManagerWindow.formatMoney(investor.get("stopLossLevel")) : "Off";
        }, false));
        // The text comes from waitingLabel and is empty when nothing is pending.
        TableColumn<Map<String, Object>, String> waitingColumn = MoneyManagerWindow.createColumn("Waiting", 130,
                PammManagerPanel::waitingLabel, false);
        waitingColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                // The orange bold style is set on every cell, filled or not; only the text
                // differs.
                setStyle("-fx-text-fill:#d4800f; -fx-font-weight:bold;");
            }
        });
        investorsTable.getColumns().add(waitingColumn);
        investorsTable.getColumns().add(MoneyManagerWindow.createColumn("Joined", 128,
                investor -> MoneyManagerWindow.formatTime(investor.get("joinedAt")), false));

        // Each branch sets a style, including the empty one for a null row, so a recycled row
        // never keeps the look of the investor it showed before. The manager check comes first, so
        // a manager row with status CLOSED is still shown bold on purple.
        investorsTable.setRowFactory(table -> new TableRow<>() {
            @Override
            protected void updateItem(Map<String, Object> investor, boolean empty) {
                super.updateItem(investor, empty);
                if (investor == null) {
                    setStyle("");
                } else if (Boolean.TRUE.equals(investor.get("isManager"))) {
                    setStyle("-fx-background-color:#f4f0fd; -fx-font-weight:bold;");
                } else if ("CLOSED".equals(MoneyManagerWindow.str(investor.get("status")))) {
                    setStyle("-fx-opacity:0.6;");
                } else {
                    setStyle("");
                }
            }
        });
        // Any change of the selected investor re-evaluates which actions are allowed.
        investorsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            updateButtons();
        });

        // ADD and PAYOUT pass no investor; the other three pass the current selection, and
        // openActionDialog does nothing when it is null.
        addInvestorButton.setOnAction(event -> openActionDialog(PammActionDialog.Action.ADD, null));
        depositButton.setOnAction(event -> openActionDialog(PammActionDialog.Action.DEPOSIT, selectedInvestor()));
        withdrawButton.setOnAction(event -> openActionDialog(PammActionDialog.Action.WITHDRAW, selectedInvestor()));
        stopLossButton.setOnAction(event -> openActionDialog(PammActionDialog.Action.STOP_LOSS, selectedInvestor()));
        showClosedCheckBox.setMinWidth(Region.USE_PREF_SIZE);
        // The panel does not hide closed rows itself; onChanged lets the owner reload with the new
        // state.
        showClosedCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            onChanged.run();
        });
        investorCountLabel.setStyle("-fx-text-fill:" + greyColor + "; -fx-font-size:11px;");

        Region toolbarSpring = new Region();
        HBox.setHgrow(toolbarSpring, Priority.ALWAYS);
        HBox toolbar = new HBox(8, addInvestorButton, depositButton, withdrawButton, stopLossButton,
                toolbarSpring, investorCountLabel, showClosedCheckBox);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(0, 0, 8, 0));
        // Sets the start state: with no account result yet the add button is disabled and, with no
        // selection, so are the other three.
        updateButtons();
        return wrapWithToolbar(toolbar, investorsTable);
    }

    /** The investor the manager selected - {@code null} when none. */
    private java.util.Map<String, Object> selectedInvestor() {
        return investorsTable.getSelectionModel().getSelectedItem();
    }

    /**
     * Recomputes the four investor buttons from the stored account result, the summary and the
     * selected investor.
     */
    private void updateButtons() {
        java.util.Map<String, Object> investor = selectedInvestor();
        // Active only when the account's status is exactly "ACTIVE"; a null account result counts
        // as inactive.
        boolean active = pammMap != null && "ACTIVE".equals(MoneyManagerWindow.str(pammMap.get("status")));
        // Manageable means a selected investor that is not the manager's own row and whose status
        // is exactly "ACTIVE".
        boolean manageable = investor != null && !Boolean.TRUE.equals(investor.get("isManager"))
                && "ACTIVE".equals(MoneyManagerWindow.str(investor.get("status")));
        java.util.Map<String, Object> limits = pammMap != null
                ? MoneyManagerClient.asMap(pammMap.get("limits")) : null;
        // A cap of 0 or a missing cap means no limit. With a cap of 10 and 10 investors, atCap is
        // true and adding is greyed.
        int maxInvestors = limits != null ? (int) MoneyManagerWindow.toDouble(limits.get("maxInvestors"), 0) : 0;
        // Before the first summary the count is 0, so the cap never blocks adding at that point.
        int currentInvestors = summary != null ? (int) MoneyManagerWindow.toDouble(summary.get("investors"), 0) : 0;
        // The investors cap, when set: the add button is greyed once it is reached.
        boolean atCap = maxInvestors > 0 && currentInvestors >= maxInvestors;

        addInvestorButton.setDisable(!active || atCap);
        // The tooltip names the first reason that applies, checking the paused account before the
        // cap.
        addInvestorButton.setTooltip(new Tooltip(!active
                ? "Your money manager account is paused by the broker - no new investors"
                : atCap
                ? "The maximum number of investors is reached"
                : "A new investor with its first investment (its trading password)"));
        // Deposits need both a manageable investor and an active account.
        depositButton.setDisable(!manageable || !active);
        // Withdrawals do not need an active account. The short-circuit on !manageable guarantees
        // investor is not null when its units are read; the button is also greyed with no units or
        // a pending withdraw-all.
        withdrawButton.setDisable(!manageable
                || MoneyManagerWindow.toDouble(investor.get("units"), 0) <= 0
                || Boolean.TRUE.equals(investor.get("pendingWithdrawAll")));
        // A stop loss can be set for any manageable investor, whatever the account's status.
        stopLossButton.setDisable(!manageable);
    }

    /**
     * Open the dialog of the action and report its result.
     *
     * @param action which flow the dialog runs
     * @param investor the targeted investor (not used for {@code ADD} or the payout account)
     */
    private void openActionDialog(PammActionDialog.Action action, java.util.Map<String, Object> investor) {
        // Every action except ADD and PAYOUT needs a target investor; without one nothing opens.
        if (action != PammActionDialog.Action.ADD && action != PammActionDialog.Action.PAYOUT
                && investor == null) {
            return;
        }
        // The callback composes a notice from the reply's "request" map and the action, then
        // refreshes the data shown.
        new PammActionDialog(owner, action, pammMap, investor,
                reply -> {
                    // A reply without a "request" map leaves the status empty, so the messages
                    // fall to their "waits" wording.
                    Map<String, Object> request = MoneyManagerClient.asMap(reply.data.get("request"));
                    String requestStatus = request != null ? MoneyManagerWindow.str(request.get("status")) : "";
                    // The account shown comes from the targeted investor, else from the reply's
                    // request (the ADD case), else is empty.
                    String account = investor != null
                            ? MoneyManagerWindow.str(investor.get("accountNumber"))
                            : request != null ? MoneyManagerWindow.str(request.get("accountNumber")) : "";
                    String message;
                    // "DONE" means the money moved at once; any other status means it waits.
                    switch (action) {
                        case ADD:
                            message = "Investor " + account + " added - investment "
                                    + ("DONE".equals(requestStatus) ? "executed" : "waits for the rollover");
                            break;
                        case DEPOSIT:
                            message = "Deposit of " + account + " "
                                    + ("DONE".equals(requestStatus) ? "executed" : "waits for the rollover");
                            break;
                        // A withdrawal has three outcomes: "DONE" is executed, "PENDING" with the
                        // request's instant flag waits for free money, and anything else waits for
                        // the rollover.
                        case WITHDRAW:
                            message = "Withdrawal of " + account + " "
                                    + ("DONE".equals(requestStatus)
                                    ? "executed" : ("PENDING".equals(requestStatus)
                                    && request != null && Boolean.TRUE.equals(request.get("instant"))
                                    ? "waits for free money" : "waits for the rollover"));
                            break;
                        case STOP_LOSS:
                            message = "Stop loss of " + account + " saved";
                            break;
                        // Reached only by PAYOUT, the one action without its own case.
                        default:
                            message = "Fee payout account saved";
                            break;
                    }
                    // After the notice, the client status is refreshed, the owner is told to
                    // reload, and the requests are reloaded, since the action may have created a
                    // request.
                    onMessage.accept(message);
                    api.refreshStatus(null);
                    onChanged.run();
                    reloadRequests();
                })
                .show();
    }

    // ====== requests tab ======

    Node buildRequestsTab() {
        // Each call appends another set of columns, handlers and listeners to the requests table.
        requestsTable.getStyleClass().add("bs-table");
        requestsTable.setPlaceholder(new Label("No deposit or withdrawal yet"));
        requestsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // The request number goes through asLong, so a missing or non-numeric id shows as 0.
        requestsTable.getColumns().add(MoneyManagerWindow.createColumn("#", 46,
                request -> MoneyManagerWindow.str(asLong(request.get("requestId"))), true));
        requestsTable.getColumns().add(MoneyManagerWindow.createColumn("Asked", 128,
                request -> MoneyManagerWindow.formatTime(request.get("requestedAt")), false));
        // The client name is appended only when it is not empty.
        requestsTable.getColumns().add(MoneyManagerWindow.createColumn("Investor", 120,
                request -> MoneyManagerWindow.str(request.get("accountNumber"))
                        + (MoneyManagerWindow.str(request.get("clientName")).isEmpty() ? ""
                        : " - " + MoneyManagerWindow.str(request.get("clientName"))), false));
        TableColumn<Map<String, Object>, String> kindColumn = MoneyManagerWindow.createColumn("Kind", 86,
                request -> "WITHDRAW".equals(MoneyManagerWindow.str(request.get("kind")))
                        ? "Withdrawal" : "Deposit", false);
        // The colour follows the shown text: red for "Withdrawal", blue for everything else.
        kindColumn.setCellFactory(column -> styledCell(value ->
                "Withdrawal".equals(value) ? redColor : "#1a5fb4", true));
        requestsTable.getColumns().add(kindColumn);
        // A withdraw-all request shows "All" instead of an amount.
        requestsTable.getColumns().add(MoneyManagerWindow.createColumn("Amount", 92,
                request -> Boolean.TRUE.equals(request.get("all")) ? "All"
                        : MoneyManagerWindow.formatMoney(request.get("amount")), true));
        requestsTable.getColumns().add(MoneyManagerWindow.createColumn("When", 84,
                request -> Boolean.TRUE.equals(request.get("instant")) ? "Instant" : "At rollover", false));
        // Status codes are mapped by requestStatusLabel and the colour is picked from the mapped
        // text, so an unmapped code shows as is, in grey.
        TableColumn<Map<String, Object>, String> statusColumn = MoneyManagerWindow.createColumn("Status", 84,
                request -> requestStatusLabel(MoneyManagerWindow.str(request.get("status"))), false);
        statusColumn.setCellFactory(column -> styledCell(value -> "Done".equals(value) ? greenColor
                : "Rejected".equals(value) ? redColor : "Waiting".equals(value) ? "#d4800f" : greyColor, true));
        requestsTable.getColumns().add(statusColumn);
        requestsTable.getColumns().add(MoneyManagerWindow.createColumn("Source", 76,
                request -> requestSourceLabel(MoneyManagerWindow.str(request.get("source"))), false));
        requestsTable.getColumns().add(MoneyManagerWindow.createColumn("Unit price", 76,
                request -> MoneyManagerWindow.formatRate(request.get("unitPrice")), true));
        requestsTable.getColumns().add(MoneyManagerWindow.createColumn("Units", 92,
                request -> MoneyManagerWindow.formatAmount(request.get("units")), true));
        requestsTable.getColumns().add(MoneyManagerWindow.createColumn("Fee", 70,
                request -> MoneyManagerWindow.formatMoney(request.get("fee")), true));
        // A withdrawal shows the net amount received and a deposit the gross amount paid.
        requestsTable.getColumns().add(MoneyManagerWindow.createColumn("Paid / received", 104,
                request -> MoneyManagerWindow.formatMoney("WITHDRAW".equals(
                        MoneyManagerWindow.str(request.get("kind")))
                        ? request.get("netAmount") : request.get("grossAmount")), true));
        TableColumn<Map<String, Object>, String> detailColumn = MoneyManagerWindow.createColumn("Detail", 320,
                request -> MoneyManagerWindow.str(request.get("detail")), false);
        // The detail column is grey, and the full text is also given as a tooltip when it is not
        // empty.
        detailColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                setStyle("-fx-text-fill:" + greyColor + ";");
                setTooltip(value != null && !value.isEmpty() ? new Tooltip(value) : null);
            }
        });
        requestsTable.getColumns().add(detailColumn);

        // Only a waiting request can be cancelled, and not one raised by the stop loss.
        requestsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            cancelRequestButton.setDisable(newValue == null
                    || !"PENDING".equals(MoneyManagerWindow.str(newValue.get("status")))
                    || "STOP_LOSS".equals(MoneyManagerWindow.str(newValue.get("source"))));
        });
        // Disabled at start because nothing is selected yet.
        cancelRequestButton.setDisable(true);
        cancelRequestButton.setOnAction(event -> cancelRequest());
        // Setting the value after the items and before the listener is added starts the filter at
        // "All" without a load.
        requestStatusFilter.getItems().setAll("All", "Waiting", "Done", "Rejected", "Cancelled");
        requestStatusFilter.setValue("All");
        requestStatusFilter.valueProperty().addListener((observable, oldValue, newValue) -> reloadRequests());
        requestCountLabel.setStyle("-fx-text-fill:" + greyColor + "; -fx-font-size:11px;");

        Region springRequests = new Region();
        HBox.setHgrow(springRequests, Priority.ALWAYS);
        HBox toolbar = new HBox(8, MoneyManagerWindow.createFormLabel("Status:"),
                requestStatusFilter, cancelRequestButton, springRequests, requestCountLabel);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(0, 0, 8, 0));
        return wrapWithToolbar(toolbar, requestsTable);
    }

    /** Load the requests of the chosen status filter. */
    void reloadRequests() {
        // Skipped while a load is in flight or the window is hidden.
        if (loadingRequests || !owner.isShowing()) {
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        String filter = requestStatusFilter.getValue();
        // "Waiting" maps to "PENDING" and the other choices are upper-cased, e.g. "Cancelled" to
        // "CANCELLED"; "All" or no choice sends no status, meaning every request.
        if (filter != null && !"All".equals(filter)) {
            body.put("status", "Waiting".equals(filter) ? "PENDING" : filter.toUpperCase(Locale.ROOT));
        }
        // Asks for at most 500 requests.
        body.put("limit", 500);
        loadingRequests = true;
        api.sendRequest("MM_PAMM_REQUESTS", body, reply -> {
            // The flag is cleared before any early return, so a failed reply or a closed window
            // does not block later loads.
            loadingRequests = false;
            if (!owner.isShowing()) {
                return;
            }
            if (!reply.success) {
                // A failed load only reports its error in the footer; the table keeps its old
                // rows.
                owner.setFooterError(reply.error);
                return;
            }
            List<Map<String, Object>> requests = MoneyManagerClient.asMapList(reply.data.get("requests"));
            requestsTable.setItems(FXCollections.observableArrayList(requests));
            // Counts the waiting requests among the rows returned; with the "Waiting" filter this
            // equals the row count.
            int pending = 0;
            for (Map<String, Object> request : requests) {
                if ("PENDING".equals(MoneyManagerWindow.str(request.get("status")))) {
                    pending++;
                }
            }
            requestCountLabel.setText(requests.size() + " request(s) - " + pending + " waiting");
        });
    }

    /**
     * Cancels the selected request after the manager confirms it.
     */
    private void cancelRequest() {
        java.util.Map<String, Object> request = requestsTable.getSelectionModel().getSelectedItem();
        if (request == null) {
            return;
        }
        boolean withdrawal = "WITHDRAW".equals(MoneyManagerWindow.str(request.get("kind")));
        // Declining the confirmation returns without sending anything.
        if (!UiHelper.confirm(owner, "Cancel request", "Cancel the "
                + (withdrawal ? "withdrawal" : "deposit")
                + " #" + asLong(request.get("requestId")) + " of "
                + MoneyManagerWindow.str(request.get("accountNumber")) + "?\n"
                + "Nothing has moved yet, so nothing is returned.")) {
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        // The id goes through asLong, so a missing id is sent as 0.
        body.put("pammRequestId", asLong(request.get("requestId")));
        api.sendRequest("MM_PAMM_CANCEL", body, reply -> {
            // A failed cancel is shown as an error dialog, not in the footer.
            if (!reply.success) {
                UiHelper.showMessage(owner, Alert.AlertType.ERROR,
                        "Money Manager", reply.error);
                return;
            }
            // On success the notice is posted, the requests reload and the owner is told to
            // reload.
            onMessage.accept("Request #" + asLong(request.get("requestId")) + " cancelled");
            reloadRequests();
            onChanged.run();
        });
    }

    // ====== rollover tab ======

    Node buildRolloverTab() {
        // Each call appends another set of columns and listeners to both rollover tables.
        rolloverTable.getStyleClass().add("bs-table");
        rolloverTable.setPlaceholder(new Label("No rollover yet"));
        rolloverTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("Rollover", 70,
                rollover -> "#" + asLong(rollover.get("rolloverId")), true));
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("Period end", 128,
                rollover -> MoneyManagerWindow.formatTime(rollover.get("periodEnd")), false));
        // Only "FORCED" reads "By broker"; any other kind reads "Scheduled".
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("Kind", 80,
                rollover -> "FORCED".equals(MoneyManagerWindow.str(rollover.get("kind")))
                        ? "By broker" : "Scheduled", false));
        // Only "DONE" reads "Done"; any other status reads "Running".
        TableColumn<Map<String, Object>, String> periodStatusColumn = MoneyManagerWindow.createColumn("Status", 74,
                rollover -> "DONE".equals(MoneyManagerWindow.str(rollover.get("status")))
                        ? "Done" : "Running", false);
        periodStatusColumn.setCellFactory(column -> styledCell(value -> "Done".equals(value) ? greenColor : "#d4800f", true));
        rolloverTable.getColumns().add(periodStatusColumn);
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("Unit price", 80,
                rollover -> MoneyManagerWindow.formatRate(rollover.get("unitPrice")), true));
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("NAV before", 96,
                rollover -> MoneyManagerWindow.formatMoney(rollover.get("navBefore")), true));
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("Management", 88,
                rollover -> MoneyManagerWindow.formatMoney(rollover.get("mgmtFees")), true));
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("Performance", 88,
                rollover -> MoneyManagerWindow.formatMoney(rollover.get("perfFees")), true));
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("Your part", 80,
                rollover -> MoneyManagerWindow.formatMoney(rollover.get("managerFees")), true));
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("Broker part", 80,
                rollover -> MoneyManagerWindow.formatMoney(rollover.get("brokerFees")), true));
        // Each total is followed by its count in brackets; a missing count shows as 0 through
        // asLong.
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("Deposits", 96, rollover ->
                MoneyManagerWindow.formatMoney(rollover.get("deposits"))
                        + " (" + asLong(rollover.get("depositsCount")) + ")", true));
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("Withdrawals", 96, rollover ->
                MoneyManagerWindow.formatMoney(rollover.get("withdrawals"))
                        + " (" + asLong(rollover.get("withdrawalsCount")) + ")", true));
        rolloverTable.getColumns().add(MoneyManagerWindow.createColumn("NAV after", 96,
                rollover -> MoneyManagerWindow.formatMoney(rollover.get("navAfter")), true));
        // Picking a rollover loads its fees; a cleared selection leaves the fees already shown.
        rolloverTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                loadRolloverFees(asLong(newValue.get("rolloverId")));
            }
        });

        rolloverFeesTable.getStyleClass().add("bs-table");
        rolloverFeesTable.setPlaceholder(new Label("Choose a rollover above to see its fees"));
        rolloverFeesTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        rolloverFeesTable.getColumns().add(MoneyManagerWindow.createColumn("Investor", 96,
                fee -> MoneyManagerWindow.str(fee.get("accountNumber")), false));
        rolloverFeesTable.getColumns().add(MoneyManagerWindow.createColumn("Fee", 96,
                fee -> feeTypeLabel(MoneyManagerWindow.str(fee.get("type"))), false));
        rolloverFeesTable.getColumns().add(MoneyManagerWindow.createColumn("Base", 96,
                fee -> MoneyManagerWindow.formatMoney(fee.get("baseAmount")), true));
        rolloverFeesTable.getColumns().add(MoneyManagerWindow.createColumn("Rate", 60,
                fee -> percentText(fee.get("ratePct")), true));
        // The high-water mark pair is blank when the fee line has no hwmBefore.
        rolloverFeesTable.getColumns().add(MoneyManagerWindow.createColumn("HWM before / after", 130,
                fee -> fee.get("hwmBefore") == null ? ""
                        : MoneyManagerWindow.formatRate(fee.get("hwmBefore"))
                        + " / " + MoneyManagerWindow.formatRate(fee.get("hwmAfter")), true));
        rolloverFeesTable.getColumns().add(MoneyManagerWindow.createColumn("Units", 90,
                fee -> MoneyManagerWindow.formatAmount(fee.get("units")), true));
        rolloverFeesTable.getColumns().add(MoneyManagerWindow.createColumn("Amount", 84,
                fee -> MoneyManagerWindow.formatMoney(fee.get("amount")), true));
        rolloverFeesTable.getColumns().add(MoneyManagerWindow.createColumn("Your part", 84,
                fee -> MoneyManagerWindow.formatMoney(fee.get("managerPart")), true));
        rolloverFeesTable.getColumns().add(MoneyManagerWindow.createColumn("Paid to", 120,
                fee -> feePaidToLabel(MoneyManagerWindow.str(fee.get("managerPaidTo"))), false));
        rolloverFeesTable.getColumns().add(MoneyManagerWindow.createColumn("Broker part", 84,
                fee -> MoneyManagerWindow.formatMoney(fee.get("brokerPart")), true));
        // The fees table keeps a fixed preferred height while the rollover table above it takes
        // the spare space.
        rolloverFeesTable.setPrefHeight(200);
        feesTitleLabel.setStyle("-fx-text-fill:" + darkTextColor + "; -fx-font-weight:bold;");

        Button refreshButton = UiHelper.createGhostButton("Refresh");
        refreshButton.getStyleClass().add("bs-btn-xs");
        refreshButton.setOnAction(event -> reloadRollovers());
        Label periodNote = new Label("Fees are charged at each rollover at its unit price. "
                + "Choose a rollover to see every investor's fees.");
        periodNote.setStyle("-fx-text-fill:" + greyColor + "; -fx-font-size:11px;");
        HBox toolbar = new HBox(8, refreshButton, periodNote);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(0, 0, 8, 0));

        VBox.setVgrow(rolloverTable, Priority.ALWAYS);
        // Only the rollover table grows vertically in this block.
        VBox content = new VBox(0, toolbar, rolloverTable, feesTitleLabel, rolloverFeesTable);
        VBox.setMargin(feesTitleLabel, new Insets(10, 0, 6, 0));
        content.setPadding(new Insets(10));
        content.setStyle("-fx-background-color:white;");
        return content;
    }

    /** Load the rollovers of the pool and keep the picked one picked (or pick the first). */
    void reloadRollovers() {
        // Skipped while a list load is in flight or the window is hidden.
        if (loadingPeriods || !owner.isShowing()) {
            return;
        }
        loadingPeriods = true;
        Map<String, Object> body = new LinkedHashMap<>();
        // Asks for at most 200 rollovers.
        body.put("limit", 200);
        api.sendRequest("MM_PAMM_PERIODS", body, reply -> {
            // Cleared before any early return so one failed load does not block the next.
            loadingPeriods = false;
            if (!owner.isShowing()) {
                return;
            }
            if (!reply.success) {
                owner.setFooterError(reply.error);
                return;
            }
            // The picked rollover's id is read before setItems replaces the rows.
            Object picked = rolloverTable.getSelectionModel().getSelectedItem() != null
                    ? rolloverTable.getSelectionModel().getSelectedItem().get("rolloverId") : null;
            List<Map<String, Object>> rollovers = MoneyManagerClient.asMapList(reply.data.get("periods"));
            rolloverTable.setItems(FXCollections.observableArrayList(rollovers));
            for (Map<String, Object> rollover : rollovers) {
                // Without an earlier pick the first row is selected; otherwise the row with the
                // same id is. If none matches, nothing is selected. Selecting a row fires the
                // listener that loads its fees.
                if (picked == null || picked.equals(rollover.get("rolloverId"))) {
                    rolloverTable.getSelectionModel().select(rollover);
                    break;
                }
            }
        });
    }

    /**
     * Fetches the fee lines of one rollover through the same MM_PAMM_PERIODS command, with
     * rolloverId and a limit of 1, and reads the "fees" list of the reply. A failed reply or a
     * hidden window returns silently, leaving the previous fees shown.
     */
    private void loadRolloverFees(long rolloverId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("limit", 1);
        body.put("rolloverId", rolloverId);
        api.sendRequest("MM_PAMM_PERIODS", body, reply -> {
            if (!owner.isShowing() || !reply.success) {
                return;
            }
            List<Map<String, Object>> fees = MoneyManagerClient.asMapList(reply.data.get("fees"));
            rolloverFeesTable.setItems(FXCollections.observableArrayList(fees));
            // The title total adds each line's amount, a missing amount counting as 0: lines of
            // 10, 5.5 and nothing give 3 lines and a total of 15.5.
            double feesTotal = 0;
            for (Map<String, Object> fee : fees) {
                feesTotal += MoneyManagerWindow.toDouble(fee.get("amount"), 0);
            }
            feesTitleLabel.setText("Fees of rollover #" + rolloverId + " - "
                    + fees.size() + " line(s), " + MoneyManagerWindow.formatMoney(feesTotal));
        });
    }

    // ====== closed trades tab ======

    TableView<Map<String, Object>> buildClosedTradesTab() {
        // Each call appends another set of columns to the closed trades table.
        closedTradesTable.getStyleClass().add("bs-table");
        closedTradesTable.setPlaceholder(new Label("No closed trade of the PAMM account in this period"));
        closedTradesTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        closedTradesTable.getColumns().add(MoneyManagerWindow.createColumn("Closed", 128,
                trade -> MoneyManagerWindow.formatTime(trade.get("closeTime")), false));
        closedTradesTable.getColumns().add(MoneyManagerWindow.createColumn("Ticket", 120,
                trade -> MoneyManagerWindow.str(trade.get("ticket")), false));
        closedTradesTable.getColumns().add(MoneyManagerWindow.createColumn("Symbol", 80,
                trade -> MoneyManagerWindow.str(trade.get("symbol")), false));
        // Any side text starting with "SELL" is red; every other side is blue.
        TableColumn<Map<String, Object>, String> closedSideColumn = MoneyManagerWindow.createColumn("Type", 60,
                trade -> MoneyManagerWindow.str(trade.get("side")), false);
        closedSideColumn.setCellFactory(column -> styledCell(value ->
                value != null && value.startsWith("SELL") ? redColor : "#1a5fb4", true));
        closedTradesTable.getColumns().add(closedSideColumn);
        closedTradesTable.getColumns().add(MoneyManagerWindow.createColumn("Volume", 70,
                trade -> MoneyManagerWindow.formatVolume(trade.get("volume")), true));
        // Prices are formatted by the owner for the trade's symbol.
        closedTradesTable.getColumns().add(MoneyManagerWindow.createColumn("Open", 90,
                trade -> owner.formatSymbolPrice(MoneyManagerWindow.str(trade.get("symbol")),
                        trade.get("openPrice")), true));
        closedTradesTable.getColumns().add(MoneyManagerWindow.createColumn("Close", 90,
                trade -> owner.formatSymbolPrice(MoneyManagerWindow.str(trade.get("symbol")),
                        trade.get("closePrice")), true));
        closedTradesTable.getColumns().add(MoneyManagerWindow.createColumn("Commission", 84,
                trade -> MoneyManagerWindow.formatMoney(trade.get("commission")), true));
        closedTradesTable.getColumns().add(MoneyManagerWindow.createColumn("Swap", 70,
                trade -> MoneyManagerWindow.formatMoney(trade.get("swap")), true));
        closedTradesTable.getColumns().add(MoneyManagerWindow.createValueColumn("Profit", 96,
                trade -> MoneyManagerWindow.toDoubleOrNull(trade.get("profit")),
                MoneyManagerWindow::formatMoney));
        closedTradesTable.getColumns().add(MoneyManagerWindow.createColumn("Opened", 128,
                trade -> MoneyManagerWindow.formatTime(trade.get("openTime")), false));
        return closedTradesTable;
    }

    /** Show the closed trades of the PAMM account; returns the footer text. */
    String setClosedTrades(List<java.util.Map<String, Object>> trades) {
        // Replaces the rows with the given list, which must not be null, and returns the footer
        // text for the caller to show.
        closedTradesTable.setItems(FXCollections.observableArrayList(trades));
        // The total adds each trade's profit, a missing profit counting as 0.
        double profitTotal = 0;
        for (java.util.Map<String, Object> trade : trades) {
            profitTotal += MoneyManagerWindow.toDouble(trade.get("profit"), 0);
        }
        // At 2000 trades or more the footer adds a hint to narrow the period.
        return trades.size() + " closed trade(s) - total "
                + MoneyManagerWindow.formatMoney(profitTotal)
                + (trades.size() >= 2000 ? " - first 2000 shown, narrow the period" : "");
    }

    // ====== small helpers ======

    /**
     * Put a toolbar above a table that fills the rest of the block.
     *
     * @param toolbar the toolbar row
     * @param table the table below it
     * @return the padded white block
     */
    private static javafx.scene.Node wrapWithToolbar(HBox toolbar, javafx.scene.Node table) {
        // The table grows to fill the height under the toolbar.
        VBox.setVgrow(table, Priority.ALWAYS);
        VBox content = new VBox(0, toolbar, table);
        content.setPadding(new Insets(10));
        content.setStyle("-fx-background-color:white;");
        return content;
    }

    /** A cell that paints its text in the colour chosen from its value, bold if asked. */
    private TableCell<Map<String, Object>, String> styledCell(
            Function<String, String> color, boolean bold) {
        // A filled cell takes its colour from the color function applied to its text; an empty or
        // null cell has its style cleared, so a reused cell never keeps an old colour.
        return new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                setStyle(empty || value == null
                        ? "" : "-fx-text-fill:" + color.apply(value) + ";"
                        + (bold ? " -fx-font-weight:bold;" : ""));
            }
        };
    }

    /** What the investor has waiting - a pending deposit and/or withdrawal - in one line. */
    private static String waitingLabel(java.util.Map<String, Object> investor) {
        // Builds the waiting text from the investor's pending amounts.
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (MoneyManagerWindow.toDouble(investor.get("pendingDeposit"), 0) > 0) {
            parts.add("deposit " + MoneyManagerWindow.formatMoney(investor.get("pendingDeposit")));
        }
        // A withdraw-all takes the place of a withdraw amount, so both are never listed. A deposit
        // plus a withdraw-all gives "deposit <money>, withdraw all"; with nothing pending the
        // result is an empty string.
        if (Boolean.TRUE.equals(investor.get("pendingWithdrawAll"))) {
            parts.add("withdraw all");
        } else if (MoneyManagerWindow.toDouble(investor.get("pendingWithdrawAmount"), 0) > 0) {
            parts.add("withdraw " + MoneyManagerWindow.formatMoney(investor.get("pendingWithdrawAmount")));
        }
        return String.join(", ", parts);
    }

    /** The investor's pool share drawn as a bar, the manager's own in purple. */
    private TableColumn<java.util.Map<String, Object>, String> createShareColumn(String title, double prefWidth) {
        // The column's cell value is always an empty string; each cell reads the share from its
        // row item. Sorting is turned off because every value is the same empty text.
        TableColumn<java.util.Map<String, Object>, String> column = new TableColumn<>(title);
        column.setPrefWidth(prefWidth);
        column.setSortable(false);
        column.setCellValueFactory(param -> new ReadOnlyStringWrapper(""));
        column.setCellFactory(col -> new TableCell<>() {
            // Each cell keeps one 104 by 15 bar and reuses it for whatever row it shows.
            private final MoneyManagerWindow.UsageBar shareBar = new MoneyManagerWindow.UsageBar(104, 15);

            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                java.util.Map<String, Object> investor = empty || getTableRow() == null
                        ? null : getTableRow().getItem();
                // Empty rows, and cells not yet attached to a row, show no bar.
                if (investor == null) {
                    setGraphic(null);
                    return;
                }
                double sharePct = MoneyManagerWindow.toDouble(investor.get("sharePct"), 0);
                // The fraction is the percentage over 100, e.g. 25 % fills a quarter; the
                // manager's row uses the purple pair and investors the blue pair.
                shareBar.setProgress(sharePct / 100, MoneyManagerWindow.format2(sharePct) + " %",
                        Boolean.TRUE.equals(investor.get("isManager"))
                                ? new String[]{"#a98bf5", "#6f42c1"} : new String[]{"#39c0ff", "#1a5fb4"});
                setGraphic(shareBar);
            }
        });
        return column;
    }

    /**
     * Any non-Number, null included, becomes 0; a fractional number is truncated.
     */
    private static long asLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /**
     * A missing or non-numeric value counts as 0 before formatting, and " %" is appended.
     */
    private static String percentText(Object value) {
        return AllocationDialog.formatNumber(MoneyManagerWindow.toDouble(value, 0)) + " %";
    }

    /**
     * Known period codes get a readable schedule; any other code is shown as it is.
     */
    private static String rolloverPeriodLabel(String period) {
        switch (period) {
            case "DAILY":
                return "Daily, 00:00";
            case "WEEKLY":
                return "Weekly, Saturday 00:00";
            case "MONTHLY":
                return "Monthly, the 1st 00:00";
            default:
                return period;
        }
    }

    /**
     * Maps status codes to the words the status column colours on; an unknown code is returned as
     * is, and then gets the grey default.
     */
    private static String requestStatusLabel(String status) {
        switch (status) {
            case "PENDING":
                return "Waiting";
            case "DONE":
                return "Done";
            case "REJECTED":
                return "Rejected";
            case "CANCELLED":
                return "Cancelled";
            default:
                return status;
        }
    }

    /**
     * Unlike the other mappers, any unknown or empty source reads "System" instead of the raw
     * code.
     */
    private static String requestSourceLabel(String source) {
        switch (source) {
            case "MANAGER":
                return "You";
            case "ADMIN":
                return "Broker";
            case "STOP_LOSS":
                return "Stop loss";
            default:
                return "System";
        }
    }

    /**
     * Known fee type codes get a capitalised word; any other code is shown as it is.
     */
    private static String feeTypeLabel(String type) {
        switch (type) {
            case "MANAGEMENT":
                return "Management";
            case "PERFORMANCE":
                return "Performance";
            case "ENTRY":
                return "Entry";
            case "EXIT":
                return "Exit";
            default:
                return type;
        }
    }

    /**
     * Null or empty gives a blank cell, "UNITS" means paid as units of the manager's share,
     * "HOUSE" means the broker kept it, and any other value is treated as an account number.
     */
    private static String feePaidToLabel(String paidTo) {
        if (paidTo == null || paidTo.isEmpty()) {
            return "";
        }
        if ("UNITS".equals(paidTo)) {
            return "your units";
        }
        if ("HOUSE".equals(paidTo)) {
            return "kept by the broker";
        }
        return "account " + paidTo;
    }
}
