/*
 * Exercises indicator settings without any UI. The input is a parameter map like the one the
 * properties dialog builds, plus levels, run through a save to and load from a properties file and
 * through the Properties round trip alone. The tests also check that bad input leaves settings
 * unchanged, that a new period affects the next calculate, and what the registry returns for each
 * name.
 */
package com.zalronix.chart.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.drawing.Level;
import com.zalronix.chart.drawing.LineStyle;
import com.zalronix.chart.manager.IndicatorSettingsIO;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parameters, colours and levels: edited as the properties dialog does, saved to a preset file and
 * loaded into a new indicator; and the registry behind the dialogs.
 */
class IndicatorSettingsTest {

    @Test
    void settingsSavedToAFileLoadIntoANewIndicator(@TempDir Path dir) {
        Indicator macd = new MACDIndicator();
        Map<String, Object> edited = new HashMap<>();
        edited.put("fastEma", 8);
        edited.put("signalSma", "5");            // text from a field
        edited.put("signalColor", Color.ORANGE);
        edited.put("macdColor_visible", false);
        // The map mixes an Integer, a String that must be parsed, a Color and a Boolean visibility
        // flag keyed as the colour name plus _visible.
        macd.setParameters(edited);
        macd.setLevels(List.of(new Level(0.5, Color.RED, 0.5, "0.5%", true, LineStyle.DASHED)));

        File file = dir.resolve("MACD.properties").toFile();
        IndicatorSettingsIO.saveSettingsToFile(macd, file);
        Indicator loaded = new MACDIndicator();
        IndicatorSettingsIO.loadSettingsFromFile(loaded, file);

        // The loaded parameters must equal the saved ones, with the text "5" read back as the
        // integer 5.
        assertEquals(macd.getParameters(), loaded.getParameters());
        assertEquals(8, loaded.getParameters().get("fastEma"));
        assertEquals(5, loaded.getParameters().get("signalSma"));
        assertEquals(Color.ORANGE, loaded.getParameters().get("signalColor"));
        assertEquals("false", loaded.saveSettings().getProperty("macdColor_visible"));
        assertEquals(1, loaded.getLevels().size());
        Level level = loaded.getLevels().get(0);
        assertEquals(0.5, level.getValue());
        assertEquals(Color.RED, level.getColor());
        assertEquals(LineStyle.DASHED, level.getLineStyle());
    }

    @Test
    void aHiddenLevelStaysHiddenAfterSaveAndLoad() {
        Indicator rsi = new RSIIndicator();
        rsi.setLevels(List.of(new Level(70, Color.RED, 0.8, "70", false, LineStyle.DASHED)));
        Indicator loaded = new RSIIndicator();
        // Round trip through Properties only, with no file; the level's visibility false and
        // opacity 0.8 are expected to survive.
        loaded.loadFromProperties(rsi.saveSettings());
        assertFalse(loaded.getLevels().get(0).isVisible());
        assertEquals(0.8, loaded.getLevels().get(0).getOpacity());
    }

    @Test
    void unknownKeysAndUnreadableValuesKeepTheCurrentSettings() {
        Indicator rsi = new RSIIndicator();
        Map<String, Object> edited = new HashMap<>();
        edited.put("period", "abc");
        edited.put("noSuchKey", 3);
        // An unreadable value for a known key and a key the indicator doesn't have are both
        // ignored, so period keeps its default 14.
        rsi.setParameters(edited);
        assertEquals(14, rsi.getParameters().get("period"));
        assertFalse(rsi.getParameters().containsKey("noSuchKey"));
    }

    @Test
    void changedParametersAreUsedByTheNextCalculation() {
        Indicator rsi = new RSIIndicator();
        List<com.zalronix.chart.data.OhlcData> candles = new java.util.ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Closes cycle 10, 11, 12 over 20 bars; with the default period 14, bar 10 is expected
            // NaN, and with period 5 it holds a value.
            double c = 10 + (i % 3);
            candles.add(new com.zalronix.chart.data.OhlcData(java.time.LocalDateTime.of(2024, 1, 1, 0, 0).plusHours(i),
                    c, c, c, c, 1));
        }
        rsi.calculate(candles);
        assertTrue(Double.isNaN(rsi.getValues(0)[10]));
        rsi.setParameters(Map.of("period", 5));
        rsi.calculate(candles);
        assertFalse(Double.isNaN(rsi.getValues(0)[10]));
    }

    @Test
    void registryHoldsTheSixteenIndicatorsWithTheirPlaces() {
        // Each entry's display name must find itself. Other names such as BullsPower map to a
        // display name, while BollingerBands is expected to find nothing here.
        assertEquals(16, IndicatorRegistry.getAllIndicators().size());
        for (IndicatorRegistry.IndicatorInfo info : IndicatorRegistry.getAllIndicators()) {
            assertEquals(info.getName(), IndicatorRegistry.getByName(info.getName()).getName());
        }
        assertEquals(IndicatorType.SUB_WINDOW, IndicatorRegistry.getByName("RSI").getType());
        assertEquals(IndicatorType.ON_PRICE_CHART, IndicatorRegistry.getByName("Ichimoku Kinko Hyo").getType());
        // the navigator's and the Add Components dialog's names
        assertEquals("Bulls Power", IndicatorRegistry.getByName("BullsPower").getName());
        assertEquals("Stochastic", IndicatorRegistry.getByName("StochasticOscillator").getName());
        assertNotNull(IndicatorRegistry.getByName("ParabolicSAR"));
        assertNull(IndicatorRegistry.getByName("BollingerBands"));
    }
}
