/*
 * Tests check the core pieces the server and client rest on, with no server: message header
 * parsing, MessageBuilder, Lookup, ReplyManager, Connection framing, CoreEventMulticaster and
 * ThreadPool. pair() joins two Connections over a loopback socket. ReplyManager and the framing
 * tests use it, as does JobsTest for its hand-made user.
 */
package org.selletor.vnet.core;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The rules the jobs rest on, without a server. */
public class CoreRulesTest {

	/** two Connections joined by a loopback socket on a free port */
	public static Connection[] pair() throws IOException
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 picks a free port. The backlog is 1, and the socket is bound to loopback only.
		ServerSocket ss = new ServerSocket(0, 1, loopback);
		try {
			Connection a = new Connection(new Socket(loopback, ss.getLocalPort()));
			// The accept happens after the client socket connects. Closing the listening socket in
			// finally leaves both connected sockets open.
			return new Connection[] { a, new Connection(ss.accept()) };
		} finally {
			ss.close();
		}
	}

	@Test
	public void messageVariablesMatchWholeNamesFirst()
	{
		// F appears twice, and the first value, 9, wins. ID and REQID coexist, and getVar("ID")
		// gives 2, not 4, so names match whole.
		Message m = new Message("SF=0&F=9&REQID=4&ID=2&F=10&A=", null);
		assertEquals("9", m.getVar("F"));
		assertEquals("2", m.getVar("ID"));
		assertEquals("", m.getAction());
		assertNull(m.getVar("T"));
		assertEquals("none", m.getVar("T", "none"));
		assertFalse(m.statusFail());
		assertFalse(m.wantReply());
		// The prefix puts SF=1 ahead of SF=0, and statusFail turns true, so the first occurrence
		// counts.
		m.addPrefix(Message.STATUS_FAIL, "1");
		assertTrue(m.statusFail());
		assertTrue(new Message("WR=1", null).wantReply());
	}

	@Test
	public void builderPutsWantReplyFirstAndSkipsNulls()
	{
		MessageBuilder mb = new MessageBuilder(true);
		mb.addAction("say");
		mb.addReplyID(null);
		mb.addStatus(true);
		mb.addStatus(false);
		mb.setBody("hej");
		Message m = mb.getMessage();
		// WR=1 leads. addReplyID(null) adds nothing, and neither does addStatus(false) after
		// addStatus(true).
		assertEquals("WR=1&A=say&SF=1", m.getHeaderAsString());
		assertEquals("hej", m.getBodyAsString());
		assertEquals("", new MessageBuilder().getMessage().getHeaderAsString());
	}

	@Test
	public void lookupReplacesOrKeepsAsAsked()
	{
		final List<String> heard = new ArrayList<String>();
		LookupUpdateListener l = new LookupUpdateListener() {
			public void valueAdded(LookupUpdateEvent e) { heard.add("added "+e.getNewValue()); }
			public void valueReplaced(LookupUpdateEvent e) { heard.add("replaced "+e.getOldValue()); }
			public void valueRemoved(LookupUpdateEvent e) { heard.add("removed "+e.getOldValue()); }
		};
		// With false, an existing key keeps its value: insert returns false and fires no event.
		Lookup keep = new Lookup(false);
		keep.addLookupUpdateListener(l);
		assertTrue(keep.insert("k", "old"));
		assertFalse(keep.insert("k", "new"));
		assertEquals("old", keep.lookup("k"));
		assertEquals(1, keep.getList().size());
		// The one-argument insert makes up a key, and two such inserts get different keys.
		assertNotEquals(keep.insert("x"), keep.insert("y"));
		assertEquals("[added old, added x, added y]", heard.toString());

		Lookup replace = new Lookup(true);
		replace.insert("a", "1");
		replace.insert("b", "2");
		assertTrue(replace.insert("a", "3"));
		assertEquals("3", replace.lookup("a"));
		// With true, a replaced key moves to the tail, and the size stays 2.
		assertEquals("a", replace.getList().getTail().getKey());
		assertEquals(2, replace.getList().size());
		// A null key finds nothing. A second remove of the same key gives null.
		assertNull(replace.lookup(null));
		assertEquals("3", replace.remove("a"));
		assertNull(replace.remove("a"));
	}

	@Test
	public void replyManagerDeliversOnceAndAnswersStrayReplies() throws Exception
	{
		Connection[] c = pair();
		ReplyManager rm = new ReplyManager();
		ReplyWait wait = new ReplyWait();
		String id = rm.registerForReply(new MessageBuilder(true).getMessage(), wait);
		// REPID carries the registered id, so this reply reaches the wait.
		Message reply = new Message("REPID="+id+"&WR=1&REQID=7&F=bob", null);
		rm.handleMessage(reply, c[0]);
		assertSame(reply, wait.waitForReply(1000));

		// the same reply again has nobody waiting: the sender hears so
		rm.handleMessage(reply, c[0]);
		// The stray reply's error goes back on the connection it came from. Its reply ID is the
		// stray's REQID, 7, and its To is the stray's From, bob.
		Message error = c[1].readMessage();
		assertEquals("7", error.getReplyID());
		assertEquals("bob", error.getTo());
		assertTrue(error.statusFail());
		c[0].close();
		c[1].close();
	}

	@Test
	public void connectionFramesMessagesAcrossASocket() throws Exception
	{
		Connection[] c = pair();
		final List<Message> read = new ArrayList<Message>();
		c[1].addConnectionInputListener(new ConnectionInputListener() {
			public void messageRead(ConnectionInputEvent e) { read.add(e.getMessage()); }
		});
		// 70000 bytes is past 65535, and the index cast covers every byte value.
		byte[] body = new byte[70000];
		for(int i = 0; i < body.length; i++)
			body[i] = (byte)i;
		// The å in the header checks that non-ASCII text survives framing.
		c[0].writeMessage(new Message("A=say&name=\u00e5sa", body));
		c[0].writeMessage(new Message("A=next", null));
		Message m = c[1].readMessage();
		assertEquals("\u00e5sa", m.getVar("name"));
		assertArrayEquals(body, m.getBodyAsData());
		assertEquals("next", c[1].readMessage().getAction());
		// The input listener saw both messages read.
		assertEquals(2, read.size());

		c[0].close();
		// A peer close reads as null. A read after this side's own close throws.
		assertNull(c[1].readMessage());
		c[1].close();
		try {
			c[1].readMessage();
			fail();
		} catch(IOException e) {
		}
	}

	@Test
	public void connectionRefusesABadFrameSize() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket ss = new ServerSocket(0, 1, loopback);
		Socket raw = new Socket(loopback, ss.getLocalPort());
		Connection c = new Connection(ss.accept());
		ss.close();
		// size 2 but a header of 5 bytes
		raw.getOutputStream().write(new byte[] { 0, 0, 0, 2, 0, 5 });
		try {
			c.readMessage();
			fail();
		} catch(IOException e) {
			assertEquals("Invalid message size", e.getMessage());
		}
		raw.close();
		c.close();
	}

	@Test
	public void multicasterAddsAndRemovesListeners()
	{
		final StringBuffer heard = new StringBuffer();
		ConnectionStateListener[] ls = new ConnectionStateListener[3];
		for(int i = 0; i < ls.length; i++) {
			// Each listener appends its own letter: a, b, c.
			final String name = "abc".substring(i, i+1);
			ls[i] = new ConnectionStateListener() {
				public void stateChanged(ConnectionStateEvent e) { heard.append(name); }
			};
		}
		ConnectionStateListener all = null;
		for(int i = 0; i < ls.length; i++)
			all = CoreEventMulticaster.add(all, ls[i]);
		all.stateChanged(new ConnectionStateEvent(this, ConnectionStateEvent.CONNECTION_CLOSED));
		all = CoreEventMulticaster.remove(all, ls[1]);
		all.stateChanged(new ConnectionStateEvent(this, ConnectionStateEvent.CONNECTION_CLOSED));
		// All three run in order, then a and c once b is removed.
		assertEquals("abcac", heard.toString());
		all = CoreEventMulticaster.remove(all, ls[0]);
		// Down to one listener, the multicaster returns that listener itself. Removing it too
		// gives null.
		assertSame(ls[2], all);
		assertNull(CoreEventMulticaster.remove(all, ls[2]));
	}

	@Test
	public void threadPoolRunsEveryTask() throws Exception
	{
		final ThreadPool pool = new ThreadPool(0, 4, 0);
		final AtomicInteger ran = new AtomicInteger();
		final Executable count = new Executable() {
			public void execute(Object o) { ran.incrementAndGet(); }
		};
		// two busy threads preempt the workers, so a hand-over between check and wait shows up
		final AtomicBoolean done = new AtomicBoolean();
		Thread[] threads = new Thread[6];
		for(int t = 0; t < threads.length; t++) {
			// Threads 0 and 1 spin until done, to take CPU from the workers. The other four submit
			// 10000 tasks each, 40000 in all.
			final boolean busy = t < 2;
			threads[t] = new Thread() {
				public void run() {
					if(busy) while(!done.get()) Thread.onSpinWait();
					else for(int i = 0; i < 10000; i++) pool.execute(count);
				}
			};
			threads[t].start();
		}
		for(int t = 2; t < threads.length; t++)
			threads[t].join();
		done.set(true);
		// a method taking a primitive, found from its wrapper argument
		pool.executeReflect(ran, "addAndGet", 2);
		// Tasks may still be running after the submitters finish, so this polls up to about 5
		// seconds before destroying the pool.
		for(int i = 0; i < 100 && ran.get() < 40002; i++)
			Thread.sleep(50);
		pool.destroy();
		assertEquals(40002, ran.get());
	}
}
