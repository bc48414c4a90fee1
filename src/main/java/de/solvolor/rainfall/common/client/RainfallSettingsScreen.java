/*
 * Settings screen with three quality profile buttons, three amount sliders, four on/off toggles,
 * and reset and done buttons in a 310-pixel column centred on the screen. Widgets write straight
 * into the config object fetched from RainfallConfigManager.get(), and every slider or toggle
 * change flags the config as custom. Profile and reset buttons apply a preset and then rebuild the
 * widgets so they show the new values. Each frame it draws the title plus the active profile's
 * name and description, and closing saves the config and returns to the parent screen.
 */
package de.solvolor.rainfall.common.client;

import de.solvolor.rainfall.common.Rainfall;
import de.solvolor.rainfall.common.config.RainfallConfig;
import de.solvolor.rainfall.common.config.RainfallConfigManager;
import de.solvolor.rainfall.common.config.RainfallQualityProfiles;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RainfallSettingsScreen extends Screen {

    /**
     * Three profile buttons span 3 * 100 + 2 * 4 = 308 pixels, two toggles span 2 * 153 + 4 = 310,
     * and sliders take the full width.
     */
    private static final int CONTENT_WIDTH = 310;

    private final Screen parent;

    public RainfallSettingsScreen(Screen parent) {
        super(Component.translatable("rainfall.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // On a screen narrower than CONTENT_WIDTH this goes negative and the column is clipped on
        // both sides.
        int left = (width - CONTENT_WIDTH) / 2;
        int profileWidth = 100;
        int profileY = 34;
        addRenderableWidget(profileButton(RainfallQualityProfiles.Profile.FANCY, left, profileY, profileWidth));
        addRenderableWidget(profileButton(RainfallQualityProfiles.Profile.DEFAULT,
                left + profileWidth + 4, profileY, profileWidth));
        addRenderableWidget(profileButton(RainfallQualityProfiles.Profile.PERFORMANCE,
                left + (profileWidth + 4) * 2, profileY, profileWidth));

        // The setter lambdas close over this config object; rebuildWidgets reruns init, which
        // fetches it again.
        RainfallConfig config = RainfallConfigManager.get();
        // Rows sit at y = 84, 106 and 128 for sliders, 154 and 178 for toggles, and 206 for the
        // footer, below the profile labels drawn at 60 and 72.
        int sliderY = 84;
        addRenderableWidget(amountSlider(left, sliderY, "rainfall.settings.puddle_amount",
                config.puddleAmount, v -> config.puddleAmount = v));
        addRenderableWidget(amountSlider(left, sliderY + 22, "rainfall.settings.rivulet_amount",
                config.rivuletAmount, v -> config.rivuletAmount = v));
        addRenderableWidget(amountSlider(left, sliderY + 44, "rainfall.settings.growth_amount",
                config.growthAmount, v -> config.growthAmount = v));

        int toggleWidth = 153;
        int toggleY = sliderY + 70;
        addRenderableWidget(toggle(left, toggleY, toggleWidth, "rainfall.settings.puddles",
                config.enablePuddles, value -> config.enablePuddles = value));
        addRenderableWidget(toggle(left + toggleWidth + 4, toggleY, toggleWidth, "rainfall.settings.rivulets",
                config.enableStreams, value -> config.enableStreams = value));
        addRenderableWidget(toggle(left, toggleY + 24, toggleWidth, "rainfall.settings.drops",
                config.enableDrips, value -> config.enableDrips = value));
        addRenderableWidget(toggle(left + toggleWidth + 4, toggleY + 24, toggleWidth, "rainfall.settings.debug",
                config.enableDebugView, value -> config.enableDebugView = value));

        int footerY = toggleY + 52;
        addRenderableWidget(Button.builder(Component.translatable("rainfall.settings.reset"), button -> {
            // Reset applies the DEFAULT profile in memory; it is written to disk only when the
            // screen closes.
            RainfallConfigManager.applyProfile(RainfallQualityProfiles.Profile.DEFAULT);
            rebuildWidgets();
        }).bounds(left, footerY, toggleWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(left + toggleWidth + 4, footerY, toggleWidth, 20).build());
    }

    private Button profileButton(RainfallQualityProfiles.Profile profile, int x, int y, int buttonWidth) {
        // The label key is built from the profile id, the same suffix render uses for the active
        // profile's name and description.
        return Button.builder(Component.translatable("rainfall.settings.profile." + profile.id()), button -> {
            RainfallConfigManager.applyProfile(profile);
            rebuildWidgets();
        }).bounds(x, y, buttonWidth, 20).build();
    }

    private RainfallAmountSlider amountSlider(int x, int y, String labelKey, float initial,
                                              Consumer<Float> setter) {
        return new RainfallAmountSlider(x, y, CONTENT_WIDTH, labelKey, initial,
                value -> {
                    // The slider reports a double, which is narrowed to float before being stored,
                    // and each change flags the config as custom.
                    setter.accept((float) value);
                    RainfallConfigManager.markCustom();
                });
    }

    private CycleButton<Boolean> toggle(int x, int y, int buttonWidth, String key,
                                        boolean initial, Consumer<Boolean> setter) {
        return CycleButton.onOffBuilder(initial)
                .create(x, y, buttonWidth, 20, Component.translatable(key), (button, value) -> {
                    setter.accept(value);
                    RainfallConfigManager.markCustom();
                });
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then widgets through super, then the text, so the labels are drawn on
        // top.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 17, 0xFFFFFF);
        // Read every frame so the label follows profile clicks and manual edits without a rebuild.
        RainfallQualityProfiles.Profile profile = RainfallConfigManager.activeProfile();
        graphics.drawCenteredString(font,
                Component.translatable("rainfall.settings.active",
                        Component.translatable("rainfall.settings.profile." + profile.id())),
                width / 2, 60, 0xA9CBD8);
        graphics.drawCenteredString(font,
                Component.translatable("rainfall.settings.description." + profile.id()),
                width / 2, 72, 0x8FA7B0);
    }

    @Override
    public void onClose() {
        try {
            // A failed save is only logged; the screen still closes and the edits stay in memory.
            RainfallConfigManager.saveActive();
        } catch (IOException ex) {
            Rainfall.LOGGER.warn("Could not save Rainfall settings", ex);
        }
        // When the screen was opened with no screen underneath, parent is null and setScreen(null)
        // returns to the game.
        minecraft.setScreen(parent);
    }
}
