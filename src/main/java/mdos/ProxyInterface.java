package mdos;

/**
 * Marks a type whose methods a page script may call through the bridge.
 */
public interface ProxyInterface {
}
