// Stand-in for Minecraft 1.21.1's AbstractWidget (not the game's code).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** A click at a point inside the widget. */
    public abstract void onClick(double mouseX, double mouseY);

    /**
     * Records the message text instead of drawing, with no visibility check, whereas the game
     * renders only visible widgets.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawnText.add(message.getString());
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
