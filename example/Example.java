/*
 * Runs the block and superblock builder from the command line, passing four file paths to the
 * constructor and four integer thresholds to run.
 */
import blocks.GetBlocks;

// Usage, after the build: java -cp target/classes example/Example.java COVERAGE PAIRED_COVERAGE
// BLOCKS_OUT SUPERBLOCKS_OUT MIN_PAIRED_COV SUPER_LENGTH SUPER_OVERLAP MAX_LENGTH
public class Example {
	public static void main(String[] args) throws Exception {
		GetBlocks getBlocks = new GetBlocks(args[0], args[1], args[2], args[3]);
		getBlocks.run(Integer.parseInt(args[4]), Integer.parseInt(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]));
	}
}
