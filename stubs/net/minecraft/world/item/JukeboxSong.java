// Stand-in for the game's JukeboxSong: the sound, title and length of a disc's song.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public record JukeboxSong(Holder<SoundEvent> soundEvent, Component description, float lengthInSeconds) {
  public static Optional<Holder<JukeboxSong>> fromStack(RegistryAccess registries, ItemStack stack) {
    return registries.songFor(stack.getItem());
  }
}
