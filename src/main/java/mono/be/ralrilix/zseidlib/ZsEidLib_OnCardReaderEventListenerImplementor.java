/*
 * Forwards card reader connect and disconnect callbacks, each carrying the reader string, to
 * managed code through native methods registered when the class loads; the reference list holds
 * Java objects strongly for this peer until the runtime clears them.
 */
package mono.be.ralrilix.zseidlib;

public class ZsEidLib_OnCardReaderEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		be.ralrilix.zseidlib.ZsEidLib.OnCardReaderEventListener
{
/** @hide */
	public static final String __md_methods;
	// Registers this Java peer and its native callbacks with the Mono runtime
	static {
		// The signature (Ljava/lang/String;)V marks each entry as taking one String and returning
		// void, matching the two callbacks below.
		__md_methods = 
			"n_onReaderConnected:(Ljava/lang/String;)V:GetOnReaderConnected_Ljava_lang_String_Handler:Ralrilix.BleidLib.ZsEidLib/IOnCardReaderEventListenerInvoker, ProPlanner.ZsBleidLib.Droid\n" +
			"n_onReaderDisconnected:(Ljava/lang/String;)V:GetOnReaderDisconnected_Ljava_lang_String_Handler:Ralrilix.BleidLib.ZsEidLib/IOnCardReaderEventListenerInvoker, ProPlanner.ZsBleidLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Ralrilix.BleidLib.ZsEidLib+IOnCardReaderEventListenerImplementor, ProPlanner.ZsBleidLib.Droid", ZsEidLib_OnCardReaderEventListenerImplementor.class, __md_methods);
	}


	public ZsEidLib_OnCardReaderEventListenerImplementor ()
	{
		super ();
		if (getClass () == ZsEidLib_OnCardReaderEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Ralrilix.BleidLib.ZsEidLib+IOnCardReaderEventListenerImplementor, ProPlanner.ZsBleidLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onReaderConnected (java.lang.String reader)
	{
		// The reader argument is passed through unchanged, null included, to the native handler.
		n_onReaderConnected (reader);
	}

	private native void n_onReaderConnected (java.lang.String reader);


	public void onReaderDisconnected (java.lang.String reader)
	{
		n_onReaderDisconnected (reader);
	}

	private native void n_onReaderDisconnected (java.lang.String reader);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first added reference; clearing later empties it but
		// keeps the same list instance.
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
