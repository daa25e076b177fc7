import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Csv2dadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		DandDServer.main(new String[0]);// the stand-in, on Csv2dad's port 11009
	}

	private File csv() throws Exception {
		File csv = folder.newFile("data.csv");
		Files.writeString(csv.toPath(), "id,,score,name\n1,-2,1.5,\"Smith, J\"\n2,3,NA,Jones\n3,-1,2.25,\"Smith, J\"\n");
		return csv;
	}

	@Test
	public void convertsEachColumnToATypedDataVector() throws Exception {
		System.setProperty("dadServers", "127.0.0.1");
		Csv2dad.main(new String[] { csv().getPath() });

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document dad = factory.newDocumentBuilder().parse(new File(folder.getRoot(), "data.dad"));
		assertEquals("http://dandd.example/DTD/DandD_3.1.2.dtd", dad.getDoctype().getSystemId());
		Map<String, Element> vectors = new HashMap<>();// by ShortName, or by Id when it has none
		NodeList list = dad.getElementsByTagName("DataVector");
		for (int i = 0; i < list.getLength(); i++) {
			Element vector = (Element) list.item(i);
			vectors.put(vector.hasAttribute("ShortName") ? vector.getAttribute("ShortName") : vector.getAttribute("Id"), vector);
		}
		assertEquals(5, vectors.size());
		assertEquals("Cardinal", vectors.get("id").getAttribute("DataType"));
		assertEquals("Ordinal", vectors.get("V1").getAttribute("DataType"));
		assertEquals("Measurement", vectors.get("score").getAttribute("DataType"));
		assertEquals("1.5 0 2.25 ", vectors.get("score").getTextContent());
		assertEquals("2 ", vectors.get(vectors.get("score").getAttribute("Missing")).getTextContent());
		Element name = vectors.get("name");
		assertEquals("Mark", name.getAttribute("DataType"));
		assertEquals("1 2 1 ", name.getTextContent());
		Element code = (Element) dad.getElementsByTagName("Code").item(0);
		assertEquals(name.getAttribute("Code"), code.getAttribute("Id"));
		assertEquals("\"Smith, J\" \"Jones\" ", code.getTextContent());
	}

	@Test
	public void printsOneAndWritesNothingWhenNoServerAnswers() throws Exception {
		System.setProperty("dadServers", "127.0.0.2");// loopback, but the stand-in listens on 127.0.0.1 only
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Csv2dad.main(new String[] { csv().getPath() });
		} finally {
			System.setOut(stdout);
		}
		assertEquals("1", out.toString().strip().replaceAll("(?s).*\\R", ""));// the last line
		assertFalse(new File(folder.getRoot(), "data.dad").exists());
	}
}
