// Stand-in for the game's MinecraftServer: one running server, told apart by identity.
package net.minecraft.server;

public class MinecraftServer {}
