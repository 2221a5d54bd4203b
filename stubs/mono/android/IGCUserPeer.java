// Stand-in for the Xamarin (Mono) runtime that hosts the mono/... peer classes: the interface its
// Java peers implement so that the runtime can hold their references.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
