// Stand-in for Minecraft 1.21.1's AbstractSliderButton (not the game's code): a click sets the
// value from the mouse position along the track, as in the game.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        double oldValue = value;
        value = Mth.clamp((mouseX - (x + 4)) / (width - 8), 0.0D, 1.0D);
        if (oldValue != value) {
            applyValue();
        }
        updateMessage();
    }
}
