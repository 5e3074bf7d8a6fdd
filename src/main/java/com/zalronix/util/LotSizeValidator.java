package com.zalronix.util;

import com.zalronix.model.Symbol;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * LotSizeValidator - Micro Lot & Standard Lot Support
 * Validation, normalization, classification and formatting of lot sizes.
 */
public class LotSizeValidator {
    
    // Standard lot sizes (reference values)
    public static final BigDecimal STANDARD_LOT = BigDecimal.ONE;           // 1.00 lot
    /**
     * Built from strings so the values are exact decimals. new BigDecimal(0.1) from a double would
     * not be exact.
     */
    public static final BigDecimal MINI_LOT     = new BigDecimal("0.1");    // 0.10 lot
    public static final BigDecimal MICRO_LOT    = new BigDecimal("0.01");   // 0.01 lot
    public static final BigDecimal NANO_LOT     = new BigDecimal("0.001");  // 0.001 lot
    
    // Default validation parameters
    private static final int SCALE = 3; // 3 decimal places for lot size
    
    /**
     * Validation result
     */
    public static class ValidationResult {
        /**
         * The fields are mutable through the setters, so a shared result can change after it is
         * returned.
         */
        private boolean valid;
        private BigDecimal normalizedValue;
        private String errorMessage;
        
        public ValidationResult(boolean valid, BigDecimal normalizedValue, String errorMessage) {
            this.valid = valid;
            this.normalizedValue = normalizedValue;
            this.errorMessage = errorMessage;
        }
        
        public static ValidationResult success(BigDecimal normalizedValue) {
            return new ValidationResult(true, normalizedValue, null);
        }
        
        public static ValidationResult error(String errorMessage) {
            return new ValidationResult(false, null, errorMessage);
        }
        
        // Getters
        public boolean isValid() { return valid; }
        public BigDecimal getNormalizedValue() { return normalizedValue; }
        public String getErrorMessage() { return errorMessage; }
        
        // Setters
        public void setValid(boolean valid) { this.valid = valid; }
        public void setNormalizedValue(BigDecimal normalizedValue) { this.normalizedValue = normalizedValue; }
        public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    }
    
    /**
     * Validate lot size against symbol's lot constraints
     */
    public static ValidationResult validate(BigDecimal volume, Symbol symbol) {
        try {
            // Null input returns an error result instead of throwing.
            if (volume == null || symbol == null) {
                return ValidationResult.error("Invalid parameters");
            }
            
            // Get symbol constraints
            BigDecimal minLot = symbol.getMinLot() != null ? symbol.getMinLot() : MICRO_LOT;
            // Missing symbol limits default to min 0.01, max 100.00 and step 0.01.
            BigDecimal maxLot = symbol.getMaxLot() != null ? symbol.getMaxLot() : new BigDecimal("100.00");
            BigDecimal lotStep = symbol.getLotStep() != null ? symbol.getLotStep() : MICRO_LOT;
            
            // Check minimum
            if (volume.compareTo(minLot) < 0) {
                return ValidationResult.error(
                    String.format("Volume %.3f is below minimum %.3f", 
                        volume.doubleValue(), minLot.doubleValue()));
            }
            
            // Check maximum
            if (volume.compareTo(maxLot) > 0) {
                return ValidationResult.error(
                    String.format("Volume %.3f exceeds maximum %.3f", 
                        volume.doubleValue(), maxLot.doubleValue()));
            }
            
            // Check step compliance
            if (!isValidStep(volume, minLot, lotStep)) {
                return ValidationResult.error(
                    String.format("Volume %.3f is not a valid step (step: %.3f)", 
                        volume.doubleValue(), lotStep.doubleValue()));
            }
            
            // A valid volume is returned with its own scale, not rescaled to 3 places.
            return ValidationResult.success(volume);
            
        } catch (Exception e) {
            System.err.println("Error validating lot size: " + e.getMessage());
            return ValidationResult.error("Validation error: " + e.getMessage());
        }
    }
    
