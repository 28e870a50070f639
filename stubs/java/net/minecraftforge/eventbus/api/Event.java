// Stand-in for Forge 47's Event: only what cinematic_subtitles calls.
package net.minecraftforge.eventbus.api;

/** Base of every event posted on a bus. */
public class Event {
}
