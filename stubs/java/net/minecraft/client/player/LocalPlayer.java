// Stand-in for Minecraft 1.21.1's LocalPlayer (not the game's code): a position, and the chat and
// action-bar lines it was shown, printed to standard output.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    public final List<String> chat = new ArrayList<>();
    public final List<String> actionBar = new ArrayList<>();
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        String text = message.getString();
        (actionBar ? this.actionBar : chat).add(text);
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + text);
    }
}
