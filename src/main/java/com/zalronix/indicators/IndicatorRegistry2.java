/*
 * Maps display names to indicator classes in a static HashMap that is filled once when the class
 * loads. Callers can list the names, look up a class, or build a fresh instance by reflection. The
 * map is written only in the static block, so every later call just reads it. Lookups match the
 * exact key string, including case and spaces, and an unknown name yields null from both lookup
 * methods. The returned name list follows HashMap iteration order, not the order of registration.
 */
package com.zalronix.indicators;

import com.zalronix.chart.indicator.ACIndicator;
import com.zalronix.chart.indicator.AOIndicator;
import com.zalronix.chart.indicator.AlligatorIndicator;
import com.zalronix.chart.indicator.BearsPowerIndicator;
import com.zalronix.chart.indicator.BullsPowerIndicator;
import com.zalronix.chart.indicator.DeMarkerIndicator;
import com.zalronix.chart.indicator.EnvelopesIndicator;
import com.zalronix.chart.indicator.FractalsIndicator;
import com.zalronix.chart.indicator.IchimokuKinkoHyoIndicator;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.MACDIndicator;
import com.zalronix.chart.indicator.OsMAIndicator;
import com.zalronix.chart.indicator.ParabolicSARIndicator;
import com.zalronix.chart.indicator.RSIIndicator;
import com.zalronix.chart.indicator.RVIIndicator;
import com.zalronix.chart.indicator.StochasticOscillatorIndicator;
import com.zalronix.chart.indicator.VolatilityRatioIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gösterge adlarını gösterge sınıflarına eşleyen registry.
 * Yeni göstergeleri buraya eklemeyi kolaylaştırır.
 */
public class IndicatorRegistry2 {

    // Kayıtlı göstergeleri tanımlamak için basit bir harita (gösterge adından Class nesnesine)
    private static final Map<String, Class<? extends Indicator>> indicatorClasses = new HashMap<>();

    static {
        // These keys are the exact strings callers must pass, such as "Bulls Power" with its
        // space. A second put with an existing key would silently replace the earlier class,
        // because the map keeps one value per key.
        indicatorClasses.put("RSI", RSIIndicator.class);
        indicatorClasses.put("MACD", MACDIndicator.class);
        indicatorClasses.put("Stochastic", StochasticOscillatorIndicator.class);
        indicatorClasses.put("Envelopes", EnvelopesIndicator.class);
        indicatorClasses.put("Bulls Power", BullsPowerIndicator.class);
        indicatorClasses.put("Bears Power", BearsPowerIndicator.class);
        indicatorClasses.put("Parabolic SAR", ParabolicSARIndicator.class);

        // Every class registered here needs a parameterless constructor. Without one,
        // createIndicatorByName catches the NoSuchMethodException and returns null instead of an
        // instance.
        indicatorClasses.put("AC", ACIndicator.class); // Accelerator/Decelerator Oscillator
        indicatorClasses.put("AO", AOIndicator.class); // Awesome Oscillator
        indicatorClasses.put("Alligator", AlligatorIndicator.class);
        indicatorClasses.put("Ichimoku Kinko Hyo", IchimokuKinkoHyoIndicator.class);
        indicatorClasses.put("Fractals", FractalsIndicator.class);
        indicatorClasses.put("DeMarker", DeMarkerIndicator.class);
        indicatorClasses.put("OsMA", OsMAIndicator.class);
        indicatorClasses.put("Volatility Ratio", VolatilityRatioIndicator.class);
        indicatorClasses.put("RVI", RVIIndicator.class);
    }

    /**
     * UI'da göstermek amacıyla tüm mevcut gösterge isimlerini döndürür.
     */
    public static List<String> getAvailableIndicatorNames() {
        // HashMap kullanıldığı için sıra garantili değildir.
        return new ArrayList<>(indicatorClasses.keySet());
    }

    /**
     * Belirtilen isimdeki gösterge nesnesini reflection (yansıtma) kullanarak oluşturur.
     */
    public static Indicator createIndicatorByName(String name) {
        // The try covers both the lookup and the reflective construction. Any Exception, such as a
        // missing constructor, an abstract class or a constructor that throws (wrapped in
        // InvocationTargetException), is printed and becomes null, the same result as an unknown
        // name.
        try {
            // A null name is allowed here, since HashMap.get(null) returns null when no null key
            // was put, so the method returns null.
            Class<? extends Indicator> clazz = indicatorClasses.get(name);
            if (clazz == null) {
                return null; // Bulunamadı
            }
            // Göstergeyi parametresiz kurucusuyla, varsayılan parametrelerle oluşturuyoruz.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Belirtilen isimdeki göstergenin sınıfını döndürür.
     */
    public static Class<? extends Indicator> getIndicatorClass(String name) {
        // Returns the registered class without creating an instance, so it never runs a
        // constructor; unknown or null names give null.
        return indicatorClasses.get(name);
    }
}
