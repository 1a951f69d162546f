/*
 * Tests jPrint_2 by really printing. Some calls return while their Swing dialog is still pending,
 * and others block on it; answer clicks the dialog from the test thread, with async used for the
 * blocking calls. The pdfs listing taken before each job tells the new file apart, newPdf waits
 * until it is fully written, and ocr turns its page into text. Row ranges are checked by reading
 * jPrint_2's private jtab through reflection.
 */
package jPrint;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

/**
 * Prints to CUPS's PDF printer (set up by .ci/run), answers the dialogs as a person would, and
 * reads the text of the PDF that comes out with pdftoppm and tesseract.
 */
class JPrintTest {
	/**
	 * The folder the PDF printer writes into; pdfs and newPdf compare listings of it.
	 */
	static final File PDF_FOLDER = new File(System.getProperty("user.home"), "PDF");

	@TempDir
	static File folder;

	@BeforeAll
	static void startJavaFx() {
		// The TextArea and TableView used here are JavaFX controls, so the toolkit must be
		// running. Platform.startup throws IllegalStateException when it already is.
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyRunning) {
			// the program's own start in this JVM has it running
		}
	}

	@Test
	void nullGivesTheHelpAndAnUnknownObjectFails() {
		jPrint_2 printer = new jPrint_2();
		// Neither call is followed by an answer, so neither needs a dialog to be clicked.
		assertTrue(printer.print(null).startsWith("I can print the following"));
		assertEquals("Failed to Print [Integer] <don't know how to yet>", printer.print(42));
	}

	@Test
	void aStringAndATextAreaArePrintedAfterThePrintDialog() throws Exception {
		Set<File> before = pdfs();
		assertEquals("Printing a [String]", new jPrint_2().print("Hello printer"));
		// print has already returned by this point, so answer clicks Print in the dialog titled
		// Print from this same thread.
		answer("Print", "Print");
		assertTrue(ocr(newPdf(before)).contains("Hello printer"));

		before = pdfs();
		assertEquals("Printing a [TextArea]", new jPrint_2().print(new TextArea("Area of text")));
		answer("Print", "Print");
		assertTrue(ocr(newPdf(before)).contains("Area of text"));
	}

	@Test
	void aTableViewPrintsTheChosenRowsUnderItsId() throws Exception {
		jPrint_2 printer = new jPrint_2();
		// Rows are counted from 1: 3 to 5 keeps row3, row4 and row5 and drops row2 and row6. Index
		// 2 of the printed table then holds quantity 5.
		printer.startTabRow = 3;
		printer.endTabRow = 5;
		Set<File> before = pdfs();
		assertEquals("table printed", printer.print(table("stock", "row")));
		answer("Print", "Print");
		String text = ocr(newPdf(before));
		assertTrue(text.contains("Table : stock"), text);
		assertTrue(text.contains("row3") && text.contains("row5"), text);
		assertEquals(5, printerTable(printer).getValueAt(2, 1));
		assertFalse(text.contains("row2") || text.contains("row6"), text);

		// the same rows again, from a table with no id
		assertEquals("table printed", printer.print(table(null, "row")));
		// With no id, the same three rows are kept. Cancel is clicked, so no PDF is awaited.
		assertEquals(3, printerTable(printer).getRowCount());
		assertEquals("row3", printerTable(printer).getValueAt(0, 0));
		answer("Print", "Cancel");
	}

	@Test
	void theRowRangeIsClampedToTheTable() throws Exception {
		// Worked cases: 0..0 gives all 10 rows. 4..99 clamps the end to 10, giving 7 rows from
		// row4. A start after the end (8..3) gives rows 1 to 3. A negative start (-2..2) gives
		// rows 1 to 2.
		assertRows(0, 0, 10, "row1");
		assertRows(4, 99, 7, "row4");
		assertRows(8, 3, 3, "row1");
		assertRows(-2, 2, 2, "row1");
	}

	@Test
	void anUnknownCellTypeFailsAfterTheMessage() throws Exception {
		TableView<Object[]> table = table("numbers", "row");
		// The char 'x' in the first row is a cell type that print cannot handle.
		table.getItems().set(0, new Object[] { 'x', 1 });
		// Runs on another thread because print returns Failed only after the Message dialog is
		// answered.
		CompletableFuture<String> result = async(() -> new jPrint_2().print(table));
		answer("Message", "OK");
		assertEquals("Failed", result.get(20, TimeUnit.SECONDS));
	}

	@Test
	void printFileSendsTheRawTextToTheChosenPrinter() throws Exception {
		File file = write("raw.txt", "Raw text job");
		Set<File> before = pdfs();
		jPrint_2 printer = new jPrint_2();
		// printFile waits on the Printer Selection dialog, so it runs asynchronously while answer
		// clicks OK.
		CompletableFuture<String> result = async(() -> printer.printFile(file.getPath()));
		answer("Printer Selection", "OK");
		assertEquals("ok", result.get(20, TimeUnit.SECONDS));
		assertTrue(ocr(newPdf(before)).contains("Raw text job"));

		File missing = new File(folder, "missing.txt");
		// A missing file returns without any dialog, so a 5 second wait is enough.
		assertEquals("Nothing to print", async(() -> printer.printFile(missing.getPath())).get(5, TimeUnit.SECONDS));

		// a machine whose CUPS does not answer has no printer for plain text
		assertEquals("no printer selected\n", run("env", "CUPS_SERVER=localhost:1", System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), JPrintTest.class.getName(), file.getPath()));
	}

	/** printFile in a JVM of its own: prints the answer. */
	public static void main(String[] args) {
		// Prints only the result, so run can compare stdout exactly, including the newline that
		// println adds.
		System.out.println(new jPrint_2().printFile(args[0]));
	}

	@Test
	void printFile2AndPrintFileNoThreadsPrintTheLinesUnderTheHeader() throws Exception {
		File file = write("report.txt", "First line of the report\nSecond line of the report\n");
		Set<File> before = pdfs();
		// printFile2 returns ok before its Print dialog is answered, while printFileNoThreads
		// below waits for it and so runs asynchronously.
		assertEquals("ok", new jPrint_2().printFile2(file.getPath(), "Monthly report", "Monospaced-PLAIN-12"));
		answer("Print", "Print");
		String text = ocr(newPdf(before));
		assertTrue(text.contains("Monthly report") && text.contains("Second line of the report"), text);

		before = pdfs();
		CompletableFuture<String> result = async(
				() -> new jPrint_2().printFileNoThreads(file.getPath(), "Weekly report", null));
		answer("Print", "Print");
		assertEquals("ok", result.get(30, TimeUnit.SECONDS));
		text = ocr(newPdf(before));
		assertTrue(text.contains("Weekly report") && text.contains("First line of the report"), text);

		File missing = new File(folder, "missing.txt");
		assertEquals("Nothing to print", new jPrint_2().printFile2(missing.getPath(), "Monthly report", null));
		assertEquals("Nothing to print", new jPrint_2().printFileNoThreads(missing.getPath(), "Weekly report", null));
	}

	static void assertRows(int start, int end, int rows, String first) throws Exception {
		// Each case prints, reads the rows kept in jtab, and then clicks Cancel in the print
		// dialog.
		jPrint_2 printer = new jPrint_2();
		printer.startTabRow = start;
		printer.endTabRow = end;
		printer.print(table("range", "row"));
		JTable printed = printerTable(printer);
		assertEquals(rows, printed.getRowCount());
		assertEquals(first, printed.getValueAt(0, 0));
		answer("Print", "Cancel");
	}

	static JTable printerTable(jPrint_2 printer) throws Exception {
		// jtab is private, so reflection reads the JTable that print built from the chosen rows of
		// the TableView.
		Field field = jPrint_2.class.getDeclaredField("jtab");
		field.setAccessible(true);
		return (JTable) field.get(printer);
	}

	/**
	 * Ten rows, with name prefix+i and quantity i for i from 1 to 10, so row n always holds the
	 * name prefix followed by n.
	 */
	static TableView<Object[]> table(String id, String prefix) {
		TableView<Object[]> table = new TableView<>();
		table.setId(id);
		table.getColumns().add(new TableColumn<Object[], String>("Name"));
		table.getColumns().add(new TableColumn<Object[], Integer>("Quantity"));
		table.setItems(FXCollections.observableArrayList());
		for (int i = 1; i <= 10; i++) {
			table.getItems().add(new Object[] { prefix + i, i });
		}
		return table;
	}

	static <T> CompletableFuture<T> async(Supplier<T> call) {
		return CompletableFuture.supplyAsync(call);
	}

	static File write(String name, String text) throws Exception {
		File file = new File(folder, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Clicks the button of the dialog with that title, once the dialog shows. */
	static void answer(String title, String button) throws Exception {
		// Polls the open AWT windows for up to 30 seconds. The click runs on the Swing event
		// thread through invokeAndWait.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				// A matching dialog whose button is not found yet is searched again on the next
				// pass.
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
					AbstractButton b = find(w, button);
					if (b != null) {
						SwingUtilities.invokeAndWait(b::doClick);
						return;
					}
				}
			}
			Thread.sleep(100);
		}
		fail("no dialog " + title);
	}

	/**
	 * Depth-first search by exact button text; the first match in component order wins.
	 */
	static AbstractButton find(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton inner = find((Container) c, text);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	static Set<File> pdfs() {
		File[] files = PDF_FOLDER.listFiles();
		// listFiles gives null while the folder does not exist, which counts as an empty listing.
		return files == null ? new HashSet<>() : new HashSet<>(Arrays.asList(files));
	}

	/** Waits for the PDF that the printer writes after the given listing. */
	static File newPdf(Set<File> before) throws Exception {
		// A new .pdf counts only once its size is nonzero and unchanged over 500 ms, so a file
		// still being written is not read. Gives up after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			for (File f : pdfs()) {
				if (!before.contains(f) && f.getName().endsWith(".pdf")) {
					long size = f.length();
					Thread.sleep(500);
					if (size > 0 && size == f.length()) {
						return f;
					}
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no PDF came out");
	}

	static String ocr(File pdf) throws Exception {
		File page = new File(folder, "page");
		// Renders at 150 dpi. -singlefile writes page.png with no page-number suffix, which is the
		// name tesseract reads; the - argument sends its text to stdout.
		run("pdftoppm", "-r", "150", "-png", "-singlefile", pdf.getPath(), page.getPath());
		return run("tesseract", page.getPath() + ".png", "-");
	}

	static String run(String... command) throws Exception {
		// Stderr is discarded, so only stdout is read. Reading all output before waitFor keeps a
		// full pipe from blocking the child, and a nonzero exit fails the test.
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		return out;
	}
}
