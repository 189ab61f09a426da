package valdavex.com;

/**
 * Class which contains static final Strings for permissions.
 */
final public class Manifest {
  /**
   * Permission name strings in this package's namespace.
   */
  final public static class permission {
    public final static String MAPS_RECEIVE = "valdavex.com.permission.MAPS_RECEIVE";
  }
}
