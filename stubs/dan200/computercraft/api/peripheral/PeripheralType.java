// Stand-in for ComputerCraft's PeripheralType: the type name a computer sees.
package dan200.computercraft.api.peripheral;

public record PeripheralType(String primaryType) {
  public static PeripheralType ofType(String type) {
    return new PeripheralType(type);
  }
}
