/*
 * Mod entry point that registers the jukebox peripheral methods with ComputerCraft, hands the
 * audio service a factory for its asset loader, and closes that service when the server stops.
 */
package dev.griffin.ccjukebox;

import dan200.computercraft.api.ComputerCraftAPI;

import dev.griffin.ccjukebox.audio.AudioAssets;
import dev.griffin.ccjukebox.audio.AudioService;

import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@Mod("cc_jukebox")
public final class CCJukebox {
  public CCJukebox() {
    ComputerCraftAPI.registerGenericSource(new JukeboxMethods());
    // The lambda runs only when the first track is decoded, so the config directory and each mod's
    // assets folder are looked up then.
    AudioService.configure(
        () ->
            new AudioAssets(
                FMLPaths.CONFIGDIR.get(),
                ModList.get().getModFiles().stream()
                    .map(file -> file.getFile().findResource("assets"))
                    .toList()));
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent ignored) -> AudioService.shutdown());
  }
}
