/*
 * Posts four messages to a queue kept in files, then pops, confirms and gives back some of them,
 * and reopens the same directory to find the unconfirmed one again. The last message, an
 * ArpPingPacket, is sent as its stored serialized bytes from one End to another over a loopback
 * socket and read back as an object. Messages are stored as JBoss-serialized bytes, which read
 * decodes.
 */
import com.braritro.powerpro.internet.mserver.queue.BaseThread;
import com.braritro.powerpro.internet.mserver.queue.MessageQueueFile;
import com.braritro.powerpro.internet.mserver.queue.QueueObject;
import com.braritro.powerpro.lan.mserver.ArpPingPacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.jboss.serial.io.JBossObjectInputStream;

/** What a caller of 002_powerpro does: a message queue in files, and a packet sent with BaseThread's framing. */
public class MessageQueueExample {
	/** One end of a connection; the gateway's connection threads extend BaseThread the same way. */
	static class End extends BaseThread {
		End(Socket socket) throws IOException {
			super("example end");
			setInputStream(socket.getInputStream());
			setOutputStream(socket.getOutputStream());
		}

		@Override
		public Object readObject() throws IOException {
			return super.readObject();
		}
	}

	public static void main(String[] args) throws Exception {
		String directory = Files.createTempDirectory("queue").toString();
		MessageQueueFile queue = open(directory);
		// Only "high" is posted with 5 rather than 0 as the second argument, and the first pop is
		// the one named for it.
		queue.postMessage("low", 0, 60, null, true);
		queue.postMessage("high", 5, 60, null, true);
		queue.postMessage("returned", 0, 60, null, true);
		ArpPingPacket ping = new ArpPingPacket();
		ping.setLeaseId(1001);
		ping.setIpAddress("10.20.0.10");
		queue.postMessage(ping, 0, 60, null, true);

		QueueObject high = queue.popMessage(null);
		// "high" is confirmed; "low" is popped but never confirmed; "returned" is given back with
		// returnBackToQueue, so the next pop yields it again.
		queue.confirmMessage(high.getId());
		QueueObject low = queue.popMessage(null);
		QueueObject returned = queue.popMessage(null);
		queue.returnBackToQueue(returned, 0);
		System.out.println("popped in order: " + read(high) + ", " + read(low) + ", " + read(returned) + " (given back)");
		QueueObject again = queue.popMessage(null);
		queue.confirmMessage(again.getId());
		System.out.println("popped again and confirmed: " + read(again));
		queue.close();

		// "low" was popped but not confirmed: a new queue object on the same directory finds it.
		queue = open(directory);
		System.out.println("found again in " + directory + ": " + read(queue.popMessage(null)));

		// The next pop is the ArpPingPacket.
		QueueObject packet = queue.popMessage(null);
		// Port 0 picks a free port; the client can connect before accept because the pending
		// connection waits in the server socket's backlog.
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort()); Socket accepted = server.accept()) {
			// The stored bytes are sent unchanged, so the receiving End's readObject gives back
			// the ArpPingPacket itself.
			new End(client).writeObject(packet.getSerializedObject(), false, false);
			ArpPingPacket received = (ArpPingPacket) new End(accepted).readObject();
			System.out.println("received over the socket: ArpPingPacket for lease " + received.getLeaseId() + " at " + received.getIpAddress());
		}
		queue.close();
	}

	/** Callers extend the file queue, as the gateway's GatewayMessageQueue does. */
	static MessageQueueFile open(String directory) throws Exception {
		MessageQueueFile queue = new MessageQueueFile() {};
		queue.setDbDirectory(directory);
		return queue;
	}

	static Object read(QueueObject object) throws Exception {
		return new JBossObjectInputStream(new ByteArrayInputStream(object.getSerializedObject())).readObject();
	}
}
