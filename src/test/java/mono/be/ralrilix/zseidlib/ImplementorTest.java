/*
 * Checks under Robolectric that the card and reader listener peers, once built and registered with
 * a ZsEidLib, appear in the Mono runtime maps and pass their callbacks on to native methods. The
 * test looks up the static maps of Runtime and TypeManager by managed type name, then calls the
 * peers directly. With no managed code loaded, each call ends in an UnsatisfiedLinkError that
 * names the n_ method it reached.
 */
package mono.be.ralrilix.zseidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import be.ralrilix.zseidlib.ZsEidLib;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImplementorTest {
    private static final String CARD_PEER = "Ralrilix.BleidLib.ZsEidLib+IOnCardEventListenerImplementor, ProPlanner.ZsBleidLib.Droid";
    private static final String READER_PEER = "Ralrilix.BleidLib.ZsEidLib+IOnCardReaderEventListenerImplementor, ProPlanner.ZsBleidLib.Droid";

    @Test
    public void peersRegisterActivateAndForwardEventsToTheManagedSide() {
        ZsEidLib lib = new ZsEidLib(RuntimeEnvironment.getApplication());
        ZsEidLib_OnCardEventListenerImplementor cardPeer = new ZsEidLib_OnCardEventListenerImplementor();
        ZsEidLib_OnCardReaderEventListenerImplementor readerPeer = new ZsEidLib_OnCardReaderEventListenerImplementor();
        lib.registerCardEventListener(cardPeer);
        lib.registerReaderEventListener(readerPeer);

        assertEquals(ZsEidLib_OnCardEventListenerImplementor.class, Runtime.peerClasses.get(CARD_PEER));
        assertTrue(Runtime.peerMethods.get(CARD_PEER).startsWith("n_onCardInserted:()V:"));
        assertTrue(Runtime.peerMethods.get(READER_PEER).contains("n_onReaderDisconnected:(Ljava/lang/String;)V:"));
        // TypeManager keeps one peer per managed type name, and a later activation replaces it, so
        // assertSame proves these exact instances were the last ones activated.
        assertSame(cardPeer, TypeManager.activated.get(CARD_PEER));
        assertSame(readerPeer, TypeManager.activated.get(READER_PEER));

        // The managed side is not here, so the call stops at the native method.
        UnsatisfiedLinkError e = assertThrows(UnsatisfiedLinkError.class, cardPeer::onCardInserted);
        // The message names n_onCardInserted, which shows that onCardInserted forwarded to its
        // native counterpart rather than failing earlier.
        assertTrue(e.getMessage().contains("n_onCardInserted"));
        e = assertThrows(UnsatisfiedLinkError.class, () -> readerPeer.onReaderConnected("reader"));
        assertTrue(e.getMessage().contains("n_onReaderConnected"));
    }
}
