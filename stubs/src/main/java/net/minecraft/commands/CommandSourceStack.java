// Stand-in for Minecraft's CommandSourceStack (stubs/: not the game's code): the source of the client's commands.
package net.minecraft.commands;

public class CommandSourceStack {
}
