package com.zalronix.chart.indicator;

import com.zalronix.manager.IndicatorLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The built-in indicators the chart offers, by display name, with where each is drawn and its class.
 * Filled once from {@link IndicatorLoader}'s name map.
 */
public class IndicatorRegistry {

    private static final List<IndicatorInfo> indicators = new ArrayList<>();

    static {
        for (String name : IndicatorLoader.getAvailableIndicatorNames()) {
            Indicator sample = IndicatorLoader.createIndicatorByName(name);
            if (sample != null) {
                indicators.add(new IndicatorInfo(name, sample.getType(), IndicatorLoader.getIndicatorClassByName(name)));
            }
        }
        indicators.sort(Comparator.comparing(IndicatorInfo::getName));
    }

    public static List<IndicatorInfo> getAllIndicators() {
        return new ArrayList<>(indicators);
    }

    /**
     * Finds an indicator by its display name ("Bulls Power") or its class name with or without the
     * "Indicator" suffix ("BullsPower"), ignoring case and spaces. Null when none matches.
     */
    public static IndicatorInfo getByName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.replace(" ", "");
        for (IndicatorInfo info : indicators) {
            String className = info.getClazz().getSimpleName();
            if (info.getName().replace(" ", "").equalsIgnoreCase(key)
                    || className.equalsIgnoreCase(key)
                    || className.substring(0, className.length() - "Indicator".length()).equalsIgnoreCase(key)) {
                return info;
            }
        }
        return null;
    }

    public static class IndicatorInfo {
        private final String name;
        private final IndicatorType type;
        private final Class<? extends Indicator> clazz;

        public IndicatorInfo(String name, IndicatorType type, Class<? extends Indicator> clazz) {
            this.name = name;
            this.type = type;
            this.clazz = clazz;
        }

        public String getName() {
            return name;
        }

        public IndicatorType getType() {
            return type;
        }

        public Class<? extends Indicator> getClazz() {
            return clazz;
        }
    }
}
