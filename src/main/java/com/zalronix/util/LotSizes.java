package com.zalronix.util;

import com.zalronix.model.Symbol;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Объём (размер лота) - стандартные константы и проверка лотов
 */
public class LotSizes {

    // ==================== СТАНДАРТИЗИРОВАННЫЕ ЛОТЫ ====================
    
    /** Стандартный лот */
    public static final BigDecimal STANDARD_LOT = BigDecimal.ONE;
    
    /** Мини лот */
    public static final BigDecimal MINI_LOT = new BigDecimal("0.1");
    
    /** Микро лот - значение по умолчанию для минимума и шага */
    public static final BigDecimal MICRO_LOT = new BigDecimal("0.01");
    
    /** Нано лот */
    public static final BigDecimal NANO_LOT = new BigDecimal("0.001");
    
    // ==================== ВАЛИДАЦИЯ ====================
    
    /** Количество десятичных знаков для лотов */
    private static final int DECIMAL_PLACES = 3;

    /**
     * Проверяет объём и возвращает результат валидации
     *
     * @param volume  Количество лотов для валидации
     * @param symbol  Инструмент для получения ограничений (при null - результат невалиден)
     * @return LotValidation объект с результатом валидации
     */
    public static LotValidation validate(BigDecimal volume, Symbol symbol) {
        try {
            // Null input yields an invalid result instead of an exception.
            if (volume == null || symbol == null) {
                return LotValidation.invalid("Invalid parameters");
            }

            // 1. Проверить минимум
            BigDecimal minLot = symbol.getMinLot() != null ? symbol.getMinLot() : MICRO_LOT;
            // A null minimum falls back to 0.01. compareTo ignores scale, so 0.01 and 0.010
            // compare equal.
            if (volume.compareTo(minLot) < 0) {
                return LotValidation.invalid(
                    String.format("Volume %.3f is below minimum %.3f", 
                        volume.doubleValue(), minLot.doubleValue()));
            }

            // 2. Проверить максимум
            BigDecimal maxLot = symbol.getMaxLot() != null ? symbol.getMaxLot() : new BigDecimal("100.00");
            // A null maximum falls back to 100.00, the same default that normalize uses.
            if (volume.compareTo(maxLot) > 0) {
                return LotValidation.invalid(
                    String.format("Volume %.3f exceeds maximum %.3f", 
                        volume.doubleValue(), maxLot.doubleValue()));
            }

            // 3. Проверить шаг
            BigDecimal lotStep = symbol.getLotStep() != null ? symbol.getLotStep() : MICRO_LOT;
            // The step is counted from minLot, not from zero. With min 0.02 and step 0.05, 0.07 is
            // valid and 0.05 is not.
            if (!isValidStep(volume, minLot, lotStep)) {
                return LotValidation.invalid(
                    String.format("Volume %.3f is not a valid step (step: %.3f)", 
                        volume.doubleValue(), lotStep.doubleValue()));
            }

            // A valid result carries the input volume exactly as passed, with no rescaling.
            return LotValidation.valid(volume);
        } catch (Exception e) {
            // Never throws; any failure becomes an invalid result carrying the exception message.
            System.err.println("Error validating lot size: " + e.getMessage());
            return LotValidation.invalid("Validation error: " + e.getMessage());
        }
    }

    /**
     * Возвращает объём, если он валиден, иначе нормализованный объём
     *
     * @param volume  Количество лотов для валидации
     * @param symbol  Инструмент для получения ограничений
     * @return Валидное количество лотов
     */
    public static BigDecimal ensureValid(BigDecimal volume, Symbol symbol) {
        // A valid volume is returned unchanged, with its original scale. Only an invalid one is
        // rounded and scaled to 3 places.
        if (!validate(volume, symbol).isValid()) {
            return normalize(volume, symbol);
        }
        return volume;
    }

