// Stand-in for ComputerCraft's GenericPeripheral: a source of peripheral methods for one kind of block.
package dan200.computercraft.api.peripheral;

public interface GenericPeripheral {
  String id();

  PeripheralType getType();
}
