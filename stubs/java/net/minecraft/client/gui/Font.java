// Stand-in for Minecraft 1.21.1's Font (not the game's code): every glyph is 6 px wide.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }
}
