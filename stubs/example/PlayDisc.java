// Example that plays the game's and a computer's part: it loads the mod, puts a disc in a jukebox and streams it.
package example;

import dan200.computercraft.api.ComputerCraftAPI;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class PlayDisc {
  public static void main(String[] args) throws Exception {
    if (args.length < 5) {
      System.err.println("usage: PlayDisc <gameDir> <item> <sound> <seconds> <title> [modFolder...]");
      System.exit(2);
    }
    var gameDir = Path.of(args[0]);
    FMLPaths.setGameDir(gameDir);
    // The loader lists the mod's own resources and every other mod folder, then constructs the mod.
    var mod = Class.forName("dev.griffin.ccjukebox.CCJukebox");
    var roots = new ArrayList<Path>();
    roots.add(Path.of(mod.getProtectionDomain().getCodeSource().getLocation().toURI()));
    for (int i = 5; i < args.length; i++) roots.add(Path.of(args[i]));
    ModList.get().setModFiles(roots);
    System.out.println("Loading mod " + mod.getAnnotation(Mod.class).value());
    mod.getDeclaredConstructor().newInstance();

    var registries = new RegistryAccess();
    var disc = BuiltInRegistries.ITEM.register(ResourceLocation.parse(args[1]), new Item());
    var sound = new Holder<>(new SoundEvent(ResourceLocation.parse(args[2])));
    registries.registerSong(disc, new JukeboxSong(sound, Component.literal(args[4]), Float.parseFloat(args[3])));
    var server = new MinecraftServer();
    var level = new Level(server, new ResourceKey<>(ResourceLocation.parse("minecraft:overworld")), registries);
    var box = new JukeboxBlockEntity(level, new BlockPos(0, 64, 0));
    box.setTheItem(new ItemStack(disc));

    var jukebox = ComputerCraftAPI.getGenericSources().stream()
        .filter(source -> source.getType().primaryType().equals("jukebox"))
        .findFirst()
        .orElseThrow();
    System.out.println("hasRecord: " + ComputerCraftAPI.call(jukebox, "hasRecord", box));
    System.out.println("isPlaying: " + ComputerCraftAPI.call(jukebox, "isPlaying", box));
    System.out.println("getRecord: " + ComputerCraftAPI.call(jukebox, "getRecord", box));

    var pcm = new ByteArrayOutputStream();
    Object cursor = null, token = null;
    while (true) {
      var answer = (Map<?, ?>) ComputerCraftAPI.call(jukebox, "readAudio", box, cursor, token);
      var status = answer.get("status");
      System.out.println("readAudio: " + status + (status.equals("error") ? ": " + answer.get("error") : ""));
      if (status.equals("audio")) {
        var chunk = (ByteBuffer) answer.get("audio");
        pcm.write(chunk.array(), chunk.arrayOffset() + chunk.position(), chunk.remaining());
        cursor = answer.get("next");
        token = answer.get("token");
      }
      if (status.equals("ended") || status.equals("stopped") || status.equals("error")) break;
      // While the track decodes, game time keeps pace with the clock: 5 ticks are 0.25 seconds.
      if (status.equals("loading")) Thread.sleep(250);
      level.setGameTime(level.getGameTime() + 5);
    }
    var speaker = gameDir.resolve("speaker.pcm");
    Files.write(speaker, pcm.toByteArray());
    System.out.println("Wrote " + pcm.size() + " bytes of 8-bit 48 kHz PCM to " + speaker);

    box.setTheItem(ItemStack.EMPTY);
    var last = (Map<?, ?>) ComputerCraftAPI.call(jukebox, "readAudio", box, cursor, token);
    System.out.println("readAudio after the disc is taken out: " + last.get("status"));
    NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
  }
}
