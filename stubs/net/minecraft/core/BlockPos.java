// Stand-in for the game's BlockPos: a block position, packed into one long as x, z and y fields.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
  public long asLong() {
    return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
  }
}
