// Stand-in for the DandD server that Csv2dad and DandDConnector talk to; the real server is not on this machine.
// Start: java stubs/DandDServer.java [port]   (port 11009 by default, on the loopback address)
// Text on the wire is UTF-16BE. A request is "<n>\n<command>\n", n the byte length of "<command>\n".
// A reply is a flag (1 done, 2 data follows, 0 failed) and, unless it is 1, "<d>\n<data>", d the byte length of data.
// A command is [name=]function(args) or [name=]name.method(args), run with the JDK's DOM; each connection has its own variables.

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DandDServer {
	private static final Charset ENCODING = StandardCharsets.UTF_16BE;
	// [name=][target.]method(args)[m]: m follows only put(FILE)'s loadDocument, the document's byte length
	private static final Pattern CALL = Pattern.compile("(?:(\\w+)=)?(?:(\\w+)\\.)?(\\w+)\\((.*)\\)(\\d*)");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 11009;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("DandDServer stand-in listening on " + server.getLocalSocketAddress());
		new Thread(() -> {
			while (true) {
				try {
					Socket sock = server.accept();
					new Thread(() -> serve(sock)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	private static void serve(Socket sock) {
		Map<String, Object> variables = new HashMap<>();
		try (sock) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			OutputStream out = sock.getOutputStream();
			out.write("1".getBytes(ENCODING));
			for (String command = readCommand(in); command != null && !command.equals("BYE\n"); command = readCommand(in)) {
				String reply;
				try {
					Object result = run(command, variables);
					reply = result instanceof String ? "2" + ((String) result).length() * 2 + "\n" + result : "1";
				} catch (Exception e) {
					reply = "0" + e.toString().length() * 2 + "\n" + e;
				}
				out.write(reply.getBytes(ENCODING));// one write: the client reads the head from one read
			}
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	// Reads "<n>\n" and then n bytes; null when the client has gone
	private static String readCommand(DataInputStream in) throws IOException {
		StringBuilder count = new StringBuilder();
		try {
			for (char c = in.readChar(); c != '\n'; c = in.readChar())
				count.append(c);
		} catch (EOFException e) {
			return null;
		}
		byte[] command = new byte[Integer.parseInt(count.toString())];
		in.readFully(command);
		return new String(command, ENCODING);
	}

	// Runs one command; a String result is data to send back, anything else is stored or dropped
	private static Object run(String command, Map<String, Object> variables) throws Exception {
		int lineEnd = command.indexOf('\n');
		Matcher call = CALL.matcher(command.substring(0, lineEnd));
		if (!call.matches())
			throw new IllegalArgumentException("Not a call: " + command.trim());
		String target = call.group(2), method = call.group(3);
		List<Object> args = arguments(call.group(4), variables);
		Object result;
		if (target != null) {
			result = invoke(variable(target, variables), method, args);
		} else if (method.equals("loadDocument")) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if (call.group(5).isEmpty()) {
				result = builder.newDocument();
			} else {// put(FILE): the document's text follows on the next line
				int length = Integer.parseInt(call.group(5)) / 2;
				result = builder.parse(new InputSource(new StringReader(command.substring(lineEnd + 1, lineEnd + 1 + length))));
			}
		} else if (method.equals("flushDocument")) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter text = new StringWriter();
			transformer.transform(new DOMSource((Node) args.get(0)), new StreamResult(text));
			result = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n" + text;
		} else {
			throw new IllegalArgumentException("No such function: " + method);
		}
		if (call.group(1) == null)
			return result;
		variables.put(call.group(1), result);
		return null;
	}

	private static Object invoke(Object target, String method, List<Object> args) {
		switch (method) {
		case "createElement":
			return ((Document) target).createElement((String) args.get(0));
		case "createTextNode":
			return ((Document) target).createTextNode((String) args.get(0));
		case "setAttribute":
			((Element) target).setAttribute((String) args.get(0), (String) args.get(1));
			return null;
		case "appendChild":
			return ((Node) target).appendChild((Node) args.get(0));
		default:
			throw new IllegalArgumentException("No such method: " + method);
		}
	}

	// Arguments are variable names or string literals in double quotes with backslash escapes
	private static List<Object> arguments(String text, Map<String, Object> variables) {
		List<Object> args = new ArrayList<>();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				StringBuilder literal = new StringBuilder();
				for (i++; text.charAt(i) != '"'; i++) {
					if (text.charAt(i) == '\\')
						i++;
					literal.append(text.charAt(i));
				}
				args.add(literal.toString());
			} else if (Character.isJavaIdentifierStart(c)) {
				int start = i;
				while (i + 1 < text.length() && Character.isJavaIdentifierPart(text.charAt(i + 1)))
					i++;
				args.add(variable(text.substring(start, i + 1), variables));
			}
		}
		return args;
	}

	private static Object variable(String name, Map<String, Object> variables) {
		if (!variables.containsKey(name))
			throw new IllegalArgumentException("No such variable: " + name);
		return variables.get(name);
	}
}
