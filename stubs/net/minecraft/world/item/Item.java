// Stand-in for the game's Item: one kind of item, told apart by identity.
package net.minecraft.world.item;

public class Item {}
