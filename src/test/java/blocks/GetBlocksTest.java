/*
 * Checks GetBlocks end to end by writing small bedGraph-style coverage and paired-coverage files
 * into a temporary directory, running it, and reading back the blocks and superblocks files it
 * writes. Each test writes its inputs as space-separated strings, and the shared run helper turns
 * the spaces into tabs, so every test takes the same write, run and read path. Expected regions
 * are printed as chromosome:start-end, with the start one above the input's zero-based start, so
 * an input start of 10 is printed as 11.
 */
package blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetBlocksTest {
	@TempDir
	Path dir;

	// Inputs are written with spaces for tabs; returns the lines of the blocks file, then of the superblocks file.
	private List<List<String>> run(String coverage, String paired, int minPairedCov, int superLength, int superOverlap, int maxLength) throws IOException {
		// writeString replaces any existing file, so a second run call in the same test overwrites
		// the inputs of the first.
		Path cov = Files.writeString(dir.resolve("cov.bedGraph"), coverage.replace(' ', '\t'));
		Path pair = Files.writeString(dir.resolve("pair.bedGraph"), paired.replace(' ', '\t'));
		Path blocks = dir.resolve("blocks.txt");
		Path superblocks = dir.resolve("superblocks.txt");
		new GetBlocks(cov.toString(), pair.toString(), blocks.toString(), superblocks.toString()).run(minPairedCov, superLength, superOverlap, maxLength);
		return List.of(Files.readAllLines(blocks), Files.readAllLines(superblocks));
	}

	@Test
	void nonZeroLinesMergeIntoOneBlock() throws IOException {
		// The leading zero line [0,10) is left out, and the two nonzero lines join into one block,
		// printed as 11-30.
		List<List<String>> out = run("chr1 0 10 0\nchr1 10 20 3\nchr1 20 30 4\n", "", 5, 1000, 100, 1000);
		assertEquals(List.of("chr1:11-30"), out.get(0));
	}

	@Test
	void blocksGroupIntoOverlappingSuperblocks() throws IOException {
		// chr1 has no paired coverage, so each zero line ends a block: 1-600, 701-1200, 1301-1800
		List<List<String>> out = run("chr1 0 600 5\nchr1 600 700 0\nchr1 700 1200 5\nchr1 1200 1300 0\nchr1 1300 1800 5\n", "", 5, 1000, 100, 5000);
		// With superLength 1000, the first superblock takes blocks 1-600 and 701-1200, and the
		// next one starts back at 701.
		assertEquals(List.of("chr1:1-1200", "chr1:701-1800"), out.get(1));
		// block 111-120 is shorter than superOverlap, so the next superblock steps back to 51 and counts it once
		out = run("chr1 0 40 5\nchr1 40 50 0\nchr1 50 100 5\nchr1 100 110 0\nchr1 110 120 5\nchr1 120 130 0\nchr1 130 160 5\nchr1 160 170 0\nchr1 170 180 5\n", "", 5, 100, 20, 1000);
		assertEquals(List.of("chr1:1-120", "chr1:51-180"), out.get(1));
	}

	@Test
	void zeroGapBridgedOutsideLowPairedRegionsAndEndedInsideOne() throws IOException {
		// low paired regions [100,200) and [300,400); gaps start at 50 and 250 (bridged) and at 350 (ends the block)
		String paired = "chr1 0 100 10\nchr1 100 200 2\nchr1 200 300 10\nchr1 300 400 2\n";
		String coverage = "chr1 0 50 5\nchr1 50 60 0\nchr1 60 250 5\nchr1 250 260 0\nchr1 260 350 5\nchr1 350 360 0\nchr1 360 500 5\n";
		assertEquals(List.of("chr1:1-350", "chr1:361-500"), run(coverage, paired, 5, 1000, 100, 1000).get(0));
	}

	@Test
	void chromosomeChangeClosesBlockAndPairedRegion() throws IOException {
		// the low region [100,200) is still open when chr2 starts and belongs to chr1 alone
		String paired = "chr1 0 100 10\nchr1 100 200 1\nchr2 0 50 10\n";
		String coverage = "chr1 0 150 5\nchr1 150 160 0\nchr1 160 200 5\nchr2 0 150 5\nchr2 150 160 0\nchr2 160 200 5\n";
		List<List<String>> out = run(coverage, paired, 5, 1000, 100, 5000);
		assertEquals(List.of("chr1:1-150", "chr1:161-200", "chr2:1-200"), out.get(0));
		// chr1's two blocks join into the superblock 1-200, and chr2 gets a separate one.
		assertEquals(List.of("chr1:1-200", "chr2:1-200"), out.get(1));
	}

	@Test
	void blankLinesSkippedAndDecimalPairedCoverageTruncated() throws IOException {
		// 4.9 truncates to 4, below 5: [200,300) is a low region
		String paired = "\nchr1 0 200 10\n\nchr1 200 300 4.9\n\n";
		String coverage = "chr1 0 100 5\n\nchr1 100 150 0\nchr1 150 250 5\nchr1 250 260 0\n\nchr1 260 300 5\n\n";
		assertEquals(List.of("chr1:1-250", "chr1:261-300"), run(coverage, paired, 5, 1000, 100, 1000).get(0));
	}

	@Test
	void longBlockSplitAtMaxLength() throws IOException {
		List<List<String>> out = run("chr1 0 2500 5\n", "", 5, 1000, 100, 1000);
		// The 2500-long block is cut into pieces of at most 1001 bases, each starting 800 after
		// the previous one, and the last piece ends at 2500.
		assertEquals(List.of("chr1:1-1001", "chr1:801-1801", "chr1:1601-2500"), out.get(1));
	}
}
