// Stand-in for Forge's net.minecraftforge.fml.event.IModBusEvent, written from the mod's calls.
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
