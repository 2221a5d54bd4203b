// Stand-in for the Xamarin (Mono) runtime that hosts the mono/... peer classes: it keeps each
// registered peer class with its method list under its managed type name. The managed side is
// not rebuilt.
package mono.android;

import java.util.HashMap;
import java.util.Map;

public class Runtime {
    public static final Map<String, Class<?>> peerClasses = new HashMap<>();
    public static final Map<String, String> peerMethods = new HashMap<>();

    /**
     * Only records the mapping; the Xamarin runtime binds the listed native methods to managed
     * code.
     */
    public static void register(String managedType, Class<?> peerClass, String methods) {
        peerClasses.put(managedType, peerClass);
        peerMethods.put(managedType, methods);
    }
}
