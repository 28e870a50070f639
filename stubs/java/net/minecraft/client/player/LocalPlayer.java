// Stand-in for Minecraft 1.20.1's client player: cinematic_subtitles only checks that there is one.
package net.minecraft.client.player;

public class LocalPlayer {
}
