// Stand-in for Minecraft 1.21.1's CycleButton (not the game's code): an on/off toggle labelled
// "caption: ON" or "caption: OFF".
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component caption;
    private final java.util.function.Function<T, T> next;
    private final java.util.function.Function<T, Component> label;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component caption, T value,
                        java.util.function.Function<T, T> next, java.util.function.Function<T, Component> label,
                        OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.caption = caption;
        this.value = value;
        this.next = next;
        this.label = label;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<>(initialValue, value -> !value,
                value -> Component.translatable(value ? "options.on" : "options.off"));
    }

    /**
     * Joins caption and value with a literal ": ", where the game formats them through the
     * options.generic_value translation.
     */
    private void updateMessage() {
        setMessage(Component.empty().append(caption).append(": ").append(label.apply(value)));
    }

    public T getValue() {
        return value;
    }

    /**
     * Always steps forward, whereas the game's CycleButton steps backward while Shift is held.
     */
    public void onPress() {
        value = next.apply(value);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final T initialValue;
        private final java.util.function.Function<T, T> next;
        private final java.util.function.Function<T, Component> label;

        Builder(T initialValue, java.util.function.Function<T, T> next, java.util.function.Function<T, Component> label) {
            this.initialValue = initialValue;
            this.next = next;
            this.label = label;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, caption, initialValue, next, label, onValueChange);
        }
    }
}
