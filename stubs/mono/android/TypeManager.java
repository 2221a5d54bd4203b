// Stand-in for the Xamarin (Mono) runtime that hosts the mono/... peer classes: it keeps each
// activated Java peer under its managed type name. The managed side is not rebuilt.
package mono.android;

import java.util.HashMap;
import java.util.Map;

public class TypeManager {
    public static final Map<String, Object> activated = new HashMap<>();

    /**
     * Only records the peer; Xamarin's TypeManager creates its managed counterpart.
     */
    public static void Activate(String managedType, String signature, Object peer, Object[] arguments) {
        activated.put(managedType, peer);
    }
}
