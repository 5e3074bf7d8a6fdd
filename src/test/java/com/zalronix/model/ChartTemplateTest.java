/*
 * Round-trips one sample ChartTemplate three ways: through saveToFile and loadFromFile, through
 * Java serialization and through the copy constructor. assertSample checks each result.
 */
package com.zalronix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.drawing.LineStyle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chart templates saved and loaded as the template managers do it. */
class ChartTemplateTest {

    private static ChartTemplate sample() {
        ChartTemplate t = new ChartTemplate("Green on Black");
        t.setBackgroundColor(Color.web("#000000"));
        t.setBullCandleColor(Color.web("#00FF00"));
        t.setChartType(ChartType.LINE);
        t.setShowGrid(true);
        t.setBidLineWidth(2.5);
        t.setAskLineStyle(LineStyle.DOTTED);
        return t;
    }

    /**
     * Checks the six values sample sets plus three it leaves alone: no grid colour, volumes off
     * and a DASHED bid line style. A round trip that resets or invents values therefore also
     * fails.
     */
    private static void assertSample(ChartTemplate t) {
        assertEquals("Green on Black", t.getTemplateName());
        assertEquals(Color.web("#000000"), t.getBackgroundColor());
        assertEquals(Color.web("#00FF00"), t.getBullCandleColor());
        assertNull(t.getGridColor());
        assertEquals(ChartType.LINE, t.getChartType());
        assertTrue(t.isShowGrid());
        assertFalse(t.isShowVolumes());
        assertEquals(2.5, t.getBidLineWidth());
        assertEquals(LineStyle.DOTTED, t.getAskLineStyle());
        assertEquals(LineStyle.DASHED, t.getBidLineStyle());
    }

    @Test
    void xmlFileRoundTrip(@TempDir Path dir) throws Exception {
        File file = dir.resolve("t.xml").toFile();
        sample().saveToFile(file);
        assertSample(ChartTemplate.loadFromFile(file));
    }

    @Test
    void serializedTemplateKeepsItsColours() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // javafx.scene.paint.Color does not implement Serializable, so colours surviving
        // writeObject and readObject depend on the template's own serialized form. The indicator
        // list must come back empty, not null.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(sample());
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            ChartTemplate loaded = (ChartTemplate) in.readObject();
            assertSample(loaded);
            assertTrue(loaded.getIndicators().isEmpty());
        }
    }

    @Test
    void copyIsIndependentOfTheOriginal() {
        ChartTemplate original = sample();
        ChartTemplate copy = new ChartTemplate(original);
        // Only the copy is changed; the original must still pass assertSample in full, which fails
        // if the two share state.
        copy.setBackgroundColor(Color.WHITE);
        assertSample(original);
        assertEquals(Color.WHITE, copy.getBackgroundColor());
    }
}