    /**
     * Нормализовать лот до ближайшего валидного
     *
     * @param volume  Количество лотов для нормализации
     * @param symbol  Инструмент для получения ограничений
     * @return Нормализованное количество лотов (округляется до ближайшего шага)
     */
    public static BigDecimal normalize(BigDecimal volume, Symbol symbol) {
        try {
            BigDecimal minLot = symbol.getMinLot() != null ? symbol.getMinLot() : MICRO_LOT;
            BigDecimal maxLot = symbol.getMaxLot() != null ? symbol.getMaxLot() : new BigDecimal("100.00");
            BigDecimal lotStep = symbol.getLotStep() != null ? symbol.getLotStep() : MICRO_LOT;

            // 1. Ограничить границы
            BigDecimal result = volume.max(minLot).min(maxLot);

            // 2. Округлить до ближайшего шага
            if (lotStep.compareTo(BigDecimal.ZERO) > 0) {
                // Example: min 0.01, step 0.01, volume 0.237. The offset is 0.227, 0.227 / 0.01 =
                // 22.7, which rounds to 23 steps, giving 0.01 + 0.23 = 0.24, then 0.240 after
                // setScale.
                result = minLot.add(
                    (result.subtract(minLot)).divide(lotStep, 0, RoundingMode.HALF_UP).multiply(lotStep)
                );
                if (result.compareTo(maxLot) > 0) {
                    result = result.subtract(lotStep);
                }
            }

            // 3. Округлить результат
            return result.setScale(DECIMAL_PLACES, RoundingMode.HALF_UP);
        } catch (Exception e) {
            System.err.println("Error normalizing lot size: " + e.getMessage());
            // A null symbol or null volume ends up here, and the result is then 0.01 regardless of
            // the symbol's limits.
            return MICRO_LOT;
        }
    }

    /**
     * Проверить, является ли количество валидным шагом
     * 
     * @param volume  Количество для проверки
     * @param minLot  Минимальный лот
     * @param lotStep Шаг лота
     * @return true если валидный
     */
    private static boolean isValidStep(BigDecimal volume, BigDecimal minLot, BigDecimal lotStep) {
        try {
            if (lotStep.compareTo(BigDecimal.ZERO) == 0) {
                return true; // No step restriction
            }
            
            // Проверить (volume - minLot) % lotStep == 0
            // Для десятичных чисел допускается небольшая погрешность
            BigDecimal relative = volume.subtract(minLot);
            // Only a remainder just above a multiple passes. With step 0.01, an offset of 0.01005
            // passes, but 0.0099 leaves 0.0099 and fails.
            BigDecimal remainder = relative.remainder(lotStep);
            
            // Допустимая погрешность
            return remainder.abs().compareTo(new BigDecimal("0.0001")) < 0;
        } catch (Exception e) {
            return false;
        }
    }

    // ==================== ПОЛЕЗНЫЕ МЕТОДЫ ====================

    /**
     * Get lot size category
     */
    public static String lotCategory(BigDecimal volume) {
        // Thresholds are inclusive: 0.1 is Mini and 0.05 is Micro. Anything below 0.01, including
        // zero and negative values, is Nano.
        if (volume.compareTo(STANDARD_LOT) >= 0) return "Standard";
        if (volume.compareTo(MINI_LOT) >= 0) return "Mini";
        if (volume.compareTo(MICRO_LOT) >= 0) return "Micro";
        return "Nano";
    }

    /**
     * Is this a standard lot?
     */
    public static boolean isStandard(BigDecimal volume) {
        return volume.compareTo(STANDARD_LOT) >= 0;
    }

    /**
     * Is this a mini lot?
     */
    public static boolean isMini(BigDecimal volume) {
        // Mini is the half-open range [0.1, 1); isMicro below covers [0.01, 0.1).
        return volume.compareTo(MINI_LOT) >= 0 && 
               volume.compareTo(STANDARD_LOT) < 0;
    }

