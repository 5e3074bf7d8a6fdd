/*
 * Turns the indicators dialog's add, edit and remove actions into calls on the chart area
 * controller by registering three callbacks that capture both controllers. Add looks the row's
 * name up in the indicator registry, creates the indicator reflectively and hands it to the
 * controller; edit and remove forward only the row's name.
 */
package com.zalronix.chart.binder;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.controller.IndicatorsDialogController;

import java.lang.reflect.InvocationTargetException;

/**
 * This class binds the actions of the indicators dialog with the chart area controller and the
 * indicators registry.
 */
public class IndicatorDialogBinder {

    public IndicatorDialogBinder(IndicatorsDialogController indicatorsDialogController,
                                 ChartAreaController chartAreaController) {

        class ChartAreaBinder {
            public ChartAreaBinder(IndicatorsDialogController indicatorsDialogController, ChartAreaController chartAreaController) {
                indicatorsDialogController.setChartAreaController(chartAreaController);
            }
        }

        indicatorsDialogController.setAddIndicatorCallback((indicatorRow) -> {
            // A name the registry does not know yields null, and the add then does nothing.
            IndicatorRegistry.IndicatorInfo indicatorInfo = IndicatorRegistry.getByName(indicatorRow.getName());
            if (indicatorInfo!=null) {
                try {
                    // Needs a no-argument constructor that is accessible here; otherwise, or if
                    // that constructor throws, a catch below prints the stack trace and no
                    // indicator is added.
                    Indicator indicator =(Indicator) indicatorInfo.getClazz()
                            .getDeclaredConstructor().newInstance();
                    if (indicator!=null) {
                        chartAreaController.addOrUpdateIndicator(indicator);
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        });

        indicatorsDialogController.setEditIndicatorCallback((indicatorRow) -> {
            // The controller is given only the row's name, so it must find the indicator by that
            // name.
            chartAreaController.editIndicatorProperties(indicatorRow.getName());
        });

        indicatorsDialogController.setRemoveIndicatorCallback((indicatorRow) -> {
            chartAreaController.removeIndicatorByName(indicatorRow.getName());
        });

    }
}
