/*
 * Tests DandDConnector, first against a DandDServer on port 11010, then against a one-connection
 * socket server that sends its reply in timed pieces. The first test checks that a failed command
 * returns flag 0 with the server's error text and that later commands still work; the second
 * checks that a reply cut in the middle of a UTF-16 character is put back together.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DandDConnectorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void putsADocumentAndGoesOnAfterAFailedCommand() throws Exception {
		// A port other than 11009, so this server does not clash with one already started on the
		// default port in the same JVM.
		DandDServer.main(new String[] { "11010" });
		File dad = folder.newFile("small.dad");
		Files.writeString(dad.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n"
				+ "<!DOCTYPE DandD SYSTEM \"http://dandd.example/DTD/DandD_3.1.2.dtd\"[]>\n<DandD>\n<DataBody/>\n</DandD>\n",
				StandardCharsets.UTF_16);
		DandDConnector dc = new DandDConnector("127.0.0.1", 11010);

		// getWithFlag returns the flag first and the text second.
		String[] failed = dc.getWithFlag("doc.createElement(\"Data\")");// no doc yet
		assertEquals("0", failed[0]);
		assertTrue(failed[1], failed[1].contains("No such variable: doc"));

		// The next call flushes doc, so put is expected to leave the loaded file in the variable
		// doc.
		dc.get("put(" + dad.getPath() + ")");
		String[] flushed = dc.getWithFlag("flushDocument(doc)");
		assertEquals("2", flushed[0]);
		// The line breaks between the elements are expected back as single spaces.
		assertTrue(flushed[1], flushed[1].endsWith("<DandD> <DataBody/> </DandD>"));

		dc.fetch("BYE");
		assertTrue(dc.isClosed());
	}

	@Test
	public void joinsAReplyThatArrivesSplitInsideACharacter() throws Exception {
		byte[] reply = "216\n<a>\u00e9</a>".getBytes(StandardCharsets.UTF_16BE);// flag 2, 16 bytes of data
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {// a server whose reply comes in pieces that end inside a character
			try (server; Socket sock = server.accept()) {
				OutputStream out = sock.getOutputStream();
				out.write("1".getBytes(StandardCharsets.UTF_16BE));
				sock.getInputStream().read(new byte[1024]);// the command
				// The reply is 24 bytes; the breaks at 11 and 17 fall on odd offsets, inside a
				// two-byte character, and the first piece holds the 8-byte head plus 3 data bytes.
				for (int[] piece : new int[][] { { 0, 11 }, { 11, 17 }, { 17, reply.length } }) {
					out.write(reply, piece[0], piece[1] - piece[0]);
					out.flush();
					Thread.sleep(300);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		DandDConnector dc = new DandDConnector("127.0.0.1", server.getLocalPort());
		assertEquals("<a>\u00e9</a>", dc.get("flushDocument(doc)"));
	}
}