    /**
     * Validate and normalize lot size
     * Returns the original value if valid, otherwise the normalized value
     */
    public static BigDecimal validateAndNormalize(BigDecimal volume, Symbol symbol) {
        // With a null volume or symbol, validation fails and normalize() ends in its catch,
        // returning MICRO_LOT.
        ValidationResult result = validate(volume, symbol);
        
        if (!result.isValid()) {
            // Try to normalize
            return normalize(volume, symbol);
        }
        
        // Valid input keeps its scale, e.g. "0.1" stays 0.1, while normalize() always returns
        // scale 3.
        return volume;
    }
    
    /**
     * Normalize lot size to nearest valid value
     */
    public static BigDecimal normalize(BigDecimal volume, Symbol symbol) {
        try {
            BigDecimal minLot = symbol.getMinLot() != null ? symbol.getMinLot() : MICRO_LOT;
            BigDecimal maxLot = symbol.getMaxLot() != null ? symbol.getMaxLot() : new BigDecimal("100.00");
            BigDecimal lotStep = symbol.getLotStep() != null ? symbol.getLotStep() : MICRO_LOT;
            
            // Clamp to range
            BigDecimal normalized = volume.max(minLot).min(maxLot);
            
            // Round to nearest step
            if (lotStep.compareTo(BigDecimal.ZERO) > 0) {
                // For example, with min 0.01, step 0.01 and volume 0.125: (0.125-0.01)/0.01 =
                // 11.5, which rounds to 12, giving 0.01 + 0.12 = 0.13.
                BigDecimal steps = normalized.subtract(minLot).divide(lotStep, 0, RoundingMode.HALF_UP);
                normalized = minLot.add(steps.multiply(lotStep));
                if (normalized.compareTo(maxLot) > 0) {
                    normalized = normalized.subtract(lotStep);
                }
            }
            
            // Set scale
            normalized = normalized.setScale(SCALE, RoundingMode.HALF_UP);
            
            return normalized;
            
        } catch (Exception e) {
            System.err.println("Error normalizing lot size: " + e.getMessage());
            // Any exception, including a null volume or symbol, yields MICRO_LOT.
            return MICRO_LOT; // Safe default
        }
    }
    
