// Stand-in for the host (Forge 47): the base class of events.
package net.minecraftforge.eventbus.api;

public class Event {
}
