// Stand-in for Minecraft's LocalPlayer (stubs/: not the game's code): chat goes to standard output.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println("[CHAT] " + message.getString());
    }
}
