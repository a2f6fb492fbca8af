/*
 * Tests drive one in-process server, started once for the class, through real VNetClient logins on
 * localhost port 4070. They check login naming, login and logout events, server actions, routing
 * between users, reply waiting, proxy joining and lookup events. The static server and backbone
 * are shared by every test. Each test's clients are gathered by client(), so logoutAll can log
 * them out and stop their pools. noUsersOnline then waits for the backbone's user list to empty
 * before the next test starts. Tests that swap a service through addServer put the real one back
 * in a finally block, so later tests see it again.
 */
package org.selletor.vnet;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.selletor.vnet.client.VNCException;
import org.selletor.vnet.client.VNCListener;
import org.selletor.vnet.client.VNetClient;
import org.selletor.vnet.core.Connection;
import org.selletor.vnet.core.Connector;
import org.selletor.vnet.core.CoreRulesTest;
import org.selletor.vnet.core.LookupUpdateEvent;
import org.selletor.vnet.core.LookupUpdateListener;
import org.selletor.vnet.core.Message;
import org.selletor.vnet.core.MessageBuilder;
import org.selletor.vnet.core.MessageHandler;
import org.selletor.vnet.core.ReplyWait;
import org.selletor.vnet.server.BackBoneServer;
import org.selletor.vnet.server.ENV;
import org.selletor.vnet.server.Server;
import org.selletor.vnet.server.ServerControl;
import org.selletor.vnet.server.User;

/** One test a job, on one in-process server (port 4070) and the shipped vnetserver.pwd. */
public class JobsTest {
	/**
	 * Shared by all tests, since port 4070 can be bound only once per run.
	 */
	static ServerControl server;
	static BackBoneServer backbone;
	/**
	 * Filled by client(), which every test uses to make clients, so logoutAll reaches each one.
	 */
	List<VNetClient> clients = new ArrayList<VNetClient>();
	/** a lost message fails its test instead of hanging the run */
	@Rule public Timeout timeout = Timeout.seconds(30);
	/** a service that closes each connection without a reply */
	static final Server closer = new Server() {
		public boolean initServer(ENV env) { return true; }
		public void handleConnect(Connection c, Message login) { c.close(); }
	};

	@BeforeClass
	public static void startServer() throws Exception
	{
		// before the server runs, nothing answers on 4070
		try {
			// Runs before initServer, so the connect itself fails. A null listener is accepted
			// here, as it is throughout these tests.
			new VNetClient(null).login("localhost", "alice", "wonderland");
			fail("login without a server");
		} catch(VNCException e) {
			assertEquals("Could not connect to host.", e.getMessage());
		}
		server = new ServerControl();
		// On failure, the server's own error text becomes the assertion message.
		assertTrue(server.getErrorMessage(), server.initServer());
		server.startServer();
		// Kept so tests can reach its user list and dispatcher, and can put it back after swapping
		// "backbone" for closer.
		backbone = (BackBoneServer)server.getEnv().serverLookup.lookup("backbone");
	}

	@Before
	public void noUsersOnline() throws Exception
	{
		// The previous test's logouts may not have left the user list yet. This polls up to 100
		// times at 50 ms, about 5 seconds, before asserting.
		for(int i = 0; i < 100 && !backbone.getUserLookup().getList().isEmpty(); i++)
			Thread.sleep(50);
		assertTrue(backbone.getUserLookup().getList().isEmpty());
	}

	@After
	public void logoutAll()
	{
		for(VNetClient c : clients) {
			c.logout();
			// Destroying each pool stops the client's worker threads, so they do not pile up
			// across tests.
			c.getThreadPool().destroy();
		}
	}

	/**
	 * Records each listener callback as a string in arrival order. next() waits up to 5 seconds
	 * and returns null on timeout, so a missing event fails an assertEquals instead of blocking.
	 */
	static class Heard implements VNCListener {
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		public void VNSE_userLogin(String user) { events.add("login:"+user); }
		public void VNSE_userLogout(String user) { events.add("logout:"+user); }
		public void VNCE_serverConnectionLost() { events.add("lost"); }
		String next() throws InterruptedException { return events.poll(5, TimeUnit.SECONDS); }
	}

