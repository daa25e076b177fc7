/*
 * Tests Csv2dad end to end: a DandDServer is started once for the class, each test writes CSV text
 * into its own temporary folder, runs Csv2dad.main on it with the dadServers system property set,
 * and parses the .dad file expected beside it. The tests check how each column is typed and
 * encoded, how quoted text and empty columns come through, that bad input leaves no .dad, and what
 * is printed when no server answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
		// Four columns: a whole-number column, one with an empty header and negative values, a
		// decimal column with NA in row 2, and a text column whose quoted value holds a comma.
		return csv("id,,score,name\n1,-2,1.5,\"Smith, J\"\n2,3,NA,Jones\n3,-1,2.25,\"Smith, J\"\n");
	}

	private File csv(String text) throws Exception {
		// Every call writes data.csv, so a second call in the same test overwrites the first.
		File csv = new File(folder.getRoot(), "data.csv");
		Files.writeString(csv.toPath(), text);
		return csv;
	}

	// Converts csv with the stand-in; the .dad written beside it, or null when there is none
	private Document convert(File csv) throws Exception {
		System.setProperty("dadServers", "127.0.0.1");
		Csv2dad.main(new String[] { csv.getPath() });
		// Turns data.csv into data.dad and none.csv into none.dad.
		File dad = new File(csv.getParent(), csv.getName().replace(".csv", ".dad"));
		if (!dad.exists())
			return null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Keeps the parser from loading the external DTD named in the DOCTYPE, while getDoctype
		// still reports it.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder().parse(dad);
	}

	// The document's elements named tag, by the attribute key, or by Id when they have none
	private Map<String, Element> elements(Document dad, String tag, String key) {
		Map<String, Element> elements = new HashMap<>();
		NodeList list = dad.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			// Name elements carry no ShortName, so they are keyed by Id; on a duplicate key the
			// later element wins.
			elements.put(element.hasAttribute(key) ? element.getAttribute(key) : element.getAttribute("Id"), element);
		}
		return elements;
	}

	@Test
	public void convertsEachColumnToATypedDataVector() throws Exception {
		Document dad = convert(csv());
		assertEquals("http://dandd.example/DTD/DandD_3.1.2.dtd", dad.getDoctype().getSystemId());
		Map<String, Element> vectors = elements(dad, "DataVector", "ShortName");
		// The four columns plus one vector listing the rows where score is missing.
		assertEquals(5, vectors.size());
		assertEquals("Cardinal", vectors.get("id").getAttribute("DataType"));
		assertEquals("Ordinal", vectors.get("V1").getAttribute("DataType"));
		assertEquals("Measurement", vectors.get("score").getAttribute("DataType"));
		assertEquals("1.5 0 2.25 ", vectors.get("score").getTextContent());
		// Missing names the other vector; "2 " is row 2, where NA sits, and NA itself is written
		// as 0 in score.
		assertEquals("2 ", vectors.get(vectors.get("score").getAttribute("Missing")).getTextContent());
		Element name = vectors.get("name");
		assertEquals("Mark", name.getAttribute("DataType"));
		// Repeated text shares one code: "Smith, J" is 1 and Jones is 2.
		assertEquals("1 2 1 ", name.getTextContent());
		Element code = (Element) dad.getElementsByTagName("Code").item(0);
		assertEquals(name.getAttribute("Code"), code.getAttribute("Id"));
		assertEquals("\"Smith, J\" \"Jones\" ", code.getTextContent());
	}

	@Test
	public void keepsQuotesInTextAndAnEmptyLastColumn() throws Exception {
		Document dad = convert(csv("the \"x\" axis,n,\na \"b\" c,1,\nd\\e,2,3\n"));
		Map<String, Element> vectors = elements(dad, "DataVector", "ShortName");
		// The short name drops the spaces but keeps the quotes.
		Element axis = vectors.get("the\"x\"axis");
		assertEquals("the \"x\" axis", elements(dad, "Name", "Id").get(axis.getAttribute("LongName")).getTextContent());
		assertEquals("\"a \"b\" c\" \"d\\e\" ", dad.getElementsByTagName("Code").item(0).getTextContent());
		// Its empty header becomes V2, and the empty value in row 1 becomes 0.
		assertEquals("0 3 ", vectors.get("V2").getTextContent());// the empty last column
	}

	@Test
	public void writesNoDadWhenTheFileCannotBeReadOrConverted() throws Exception {
		assertNull(convert(csv("")));
		assertNull(convert(new File(folder.getRoot(), "none.csv")));
		assertNull(convert(csv("a,b\n1\n2,3\n")));// a short row
		assertNull(convert(csv("a,b\n1,2\n3\n")));// a short last row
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
		// Strips the output, then deletes everything up to the last line break, leaving only the
		// last line.
		assertEquals("1", out.toString().strip().replaceAll("(?s).*\\R", ""));// the last line
		assertFalse(new File(folder.getRoot(), "data.dad").exists());
	}
}
