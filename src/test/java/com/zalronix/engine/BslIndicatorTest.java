/*
 * Runs BSL indicator scripts through IndicatorRunner against a series of candles and checks what
 * lands in buffer 0. Each test writes a script under the user's BSL/Indicators folder, attaches it
 * by name to EURUSD at period 60, and pushes candles with a bid and ask through onBarsUpdated. It
 * then reads the attached indicator's buffer 0. The first two scripts are written by hand. The
 * third is produced by IntentParser and StrategyGenerator from a short text request. The script
 * file is deleted in a finally block whatever the outcome.
 */
package com.zalronix.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.IndicatorRunner;
import com.zalronix.bsl.codegen.IntentParser;
import com.zalronix.bsl.codegen.StrategyGenerator;
import com.zalronix.chart.data.OhlcData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import org.junit.jupiter.api.Test;

/** A BSL indicator attached to a chart: its buffers are computed on the chart's candles. */
class BslIndicatorTest {

    @Test
    void buffersBoundBySetIndexBufferHoldTheComputedValues() throws Exception {
        // Platform.startup throws IllegalStateException once the toolkit is running, so the catch
        // lets each test start it or reuse it.
        try {
            Platform.startup(() -> { }); // the journal posts its events to the FX thread
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
        // attach is given only the script's name, so the file is created in this folder under that
        // name.
        Path dir = Path.of(System.getProperty("user.home"), "BSL", "Indicators");
        Files.createDirectories(dir);
        // The nanoTime suffix gives each run its own script name, so leftovers from other runs or
        // tests cannot be picked up instead.
        String name = "DoubleClose" + System.nanoTime();
        Path file = dir.resolve(name + ".bsl");
        // The script binds Buf to buffer 0 in OnInit, then fills every bar with twice its close in
        // start.
        Files.writeString(file, "#property indicator_buffers 1\n"
                + "double Buf[];\n"
                + "int OnInit() { SetIndexBuffer(0, Buf); return 0; }\n"
                + "int start() { for (int i = 0; i < Bars; i++) { Buf[i] = Close[i] * 2; } return 0; }\n");
        try {
            List<OhlcData> candles = new ArrayList<>();
            LocalDateTime t = LocalDateTime.of(2026, 1, 5, 0, 0);
            // Twenty hourly candles whose close rises by 0.001 per bar, from 1.100 up to 1.119.
            for (int i = 0; i < 20; i++) {
                double c = 1.10 + i * 0.001;
                candles.add(new OhlcData(t.plusHours(i), c, c + 0.0005, c - 0.0005, c, 100));
            }
            IndicatorRunner runner = IndicatorRunner.getInstance();
            IndicatorRunner.AttachedIndicator attached = runner.attach(name, "EURUSD", 60, Map.of());
            assertNotNull(attached);
            // Feeding the candles is what runs start; the last two arguments are a bid and an ask,
            // here matching the last close.
            runner.onBarsUpdated("EURUSD", 60, candles, 1.119, 1.1192);

            IndicatorRunner.BufferSeries buffer = attached.buffers.stream()
                    .filter(b -> b.index == 0).findFirst().orElseThrow();
            // Close[0] is the newest bar; the buffer is handed to the chart in candle order.
            for (int k = 0; k < candles.size(); k++) {
                // The buffer is read in candle order, so the oldest candle k = 0 expects 2.200 and
                // the newest, k = 19, expects 2.238.
                assertEquals(2 * candles.get(k).getClose(), buffer.values[k], 1e-9);
            }
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void stringReplaceChangesTheScriptsVariable() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
        Path dir = Path.of(System.getProperty("user.home"), "BSL", "Indicators");
        Files.createDirectories(dir);
        String name = "Replaced" + System.nanoTime();
        Path file = dir.resolve(name + ".bsl");
        // The value 32 only follows if StringReplace rewrites t in place and returns the count of
        // replacements: "a-b-c" becomes "abc", so StringLen gives 3 and n is 2, giving 3 * 10 + 2
        // = 32.
        Files.writeString(file, "#property indicator_buffers 1\n"
                + "double Buf[];\n"
                + "int OnInit() { SetIndexBuffer(0, Buf); return 0; }\n"
                + "int start() { string t = \"a-b-c\"; int n = StringReplace(t, \"-\", \"\");"
                + " for (int i = 0; i < Bars; i++) { Buf[i] = StringLen(t) * 10 + n; } return 0; }\n");
        try {
            List<OhlcData> candles = new ArrayList<>();
            LocalDateTime t = LocalDateTime.of(2026, 1, 5, 0, 0);
            // Five flat candles are enough, since the script's output does not depend on prices.
            for (int i = 0; i < 5; i++) candles.add(new OhlcData(t.plusHours(i), 1.1, 1.1, 1.1, 1.1, 100));
            IndicatorRunner runner = IndicatorRunner.getInstance();
            IndicatorRunner.AttachedIndicator attached = runner.attach(name, "EURUSD", 60, Map.of());
            assertNotNull(attached);
            runner.onBarsUpdated("EURUSD", 60, candles, 1.1, 1.1002);
            IndicatorRunner.BufferSeries buffer = attached.buffers.stream()
                    .filter(b -> b.index == 0).findFirst().orElseThrow();
            // If t were left unchanged its length of 5 would give at least 50, so 32 shows the
            // variable itself was changed.
            assertEquals(32, buffer.values[0], 1e-9);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void generatedCustomIndicatorBindsItsBuffer() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
        IntentParser parser = new IntentParser();
        // The parsed spec is switched to the indicator template and given a unique name before
        // code is generated.
        IntentParser.StrategySpec spec = parser.parse("rsi period 14");
        spec.template = "indicator";
        spec.strategyName = "GenRsi" + System.nanoTime();
        StrategyGenerator.GenerationResult result = new StrategyGenerator(parser).generate(spec);
        // The supplier builds the error text only when the assertion fails.
        assertTrue(result.success, () -> result.errors.toString());
        Path dir = Path.of(System.getProperty("user.home"), "BSL", "Indicators");
        Files.createDirectories(dir);
        Path file = dir.resolve(spec.strategyName + ".bsl");
        Files.writeString(file, result.code);
        try {
            List<OhlcData> candles = new ArrayList<>();
            LocalDateTime t = LocalDateTime.of(2026, 1, 5, 0, 0);
            // Closes follow a sine of period about 19 bars over 60 bars, so there are both gains
            // and losses for a 14-bar RSI to measure.
            for (int i = 0; i < 60; i++) {
                double c = 1.10 + 0.002 * Math.sin(i / 3.0);
                candles.add(new OhlcData(t.plusHours(i), c, c + 0.0005, c - 0.0005, c, 100));
            }
            IndicatorRunner runner = IndicatorRunner.getInstance();
            IndicatorRunner.AttachedIndicator attached = runner.attach(spec.strategyName, "EURUSD", 60, Map.of());
            assertNotNull(attached);
            runner.onBarsUpdated("EURUSD", 60, candles, 1.10, 1.1002);
            IndicatorRunner.BufferSeries buffer = attached.buffers.stream()
                    .filter(b -> b.index == 0).findFirst().orElseThrow();
            double last = buffer.values[candles.size() - 1];
            // With mixed gains and losses the last RSI should lie strictly between 0 and 100. An
            // unbound buffer, or a one-way series, would leave it at an end of that range.
            assertTrue(last > 0 && last < 100, () -> "RSI " + last);
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
