package com.zalronix.model;

import java.math.BigDecimal;

/**
 * Volume limits of a symbol, exact in BigDecimal. A null limit means "not given" and the lot
 * validators fall back to their defaults.
 */
public class Symbol {

    private BigDecimal minLot;
    private BigDecimal maxLot;
    private BigDecimal lotStep;

    public BigDecimal getMinLot() { return minLot; }
    public void setMinLot(BigDecimal minLot) { this.minLot = minLot; }

    public BigDecimal getMaxLot() { return maxLot; }
    public void setMaxLot(BigDecimal maxLot) { this.maxLot = maxLot; }

    public BigDecimal getLotStep() { return lotStep; }
    public void setLotStep(BigDecimal lotStep) { this.lotStep = lotStep; }
}
