/*
 * Provides a settings slider whose label shows a translated amount band for the current position,
 * not a number. Every committed change is forwarded to the supplied consumer.
 */
package de.solvolor.rainfall.common.client;

import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

final class RainfallAmountSlider extends AbstractSliderButton {
    private final String labelKey;
    private final DoubleConsumer onChange;

    RainfallAmountSlider(int x, int y, int width, String labelKey, double initialValue, DoubleConsumer onChange) {
        super(x, y, width, 20, Component.empty(), initialValue);
        this.labelKey = labelKey;
        this.onChange = onChange;
        // The superclass is given an empty message, so the label is built here once the key is
        // set.
        this.updateMessage();
    }

    @Override
    protected void updateMessage() {
        this.setMessage(Component.translatable(this.labelKey).append(": ").append(Component.translatable(amountLabel(this.value))));
    }

    @Override
    protected void applyValue() {
        // Passes the raw slider value, from 0 to 1, without any band mapping.
        this.onChange.accept(this.value);
    }

    /**
     * Maps the value to five bands using half-open thresholds. For example, 0.5 falls in normal,
     * while exactly 0.85 already counts as high.
     */
    private static String amountLabel(double value) {
        if (value < 0.20D) {
            return "rainfall.settings.amount.low";
        }
        if (value < 0.40D) {
            return "rainfall.settings.amount.subtle";
        }
        if (value < 0.65D) {
            return "rainfall.settings.amount.normal";
        }
        if (value < 0.85D) {
            return "rainfall.settings.amount.rich";
        }
        return "rainfall.settings.amount.high";
    }
}
