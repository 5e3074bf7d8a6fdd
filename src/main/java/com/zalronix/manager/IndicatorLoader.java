/*
 * Maps display names to indicator classes and builds instances by reflection through each class's
 * no-argument constructor. The map is filled once in the static initializer, and the methods shown
 * only read it afterwards. Callers can list the names, get a class without creating it, or get a
 * fresh instance per call. Lookups are exact and case-sensitive, including spaces such as "Bulls
 * Power".
 */
package com.zalronix.manager;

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

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndicatorLoader {
    /**
     * The keys are the exact strings callers must pass. HashMap keeps no insertion order.
     */
    private static final Map<String, Class<? extends Indicator>> indicatorMap = new HashMap<>();

    static {
        indicatorMap.put("RSI", RSIIndicator.class);
        indicatorMap.put("MACD", MACDIndicator.class);
        indicatorMap.put("Stochastic", StochasticOscillatorIndicator.class);
        indicatorMap.put("Envelopes", EnvelopesIndicator.class);
        indicatorMap.put("Bulls Power", BullsPowerIndicator.class);
        indicatorMap.put("Bears Power", BearsPowerIndicator.class);
        indicatorMap.put("Parabolic SAR", ParabolicSARIndicator.class);
        indicatorMap.put("AC", ACIndicator.class);
        indicatorMap.put("AO", AOIndicator.class);
        indicatorMap.put("Alligator", AlligatorIndicator.class);
        indicatorMap.put("Ichimoku Kinko Hyo", IchimokuKinkoHyoIndicator.class);
        indicatorMap.put("Fractals", FractalsIndicator.class);
        indicatorMap.put("DeMarker", DeMarkerIndicator.class);
        indicatorMap.put("OsMA", OsMAIndicator.class);
        indicatorMap.put("Volatility Ratio", VolatilityRatioIndicator.class);
        indicatorMap.put("RVI", RVIIndicator.class);
    }

    /**
     * Returns a new list on each call, so callers may change it without touching the map. The
     * order follows HashMap iteration, not the order of the puts.
     */
    public static List<String> getAvailableIndicatorNames() {
        return new ArrayList<>(indicatorMap.keySet());
    }

    /**
     * Returns null for an unknown name and also for any reflection failure. Such failures include
     * a class lacking a no-argument constructor, a constructor that is not accessible, or one that
     * throws. Callers cannot tell these cases apart except by the printed stack trace.
     */
    public static Indicator createIndicatorByName(String name) {
        try {
            Class<? extends Indicator> indicatorClass = indicatorMap.get(name);
            if (indicatorClass == null) {
                return null;
            }
            // getDeclaredConstructor also finds non-public constructors, but newInstance still
            // fails without access, and that failure lands in the catch.
            Constructor<? extends Indicator> constructor = indicatorClass.getDeclaredConstructor();
            return constructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same lookup without instantiation: null for an unknown name.
     */
    public static Class<? extends Indicator> getIndicatorClassByName(String name) {
        return indicatorMap.get(name);
    }
}