    /**
     * Is this a micro lot?
     */
    public static boolean isMicro(BigDecimal volume) {
        return volume.compareTo(MICRO_LOT) >= 0 && 
               volume.compareTo(MINI_LOT) < 0;
    }

    /**
     * Multiply volume by factor
     */
    public static BigDecimal multiplyVolume(BigDecimal volume, BigDecimal factor) {
        return volume.multiply(factor);
    }

    /**
     * Divide volume by divisor
     */
    public static BigDecimal divideVolume(BigDecimal volume, BigDecimal divisor) {
        // A zero divisor returns zero instead of throwing. Results keep 3 decimals, e.g. 1 / 3
        // gives 0.333.
        if (divisor.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        return volume.divide(divisor, DECIMAL_PLACES, RoundingMode.HALF_UP);
    }

    /**
     * Format volume как строку
     */
    public static String formatVolume(BigDecimal volume) {
        // Two decimals through double, so nano volumes lose precision: 0.001 prints as "0.00".
        return String.format("%.2f", volume.doubleValue());
    }

    /**
     * Format volume with category
     */
    public static String formatVolumeWithType(BigDecimal volume) {
        return String.format("%.2f (%s)", volume.doubleValue(), lotCategory(volume));
    }

    // ==================== ВНУТРЕННИЙ КЛАСС ВАЛИДАЦИИ ====================

    /**
     * Результат валидации лота
     */
    public static class LotValidation {
        private boolean valid;
        private BigDecimal normalizedValue;
        private String errorMessage;

        /**
         * Invalid results always have a null normalizedValue. The setters allow a result to be
         * changed after creation.
         */
        public LotValidation(boolean valid, BigDecimal normalizedValue, String errorMessage) {
            this.valid = valid;
            this.normalizedValue = normalizedValue;
            this.errorMessage = errorMessage;
        }

        public static LotValidation valid(BigDecimal volume) {
            return new LotValidation(true, volume, null);
        }

        public static LotValidation invalid(String message) {
            return new LotValidation(false, null, message);
        }

        public boolean isValid() {
            return valid;
        }

        public BigDecimal getNormalizedValue() {
            return normalizedValue;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public void setNormalizedValue(BigDecimal normalizedValue) {
            this.normalizedValue = normalizedValue;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    // ==================== ЛОТ ПРЕСЕТЫ ====================

    /**
     * Get распространённые размеры лотов
     */
    public static BigDecimal[] getCommonLotSizes() {
        // A new array is built on every call, so callers may reorder or overwrite it without
        // affecting later calls.
        return new BigDecimal[] {
            MICRO_LOT,
            new BigDecimal("0.05"),
            MINI_LOT,
            new BigDecimal("0.50"),
            STANDARD_LOT,
            new BigDecimal("5.00"),
            new BigDecimal("10.00"),
            new BigDecimal("50.00"),
            new BigDecimal("100.00")
        };
    }

    /**
     * Get микро лоты (begins: 0.01)
     */
    public static BigDecimal[] getMicroLotPresets() {
        return new BigDecimal[] {
            new BigDecimal("0.01"),
            new BigDecimal("0.02"),
            new BigDecimal("0.03"),
            new BigDecimal("0.05"),
            new BigDecimal("0.08")
        };
    }

    /**
     * Get мини лоты (begins: 0.1)
     */
    public static BigDecimal[] getMiniLotPresets() {
        return new BigDecimal[] {
            new BigDecimal("0.1"),
            new BigDecimal("0.2"),
            new BigDecimal("0.3"),
            new BigDecimal("0.5"),
            new BigDecimal("0.8")
        };
    }

    /**
     * Get стандартные лоты (begins: 1.0)
     */
    public static BigDecimal[] getStandardLotPresets() {
        return new BigDecimal[] {
            new BigDecimal("1.0"),
            new BigDecimal("2.0"),
            new BigDecimal("5.0"),
            new BigDecimal("10.0"),
            new BigDecimal("20.0")
        };
    }
}
