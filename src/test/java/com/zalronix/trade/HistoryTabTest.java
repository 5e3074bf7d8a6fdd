/*
 * Loads the History tab and the custom period dialog from FXML on the FX thread through fx(). It
 * fills the tab with Trade rows or a server response, then reads back the summary labels, the
 * table and the dialog's period bounds. The summary is filled on a later pulse, so the summary
 * tests queue an empty job before reading it. A server range is applied by invoking the private
 * applyServerHistoryResponse, and clearHistory brings back the live list that was given to
 * setData.
 */
package com.zalronix.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.controller.AccountHistoryTabController;
import com.zalronix.controller.CustomPeriodDialogController;
import com.zalronix.model.Trade;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The History tab: its summary over the rows shown, and the bounds of a chosen period. */
class HistoryTabTest {

    @BeforeAll
    static void toolkit() {
        try {
            // Platform.startup throws IllegalStateException if another test class already started
            // the toolkit; the catch ignores that case.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
    }

    @Test
    void summaryAddsProfitSwapTaxDepositsAndWithdrawals() throws Exception {
        // Worked summary: trade profit 120 − 20 = 100, plus the deposit of 1000, minus the
        // withdrawal of 200, gives 900; swap −2.5 − 0.5 = −3.00; tax −1.00; the withdrawal is
        // shown as a positive 200.00.
        ObservableList<Trade> closed = FXCollections.observableArrayList(
                row("buy", 120.0, -2.5, -1.0, ""),
                row("sell", -20.0, -0.5, 0.0, ""),
                row("Deposit", 1000.0, 0, 0, "Deposit"),
                row("Withdrawal", -200.0, 0, 0, "Withdrawal"));
        // The loader is built on the test thread, but load runs on the FX thread, where the
        // controls are created.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/AccountHistoryTab.fxml"));
        Parent root = fx(() -> {
            Parent r = loader.load();
            ((AccountHistoryTabController) loader.getController()).setData(closed, null);
            return r;
        });
        fx(() -> null); // the summary is set on a later pulse
        // The labels are read on the FX thread as well.
        assertEquals("900.00", fx(() -> text(root, "#summaryProfitLabel")));
        assertEquals("1000.00", fx(() -> text(root, "#summaryDepositLabel")));
        assertEquals("200.00", fx(() -> text(root, "#summaryWithdrawalLabel")));
        assertEquals("-3.00", fx(() -> text(root, "#summarySwapLabel")));
        assertEquals("-1.00", fx(() -> text(root, "#summaryTaxLabel")));
    }

    @Test
    void aFetchedRangeWithoutSummaryLeavesBalanceOperationsOutOfTheProfit() throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/AccountHistoryTab.fxml"));
        Parent root = fx(() -> {
            Parent r = loader.load();
            AccountHistoryTabController history = loader.getController();
            // An empty live list, then the server range: the profit is the trade's 50 only, and
            // the deposit of 1000 from balanceOperations stays out of it.
            history.setData(FXCollections.observableArrayList(), null);
            applyServerRange(history);
            return r;
        });
        fx(() -> null); // the summary is set on a later pulse
        assertEquals("50.00", fx(() -> text(root, "#summaryProfitLabel")));
    }

    @Test
    void clearingAFetchedRangeShowsTheLiveFeedAgain() throws Exception {
        // One live row before the server range is applied.
        ObservableList<Trade> closed = FXCollections.observableArrayList(row("buy", 10.0, 0, 0, ""));
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/AccountHistoryTab.fxml"));
        Parent root = fx(() -> {
            Parent r = loader.load();
            AccountHistoryTabController history = loader.getController();
            history.setData(closed, null);
            // The server range replaces what the table shows; clearHistory must bring back the
            // live list, so the row added afterwards appears too, giving 1 + 1 = 2 items.
            applyServerRange(history);
            history.clearHistory();
            closed.add(row("sell", 5.0, 0, 0, "after"));
            return r;
        });
        assertEquals(2, (int) fx(() -> ((TableView<?>) root.lookup("#accountHistoryTable")).getItems().size()));
    }

    @Test
    void customPeriodRunsFromTheFirstMinuteToTheEndOfTheLastMinute() throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/CustomPeriodDialog.fxml"));
        CustomPeriodDialogController period = fx(() -> {
            Parent root = loader.load();
            // The root is put into a scene on a Stage that is never shown.
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            // The preset button is found by its text, and OK then confirms the period.
            button(root, "Last Month").fire();
            ((Button) root.lookup("#okBtn")).fire();
            return loader.getController();
        });
        assertTrue(period.isConfirmed());
        // Last Month runs from midnight on the first of the previous month to 23:59:59.999999999
        // on the day before the first of this month, whatever today's day is.
        LocalDate firstOfThisMonth = LocalDate.now().withDayOfMonth(1);
        assertEquals(firstOfThisMonth.minusMonths(1).atStartOfDay(), period.getFromDateTime());
        assertEquals(LocalDateTime.of(firstOfThisMonth.minusDays(1), LocalTime.of(23, 59, 59, 999_999_999)),
                period.getToDateTime());
    }

    private static Trade row(String type, double profit, double swap, double tax, String comment) {
        Trade t = new Trade();
        // The ticket is taken from System.nanoTime, so rows made one after another get different
        // tickets.
        t.setTicket(String.valueOf(System.nanoTime()));
        t.setType(type);
        t.setSymbol("EURUSD");
        t.setProfit(profit);
        t.setSwap(swap);
        t.setTax(tax);
        t.setComment(comment);
        // The close time is now, so each row falls in the current period.
        t.setCloseTime(LocalDateTime.now());
        return t;
    }

    /** A server range of one trade (profit 50) and one deposit of 1000, sent without a summary. */
    private static void applyServerRange(AccountHistoryTabController history) throws Exception {
        // The private method takes the response map, a period label and the from and to bounds.
        java.lang.reflect.Method apply = AccountHistoryTabController.class.getDeclaredMethod("applyServerHistoryResponse",
                Map.class, String.class, LocalDateTime.class, LocalDateTime.class);
        apply.setAccessible(true);
        // The ticket is an Integer, and the times are ISO local date-times without seconds, as a
        // parsed JSON reply might give them.
        Map<String, Object> response = Map.of(
                "closedTrades", List.of(Map.of("ticket", 1, "symbol", "EURUSD", "type", "buy",
                        "profit", 50.0, "closeTime", "2024-01-02T10:00")),
                "balanceOperations", List.of(Map.of("type", "DEPOSIT", "amount", 1000.0,
                        "time", "2024-01-01T09:00")));
        // Applied with the label Last Month and no explicit bounds.
        apply.invoke(history, response, "Last Month", null, null);
    }

    private static String text(Parent root, String id) {
        // The cast assumes the node with that id is a Label.
        return ((Label) root.lookup(id)).getText();
    }

    private static Button button(Parent root, String text) {
        // The first button whose text matches exactly; orElseThrow fails the test when there is
        // none.
        return root.lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Runs the action on the FX thread, returns its value and rethrows its failure; it gives up
     * after thirty seconds.
     */
    private static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