	/** keeps what it gets and answers nothing */
	static class Holder implements MessageHandler {
		String action;
		BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
		/**
		 * The connection of the last message handled, which lets a test write a late reply back on
		 * it.
		 */
		Connection conn;
		Holder(String action) { this.action = action; }
		public String[] getActions() { return new String[] { action }; }
		/**
		 * Never replies, so a sender that wants a reply waits until its timeout.
		 */
		public void handleMessage(Message m, Connection c) { conn = c; got.add(m); }
	}

	VNetClient client(VNCListener listener)
	{
		VNetClient c = new VNetClient(listener);
		clients.add(c);
		return c;
	}

	VNetClient login(String user, VNCListener listener) throws VNCException
	{
		VNetClient c = client(listener);
		// The password comes from the server's own passwd properties, so it matches what the
		// server checks.
		c.login("localhost", user, server.getEnv().passwd.getProperty(user));
		return c;
	}

	/**
	 * A null to addresses the server itself, as in the vnet.ping sends.
	 */
	static Message message(VNetClient from, String to, String action, boolean wantReply)
	{
		MessageBuilder mb = new MessageBuilder(wantReply);
		mb.addTo(to);
		mb.addFrom(from.getUserName());
		mb.addAction(action);
		return mb.getMessage();
	}

	/** sends one first message on a new connection and returns the answer; the server then closes it */
	static Message firstMessage(String... vars) throws IOException
	{
		// vars alternate between name and value. An odd count makes vars[i+1] run past the array
		// end.
		Connection c = Connector.connect("localhost", 4070);
		MessageBuilder mb = new MessageBuilder();
		for(int i = 0; i < vars.length; i += 2)
			mb.addVar(vars[i], vars[i+1]);
		c.writeMessage(mb.getMessage());
		Message reply = c.readMessage();
		// The second read must be null: the service closed the connection after its one answer.
		assertNull(c.readMessage());
		c.close();
		return reply;
	}