    /**
     * Check if volume is a valid step value
     */
    private static boolean isValidStep(BigDecimal volume, BigDecimal minLot, BigDecimal lotStep) {
        try {
            // A zero step accepts any volume inside the range.
            if (lotStep.compareTo(BigDecimal.ZERO) == 0) {
                return true; // No step constraint
            }
            
            // (volume - minLot) should be evenly divisible by lotStep
            BigDecimal diff = volume.subtract(minLot);
            // The remainder takes the sign of diff, hence the abs() below.
            BigDecimal remainder = diff.remainder(lotStep);
            
            // Remainders under 0.0001 count as on-step. With step 0.01, a volume of 0.015 leaves a
            // remainder of 0.005 and is rejected.
            BigDecimal tolerance = new BigDecimal("0.0001");
            return remainder.abs().compareTo(tolerance) < 0;
            
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Get lot type name for display
     */
    public static String getLotType(BigDecimal volume) {
        // The boundaries are inclusive: exactly 0.1 is Mini and exactly 1 is Standard. Anything
        // under 0.01, including zero and negatives, is "Nano".
        if (volume.compareTo(STANDARD_LOT) >= 0) {
            return "Standard";
        } else if (volume.compareTo(MINI_LOT) >= 0) {
            return "Mini";
        } else if (volume.compareTo(MICRO_LOT) >= 0) {
            return "Micro";
        } else {
            return "Nano";
        }
    }
    
    /**
     * Check if this is a standard lot (>= 1.0)
     */
    public static boolean isStandardLot(BigDecimal volume) {
        return volume.compareTo(STANDARD_LOT) >= 0;
    }
    
    /**
     * Check if this is a mini lot (0.1 to 1.0)
     */
    public static boolean isMiniLot(BigDecimal volume) {
        return volume.compareTo(MINI_LOT) >= 0 && volume.compareTo(STANDARD_LOT) < 0;
    }
    
    /**
     * Check if this is a micro lot (0.01 to 0.1)
     */
    public static boolean isMicroLot(BigDecimal volume) {
        return volume.compareTo(MICRO_LOT) >= 0 && volume.compareTo(MINI_LOT) < 0;
    }
    
    /**
     * Convert lot size to units based on contract size
     * Example: 1.00 lot with contractSize 100000 = 100000 units
     */
    public static BigDecimal lotsToUnits(BigDecimal lots, BigDecimal contractSize) {
        // No rounding is applied. The result scale is the sum of both scales, e.g. 0.01 × 100000 =
        // 1000.00.
        return lots.multiply(contractSize);
    }
    
    /**
     * Convert units to lot size based on contract size
     * Example: 100000 units with contractSize 100000 = 1.00 lot
     */
    public static BigDecimal unitsToLots(BigDecimal units, BigDecimal contractSize) {
        // A zero contract size returns 0 instead of letting divide() throw ArithmeticException.
        if (contractSize.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // For example, 150 units / 100000 = 0.0015, which rounds to 0.002 at 3 places (HALF_UP).
        return units.divide(contractSize, SCALE, RoundingMode.HALF_UP);
    }
    
    /**
     * Format lot size for display with 2 decimals
     */
    public static String formatLotSize(BigDecimal volume) {
        // Only two decimals are shown, so a nano lot like 0.001 displays as "0.00".
        return String.format("%.2f", volume.doubleValue());
    }
    
    /**
     * Format lot size with type indicator
     */
    public static String formatLotSizeWithType(BigDecimal volume) {
        String formatted = formatLotSize(volume);
        String type = getLotType(volume);
        return String.format("%s (%s)", formatted, type);
    }
    
    /**
     * Get lot size presets for quick access
     */
    public static BigDecimal[] getCommonLotSizes() {
        // A new array is built on every call, so callers may modify it freely.
        return new BigDecimal[] {
            MICRO_LOT,                    // 0.01
            new BigDecimal("0.05"),       // 0.05
            MINI_LOT,                     // 0.10
            new BigDecimal("0.50"),       // 0.50
            STANDARD_LOT,                 // 1.00
            new BigDecimal("5.00"),       // 5.00
            new BigDecimal("10.00"),      // 10.00
            new BigDecimal("50.00"),      // 50.00
            new BigDecimal("100.00")      // 100.00
        };
    }
    
    /**
     * Get micro lot presets
     */
    public static BigDecimal[] getMicroLotPresets() {
        return new BigDecimal[] {
            new BigDecimal("0.01"),       // 1 micro
            new BigDecimal("0.02"),       // 2 micros
            new BigDecimal("0.03"),       // 3 micros
            new BigDecimal("0.05"),       // 5 micros
            new BigDecimal("0.08")        // 8 micros
        };
    }
    
    /**
     * Get mini lot presets
     */
    public static BigDecimal[] getMiniLotPresets() {
        return new BigDecimal[] {
            new BigDecimal("0.1"),        // 1 mini
            new BigDecimal("0.2"),        // 2 minis
            new BigDecimal("0.3"),        // 3 minis
            new BigDecimal("0.5"),        // 5 minis
            new BigDecimal("0.8")         // 8 minis
        };
    }
    
    /**
     * Get standard lot presets
     */
    public static BigDecimal[] getStandardLotPresets() {
        // Preset scales differ ("1.0" here, "0.50" above). Compare them with compareTo, not
        // equals.
        return new BigDecimal[] {
            new BigDecimal("1.0"),        // 1 standard
            new BigDecimal("2.0"),        // 2 standards
            new BigDecimal("5.0"),        // 5 standards
            new BigDecimal("10.0"),       // 10 standards
            new BigDecimal("20.0")        // 20 standards
        };
    }
}
