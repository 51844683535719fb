// Stand-in for Brigadier's CommandSyntaxException (stubs/: not Brigadier's code).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
