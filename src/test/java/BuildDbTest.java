/*
 * Exercises BuildDb.main end to end: each test builds a small jar from class files on the test
 * classpath, runs main on it, and reads back the Prolog-style fact files it writes. Member facts
 * land in a file named after the package of the scanned classes, derives lines go both there and
 * into ClassHierarchy.pl, and BuildDb.count tallies member facts. Tests share these files and the
 * static count, so each calls fresh first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.Test;

public class BuildDbTest{

	// Deletes the given .pl files and resets the total, so a test starts from nothing of its own.
	static void fresh(String... files) throws Exception{
		// Deleting matters because main appends to existing files, as the rerun test shows.
		for( String f : files )	Files.deleteIfExists(Path.of(f));
		BuildDb.count = 0;
	}

	// Writes a jar of the named entries, with the class file's bytes where the classpath has them.
	static void jar(String name, String... entries) throws Exception{
		try( JarOutputStream out = new JarOutputStream(new FileOutputStream(name)) ){
			for( String e : entries ){
				out.putNextEntry(new JarEntry(e));
				// A null stream means the classpath lacks that entry, so the jar gets an empty
				// entry, as with notes.txt and Missing.class.
				InputStream in = ClassLoader.getSystemResourceAsStream(e);
				if( in != null )	in.transferTo(out);
			}
		}
	}

	static List<String> lines(String file) throws Exception{
		return Files.readAllLines(Path.of(file));
	}

	@Test
	public void scansJarGivenAsArgument() throws Exception{
		fresh("fixture_database.pl", "ClassHierarchy.pl");
		jar("fixture.jar", "fixture/Constants.class", "fixture/Sample.class", "fixture/Sample$Inner.class", "fixture/notes.txt");
		BuildDb.main(new String[]{ "fixture.jar" });
		List<String> facts = lines("fixture_database.pl");
		String sample = "derives( 'java.lang.Object', 'fixture.Sample' ).";
		String inner = "derives( 'java.lang.Object', 'fixture.Sample$Inner' ).";
		// Index 0 depends on entries being scanned in jar order: the interface Constants comes
		// first and gets no derives line.
		assertEquals("interfacemember( 'fixture', 'fixture.Constants', static, field, 'SIZE'( 'int' ) ).", facts.get(0));
		assertEquals(sample, facts.get(1));
		assertTrue(facts.contains("classmember( 'fixture', 'fixture.Sample', static, method, 'twice'( 'int', 'int' ) )."));
		assertTrue(facts.contains("classmember( 'fixture', 'fixture.Sample', instance, method, 'join'( 'java.lang.String', 'java.lang.String', 'long' ) )."));
		assertTrue(facts.contains("classmember( 'fixture', 'fixture.Sample', instance, field, 'size'( 'int' ) )."));
		assertTrue(facts.contains(inner));
		assertEquals(List.of(sample, inner), lines("ClassHierarchy.pl"));
		// Constants: 1 field; Sample: 2 own methods, 9 of Object's and 1 field; Inner: 9 of Object's
		assertEquals(22, BuildDb.count);
		// The extra 2 are the derives lines for Sample and Inner; the interface gets none.
		assertEquals(22 + 2, facts.size());
	}

	@Test
	public void skipsClassesNotFoundAndAppendsOnRerun() throws Exception{
		fresh("fixture_database.pl", "ClassHierarchy.pl");
		jar("rerun.jar", "fixture/Missing.class", "fixture/Sample$Inner.class");
		BuildDb.main(new String[]{ "rerun.jar" });
		// count is not reset between these two calls, so it sums both runs.
		BuildDb.main(new String[]{ "rerun.jar" });
		String inner = "derives( 'java.lang.Object', 'fixture.Sample$Inner' ).";
		assertEquals(List.of(inner, inner), lines("ClassHierarchy.pl"));
		List<String> facts = lines("fixture_database.pl");
		assertFalse(String.join("\n", facts).contains("Missing"));
		// 18 is Inner's 9 inherited Object methods, counted once per run.
		assertEquals(18, BuildDb.count);
		// One derives line per run, since the second run appends to the first run's file.
		assertEquals(18 + 2, facts.size());
	}

	@Test
	public void scansDefaultRtJarWithNoArgument() throws Exception{
		fresh("java.util_database.pl", "ClassHierarchy.pl");
		// The jar is written at the path main falls back to when given no argument.
		jar("C:\\j2dsk1.4.0_01\\jre\\lib\\rt.jar", "java/util/ArrayList.class", "java/util/Map$Entry.class");
		BuildDb.main(new String[0]);
		List<String> facts = lines("java.util_database.pl");
		assertTrue(facts.contains("interfacemember( 'java.util', 'java.util.Map$Entry', instance, method, 'getKey'( 'java.lang.Object' ) )."));
		// A static interface method is tagged static, like a static field.
		assertTrue(facts.contains("interfacemember( 'java.util', 'java.util.Map$Entry', static, method, 'comparingByKey'( 'java.util.Comparator' ) )."));
		// Only ArrayList appears, because Map$Entry is an interface.
		assertEquals(List.of("derives( 'java.util.AbstractList', 'java.util.ArrayList' )."), lines("ClassHierarchy.pl"));
	}

	@Test
	public void reportsMissingJarAndGoesOnPastOddClasses() throws Exception{
		assertThrows(UncheckedIOException.class, () -> BuildDb.main(new String[]{ "missing.jar" }));
		fresh("_database.pl", "fixture_database.pl", "ClassHierarchy.pl");
		// Sample's bytes under another name fail to link; the scan must go on past them.
		Path sample = Path.of(ClassLoader.getSystemResource("fixture/Sample.class").toURI());
		// The copy goes beside Sample.class on the classpath so that jar finds bytes for the
		// renamed entry.
		Files.copy(sample, sample.resolveSibling("Renamed.class"), StandardCopyOption.REPLACE_EXISTING);
		jar("odd.jar", "fixture/Renamed.class", "BuildDbTest.class", "fixture/Sample$Inner.class");
		BuildDb.main(new String[]{ "odd.jar" });
		assertEquals(List.of("derives( 'java.lang.Object', 'BuildDbTest' ).", "derives( 'java.lang.Object', 'fixture.Sample$Inner' )."), lines("ClassHierarchy.pl"));
		// A class in the default package gets an empty package name, hence '' and the file name
		// _database.pl.
		assertTrue(lines("_database.pl").contains("classmember( '', 'BuildDbTest', instance, method, 'scansJarGivenAsArgument'( 'void' ) )."));
	}
}
