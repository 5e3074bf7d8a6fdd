/*
 * Connects the indicator dialog to the chart: the constructor registers add, edit and remove
 * callbacks on the dialog controller, each receiving a dialog row. Add looks the row name up in
 * IndicatorRegistry, builds a fresh indicator by reflection and hands it to addOrUpdateIndicator;
 * edit and remove pass only the row name on to the chart area controller.
 */
package com.zalronix.chart.binding;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.controller.IndicatorsDialogController;

import java.lang.reflect.InvocationTargetException;

public class IndicatorBinder {

    public IndicatorBinder(IndicatorsDialogController IndicatorsDialogController,
                           ChartAreaController chartAreaController) {

        class DialogBinder {
            public DialogBinder(IndicatorBinder instance,IndicatorsDialogController indCtrl, ChartAreaController chartAreaController) {
                indCtrl.setChartAreaController(chartAreaController);
            }
        }
        // === Bind callback dialog indicator ===
        // Saat "Add"
        IndicatorsDialogController.setAddIndicatorCallback(row -> {
            // An unregistered name yields null and the add does nothing.
            IndicatorRegistry.IndicatorInfo info = IndicatorRegistry.getByName(row.getName());
            if (info != null) {
                Indicator instance = null;
                try {
                    // Needs an accessible no-argument constructor; a reflective failure is printed
                    // and the add is dropped, while a class that is not an Indicator throws
                    // ClassCastException, which this catch does not cover.
                    instance = (Indicator) info.getClazz().getDeclaredConstructor().newInstance();
                    if (instance != null) {
                        chartAreaController.addOrUpdateIndicator(instance);
                    }
                } catch (NoSuchMethodException | InstantiationException | IllegalAccessException |
                         InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        });

        // Saat "Edit"
        IndicatorsDialogController.setEditIndicatorCallback(row -> {
            chartAreaController.editIndicatorProperties(row.getName());
        });

        // Saat "Remove"
        IndicatorsDialogController.setRemoveIndicatorCallback(row -> {
            chartAreaController.removeIndicatorByName(row.getName());
        });

    }


}
