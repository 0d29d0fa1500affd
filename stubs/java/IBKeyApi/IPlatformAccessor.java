package IBKeyApi;

/**
 * Stand-in for the IB Key SDK's platform accessor type (the SDK itself is not available): what the
 * app hands the SDK so it can reach the platform. The app only passes it around.
 */
public interface IPlatformAccessor {
}
