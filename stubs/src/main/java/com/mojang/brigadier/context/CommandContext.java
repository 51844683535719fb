// Stand-in for Brigadier's CommandContext (stubs/: not Brigadier's code); the mod's commands read nothing from it.
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
