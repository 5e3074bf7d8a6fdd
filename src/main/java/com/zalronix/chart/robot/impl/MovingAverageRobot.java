/*
 * A trading robot that holds two integer periods and logs to standard output when it is
 * initialised, deinitialised or given parameters, while per-tick handling does nothing. Each
 * instance gets a unique id at construction from a counter shared by all instances.
 */
package com.zalronix.chart.robot.impl;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.robot.Robot;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class MovingAverageRobot implements Robot {

    private static final AtomicLong LAST_ID_TIME = new AtomicLong();

    /**
     * The id embeds the creation time in milliseconds, moved forward when needed so that robots
     * created in the same millisecond still get distinct ids.
     */
    private final String id = "MA_Robot_" + nextIdTime();

    private static long nextIdTime() {
        long now = System.currentTimeMillis();
        // The counter only moves forward: two robots created at 1000 ms get 1000 and 1001, and a
        // clock that steps back still yields a value above the last one.
        return LAST_ID_TIME.accumulateAndGet(now, (prev, cur) -> Math.max(prev + 1, cur));
    }
    private String name = "Moving Average Robot";
    private int period1 = 10;
    private int period2 = 20;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void init(Object config) {
        // config is not read; the periods come from the field defaults or from setParameters.
        System.out.println(name + " initialized with periods " + period1 + " and " + period2);
    }

    @Override
    public void onTick(OhlcData ohlc) {
        // TODO : implémenter la logique du robot sur chaque tick
    }

    @Override
    public void deinit() {
        System.out.println(name + " deinitialized.");
    }

    @Override
    public List<Object> getParameters() {
        // The list is empty whatever the periods are, so callers cannot read period1 or period2
        // back through this method.
        return Collections.emptyList();
    }

    @Override
    public void setParameters(Object... parameters) {
        if (parameters != null) {
            // Only Integer values replace a period; other types, missing positions and a null
            // array keep the current ones, and the log line is printed in every case.
            if (parameters.length > 0 && parameters[0] instanceof Integer) {
                this.period1 = (Integer) parameters[0];
            }
            if (parameters.length > 1 && parameters[1] instanceof Integer) {
                this.period2 = (Integer) parameters[1];
            }
        }
        System.out.println(name + " parameters set to: P1=" + period1 + ", P2=" + period2);
    }
}
