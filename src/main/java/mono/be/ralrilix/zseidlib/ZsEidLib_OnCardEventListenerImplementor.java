/*
 * Forwards card insertion and removal callbacks to managed code: the static block registers the
 * native method table when the class loads, the constructor binds each instance to its managed
 * peer, and each callback calls the matching native method.
 */
package mono.be.ralrilix.zseidlib;

public class ZsEidLib_OnCardEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		be.ralrilix.zseidlib.ZsEidLib.OnCardEventListener
{
/** @hide */
	public static final String __md_methods;
	// Registers this Java peer and its native callbacks with the Mono runtime
	static {
		// Each newline-terminated entry gives the native method name, its JNI signature, the
		// handler getter and the invoker type that supplies the implementation.
		__md_methods = 
			"n_onCardInserted:()V:GetOnCardInsertedHandler:Ralrilix.BleidLib.ZsEidLib/IOnCardEventListenerInvoker, ProPlanner.ZsBleidLib.Droid\n" +
			"n_onCardRemoved:()V:GetOnCardRemovedHandler:Ralrilix.BleidLib.ZsEidLib/IOnCardEventListenerInvoker, ProPlanner.ZsBleidLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Ralrilix.BleidLib.ZsEidLib+IOnCardEventListenerImplementor, ProPlanner.ZsBleidLib.Droid", ZsEidLib_OnCardEventListenerImplementor.class, __md_methods);
	}


	public ZsEidLib_OnCardEventListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates its managed peer here; a subclass
		// instance skips the call.
		if (getClass () == ZsEidLib_OnCardEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Ralrilix.BleidLib.ZsEidLib+IOnCardEventListenerImplementor, ProPlanner.ZsBleidLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onCardInserted ()
	{
		n_onCardInserted ();
	}

	private native void n_onCardInserted ();


	public void onCardRemoved ()
	{
		n_onCardRemoved ();
	}

	private native void n_onCardRemoved ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