	@Test
	public void startRegistersServicesAndRefusesATakenPort() throws Exception
	{
		assertTrue(server.getEnv().serverLookup.lookup("proxy") != null && backbone != null);
		// Starts a second ServerControl in its own JVM while this class's server holds 4070. It
		// must exit with status 1.
		Process p = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp", "target/classes",
				ServerControl.class.getName()).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot stall the child process.
		String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
		assertEquals(1, p.waitFor());
		// nothing else printed: both data files were found
		assertEquals("Could not create server socket at port 4070", out.trim());
	}

	@Test
	public void firstMessagePicksTheService() throws Exception
	{
		// The echo service copies the login message's "say" into "said", writes that back and
		// closes.
		server.addServer("echo", new Server() {
			public boolean initServer(ENV env) { return true; }
			public void handleConnect(Connection c, Message login) throws IOException {
				MessageBuilder mb = new MessageBuilder();
				mb.addVar("said", login.getVar("say"));
				c.writeMessage(mb.getMessage());
				c.close();
			}
		});
		// The "server" variable of the first message picks the service. An unknown name gets a
		// failure reply instead.
		assertEquals("hi", firstMessage("server", "echo", "say", "hi").getVar("said"));
		Message r = firstMessage("server", "nowhere");
		assertTrue(r.statusFail());
		assertEquals("VNS: unable to locate the requested server.", r.getErrorMessage());
	}

	@Test
	public void loginNamesUsersAndRefusesBadLogins() throws Exception
	{
		VNetClient alice = client(null);
		// The first user to log in gets "". bob, logging in while alice is online, gets "alice".
		assertEquals("", alice.login("localhost", "alice", "wonderland"));
		assertEquals("alice", alice.getUserName());
		VNetClient bob = client(null);
		assertEquals("alice", bob.login("localhost", "bob", "builder"));
		// Repeated logins under one name get numbered suffixes: alice[2], then alice[3].
		assertEquals("alice[2]", login("alice", null).getUserName());
		assertEquals("alice[3]", login("alice", null).getUserName());
		try {
			client(null).login("localhost", "bob", "wrong");
			fail();
		} catch(VNCException e) {
			assertEquals("VNS: Incorrect login.", e.getMessage());
		}
		try {
			// A client that is already logged in is refused before any second session starts.
			bob.login("localhost", "bob", "builder");
			fail();
		} catch(VNCException e) {
			assertEquals("Already connected to server.", e.getMessage());
		}
		// With closer standing in for the backbone, the login connection closes unanswered, and
		// the client reports an IO error. finally restores the backbone.
		server.addServer("backbone", closer);
		try {
			client(null).login("localhost", "bob", "builder");
			fail();
		} catch(VNCException e) {
			assertEquals("IO error while talking to server.", e.getMessage());
		} finally {
			server.addServer("backbone", backbone);
		}
	}

	@Test
	public void othersHearLoginAndLogout() throws Exception
	{
		Heard heard = new Heard();
		login("alice", heard);
		VNetClient bob = login("bob", null);
		assertEquals("login:bob", heard.next());
		bob.logout();
		assertEquals("logout:bob", heard.next());
	}

	@Test
	public void serverAnswersItsActions() throws Exception
	{
		VNetClient alice = login("alice", null);
		// Addressed to nobody, vnet.ping is answered with a time variable and a from of "VNS".
		Message ping = alice.sendMessage(message(alice, null, "vnet.ping", true));
		assertTrue(Long.parseLong(ping.getVar("time")) > 0);
		assertEquals("VNS", ping.getFrom());

		Holder hello = new Holder("test.hello");
		// A handler added to the backbone's dispatcher joins list_actions after the two built-in
		// actions, in registration order.
		backbone.getDispatcher().registerHandler(hello);
		try {
			Message list = alice.sendMessage(message(alice, "VNS", "vnet.list_actions", true));
			assertEquals("vnet.ping,vnet.list_actions,test.hello", list.getBodyAsString());
			alice.sendMessage(message(alice, null, "test.hello", false));
			assertNotNull(hello.got.poll(5, TimeUnit.SECONDS));
		} finally {
			// Removed in finally, so later tests see only the built-in actions.
			backbone.getDispatcher().unregisterHandler(hello);
		}
		// An unknown action fails, with its name quoted in the error.
		Message x = alice.sendMessage(message(alice, null, "x", true));
		assertTrue(x.statusFail());
		assertEquals("VNS: unsupported action: 'x'", x.getErrorMessage());
	}

	@Test
	public void messagesReachOtherUsersAndTheirHandlers() throws Exception
	{
		Heard heard = new Heard();
		VNetClient alice = login("alice", heard);
		VNetClient bob = login("bob", null);
		// as a peer would, alice messages bob once she hears he is online
		assertEquals("login:bob", heard.next());
		assertNotNull(alice.sendMessage(message(alice, "bob", "vnet.ping", true)).getVar("time"));

		Holder chat = new Holder("chat");
		bob.registerHandler(chat);
		alice.sendMessage(message(alice, "bob", "chat", false));
		assertEquals("alice", chat.got.poll(5, TimeUnit.SECONDS).getFrom());
		// After unregistering, bob's side answers chat as a failure, and the Holder gets nothing
		// more.
		bob.unregisterHandler(chat);
		// bob's dispatcher now answers chat as unsupported, and the handler hears nothing
		assertTrue(alice.sendMessage(message(alice, "bob", "chat", true)).statusFail());
		assertTrue(chat.got.isEmpty());

		// A user who is not in the list gets a failure naming that user.
		Message offline = alice.sendMessage(message(alice, "carol", "chat", true));
		assertTrue(offline.statusFail());
		assertEquals("VNS: user not online: 'carol'", offline.getErrorMessage());
	}

	@Test
	public void usersAreReachedBeforeTheirWriterStarts() throws Exception
	{
		// carol's connection is in the user list but its autoWrite has not started, as just after a login
		Connection[] pair = CoreRulesTest.pair();
		// carol is the server-side end placed in the User. carolEnd plays carol's client and reads
		// what the server sends her.
		Connection carolEnd = pair[0], carol = pair[1];
		// Inserted straight into the user lookup, with no login, so nothing has started carol's
		// writer.
		backbone.getUserLookup().insert("carol", new User("carol", carol));
		try {
			VNetClient alice = login("alice", null);
			// alice's login is broadcast to carol as a user_login event.
			assertEquals("user_login", carolEnd.readMessage().getVar("event"));
			alice.sendMessage(message(alice, "carol", "chat", false));
			assertEquals("chat", carolEnd.readMessage().getAction());
		} finally {
			// carol is removed by hand, because she never logged in and logoutAll does not know
			// her.
			backbone.getUserLookup().remove("carol");
			carol.close();
			carolEnd.close();
		}
	}

	@Test
	public void repliesAreWaitedForDeliveredOrDropped() throws Exception
	{
		Heard heard = new Heard();
		VNetClient alice = login("alice", heard);
		VNetClient bob = login("bob", null);
		assertEquals("login:bob", heard.next());
		Holder hold = new Holder("hold");
		bob.registerHandler(hold);
		try {
			// Holder never answers, so this blocking send ends in the client's reply timeout,
			// which must stay under the 30 s rule.
			alice.sendMessage(message(alice, "bob", "hold", true));
			fail();
		} catch(VNCException e) {
			assertEquals("Reply timeout!", e.getMessage());
		}

		ReplyWait wait = new ReplyWait();
		// Given a ReplyWait, sendMessage hands back an id instead of blocking. The reply is
		// delivered to the wait.
		alice.sendMessage(message(alice, null, "vnet.ping", true), wait);
		assertNotNull(wait.waitForReply().getVar("time"));

		// Drops the message held from the timed-out send, so the poll below returns the new one.
		hold.got.clear();
		ReplyWait dropped = new ReplyWait();
		String id = alice.sendMessage(message(alice, "bob", "hold", true), dropped);
		// cancelReply returns the wait registered under that id and forgets it.
		assertSame(dropped, alice.cancelReply(id));
		Message held = hold.got.poll(5, TimeUnit.SECONDS);
		MessageBuilder late = new MessageBuilder();
		late.addReplyID(held.getRequestID());
		late.addAction("reply");
		late.addTo("alice");
		// A reply whose reply ID is the cancelled request's ID arrives after the cancel, so the
		// dropped wait gets nothing within 500 ms.
		hold.conn.writeMessage(late.getMessage());
		assertNull(dropped.waitForReply(500));

		alice.logout();
		try {
			// After logout, sends fail at once in the client.
			alice.sendMessage(message(alice, null, "vnet.ping", true));
			fail();
		} catch(VNCException e) {
			assertEquals("Not connected to server.", e.getMessage());
		}
	}

	@Test
	public void proxyJoinsTwoUsers() throws Exception
	{
		VNetClient alice = login("alice", null);
		VNetClient bob = login("bob", null);
		Connection a = alice.createProxyConn("bob");
		String connID = a.getProperty("connID");
		// An unknown connID gives null. So does alice[2], because the proxy connection was made
		// for bob.
		assertNull(bob.connectToProxyConn("12345"));
		assertNull(login("alice", null).connectToProxyConn(connID));
		Connection b = bob.connectToProxyConn(connID);
		assertNotNull(b);

		a.writeMessage(new Message("A=hi", "to bob".getBytes()));
		assertEquals("to bob", b.readMessage().getBodyAsString());
		b.writeMessage(new Message("A=hi", "to alice".getBytes()));
		assertEquals("to alice", a.readMessage().getBodyAsString());
		// Closing one end ends the other end's stream, so b reads null.
		a.close();
		assertNull(b.readMessage());
		// from the moment connectToProxyConn returns, nothing the creator writes is lost
		for(int i = 0; i < 100; i++) {
			a = alice.createProxyConn("bob");
			b = bob.connectToProxyConn(a.getProperty("connID"));
			a.writeMessage(new Message("A=hi", null));
			assertEquals("hi", b.readMessage().getAction());
			a.close();
			b.close();
		}

		// With the stored password changed, createProxyConn fails for alice, who logged in with
		// the old one.
		server.getEnv().passwd.setProperty("alice", "changed");
		try {
			assertNull(alice.createProxyConn("bob"));
		} finally {
			server.getEnv().passwd.setProperty("alice", "wonderland");
		}
		// Saved so the real proxy service can be put back after the swap with closer.
		Server proxy = (Server)server.getEnv().serverLookup.lookup("proxy");
		server.addServer("proxy", closer);
		try {
			assertNull(alice.createProxyConn("bob"));
			assertNull(bob.connectToProxyConn(connID));
		} finally {
			server.addServer("proxy", proxy);
		}
		// An unsupported proxy command fails, with an error starting "proxy: command not
		// supported".
		Message r = firstMessage("server", "proxy", "command", "fly");
		assertTrue(r.statusFail());
		assertTrue(r.getErrorMessage().startsWith("proxy: command not supported"));
	}

	@Test
	public void logoutAndLostConnection() throws Exception
	{
		Heard aliceHeard = new Heard();
		Heard bobHeard = new Heard();
		VNetClient alice = login("alice", aliceHeard);
		VNetClient bob = login("bob", bobHeard);
		assertEquals("login:bob", aliceHeard.next());
		bob.registerHandler(new Holder("hold"));
		// A pending reply wait, so the test can check that a lost connection drops it.
		String id = alice.sendMessage(message(alice, "bob", "hold", true), new ReplyWait());

		((User)backbone.getUserLookup().lookup("alice")).conn.close();
		assertEquals("lost", aliceHeard.next());
		assertNull(alice.getServerConnection());
		// The lost connection has already cleared alice's pending replies, so cancel finds
		// nothing.
		assertNull(alice.cancelReply(id));
		assertEquals("logout:alice", bobHeard.next());

		bob.logout();
		assertNull(bob.getServerConnection());
		// bob's own logout sends him no event, checked by 300 ms of silence.
		assertNull(bobHeard.events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void lookupEventsTellTheirKind() throws Exception
	{
		final BlockingQueue<LookupUpdateEvent> heard = new LinkedBlockingQueue<LookupUpdateEvent>();
		LookupUpdateListener l = new LookupUpdateListener() {
			public void valueAdded(LookupUpdateEvent e) { heard.add(e); }
			public void valueReplaced(LookupUpdateEvent e) { heard.add(e); }
			public void valueRemoved(LookupUpdateEvent e) { heard.add(e); }
		};
		// One listener on both lookups, so one queue holds user and server events in order.
		backbone.getUserLookup().addLookupUpdateListener(l);
		server.getEnv().serverLookup.addLookupUpdateListener(l);
		try {
			// A login then logout yields an added event, then a removed event, for "alice".
			login("alice", null).logout();
			LookupUpdateEvent added = heard.poll(5, TimeUnit.SECONDS);
			LookupUpdateEvent removed = heard.poll(5, TimeUnit.SECONDS);
			// Putting the same backbone back under its name counts as a replace, and its new value
			// is that same object.
			server.addServer("backbone", backbone);
			LookupUpdateEvent replaced = heard.poll(5, TimeUnit.SECONDS);
			assertEquals("alice", added.getKey());
			assertEquals(LookupUpdateEvent.VALUE_ADDED, added.getId());
			assertEquals("alice", removed.getKey());
			assertEquals(LookupUpdateEvent.VALUE_REMOVED, removed.getId());
			assertSame(backbone, replaced.getNewValue());
			assertEquals(LookupUpdateEvent.VALUE_REPLACED, replaced.getId());
			// The three event kinds carry three distinct ids.
			assertEquals(3, new HashSet<Integer>(Arrays.asList(added.getId(), removed.getId(), replaced.getId())).size());
		} finally {
			backbone.getUserLookup().removeLookupUpdateListener(l);
			server.getEnv().serverLookup.removeLookupUpdateListener(l);
		}
	}
}
