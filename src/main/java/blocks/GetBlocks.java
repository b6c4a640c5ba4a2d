/*
 * Reads two tab-separated coverage tracks with columns chromosome, start, end and coverage, and
 * writes region lists as chromosome:start-end lines. run first scans the paired track into
 * per-chromosome runs of coverage below a threshold. It then scans the main track, merging runs of
 * non-zero coverage into blocks and bridging zero gaps unless the gap starts inside one of those
 * runs. Each chromosome's blocks are buffered and passed to getSuperblocks on a chromosome change
 * and at end of input. withinPaired deletes runs as it passes them, so queries are expected in
 * ascending position per chromosome.
 */
package blocks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class GetBlocks {
	private File covFile;
	private File covPairFile;
	private File outFile;
	private File superOutFile;
	
	public GetBlocks(String coverageFile, String coveragePairedFile, String outString, String superOutString) {
		this.covFile = new File(coverageFile);
		this.covPairFile = new File(coveragePairedFile);
		this.outFile = new File(outString);
		this.superOutFile = new File(superOutString);
	}
	
	/**
	 * Both output files are overwritten. superLength is the minimum covered length of a
	 * superblock, maxLength caps a single printed window, and superOverlap sets how much
	 * consecutive superblocks share.
	 */
	public void run(int minPairedCov, int superLength, int superOverlap, int maxLength) throws IOException {
		// first step: get regions in the paired-end coverage file with coverage below minPairedCov
		FileReader fr = new FileReader(covPairFile);
		BufferedReader br = new BufferedReader(fr, 1000000);
		Scanner covPairScanner = new Scanner(br);
		// Maps chromosome to low-paired runs, keyed by run start with run end as value, in file
		// order.
		HashMap<String, LinkedHashMap<Long, Long>> noPairedCovMap = new HashMap<String, LinkedHashMap<Long, Long>>();
		boolean lowCov = false;
		long start = 0;
		long end = 0;
		String chr = "";
		while (covPairScanner.hasNext()) {
			String line = covPairScanner.nextLine().trim();
			while (line.equals("") && covPairScanner.hasNext()) {
				line = covPairScanner.nextLine().trim();
			}
			String[] lineItems = line.split("\t");
			if (chr.equals(lineItems[0])) {
				long coverage;
				try {
					coverage = Long.parseLong(lineItems[3]);
				} catch (NumberFormatException e) {
					// Decimal coverage is truncated, so "2.7" counts as 2.
					coverage = (long) Double.parseDouble(lineItems[3]);
				}
				if (coverage < minPairedCov) {
                    if(lowCov) {
                		end = Long.parseLong(lineItems[2]);
                    } else {
    					start = Long.parseLong(lineItems[1]);
    					end = Long.parseLong(lineItems[2]);
                        lowCov = true;
                    }
                } else {
                	if(lowCov) {
                		// A run closes at the first line at or above the threshold and keeps the
                		// end of its last low line.
                		noPairedCovMap.get(chr).put(start, end);
                		lowCov = false;
                	}
                }
			} else {
				// Flushed before chr is reassigned, because the pending run belongs to the
				// previous chromosome's map.
				if(lowCov) {
            		noPairedCovMap.get(chr).put(start, end);
            		lowCov = false;
            	}
				start = Long.parseLong(lineItems[1]);
				end = Long.parseLong(lineItems[2]);
				chr = lineItems[0];
				long coverage;
				try {
					coverage = Long.parseLong(lineItems[3]);
				} catch (NumberFormatException e) {
					coverage = (long) Double.parseDouble(lineItems[3]);
				}
				if (coverage < minPairedCov) {
					lowCov = true;
				}
				// A chromosome that reappears after another one gets a fresh map, replacing its
				// earlier runs.
				noPairedCovMap.put(chr, new LinkedHashMap<Long, Long>());
			}
		}
		if(lowCov) {
			noPairedCovMap.get(chr).put(start, end);
		}
		covPairScanner.close();
		
		// second step: merge elements with non-zero coverage into blocks, bridging
		// zero-coverage gaps that do not start in a region of low paired-end coverage
		FileReader fr1 = new FileReader(covFile);
		BufferedReader br1 = new BufferedReader(fr1, 1000000);
		Scanner covScanner = new Scanner(br1);
		FileWriter fw1 = new FileWriter(outFile);
		BufferedWriter bw1 = new BufferedWriter(fw1, 1000000);
		PrintWriter outfile = new PrintWriter(bw1);
		FileWriter fw2 = new FileWriter(superOutFile);
		BufferedWriter bw2 = new BufferedWriter(fw2, 1000000);
		PrintWriter superOutfile = new PrintWriter(bw2);
		boolean highCov = false;
		start = 0;
		end = 0;
		chr = "";
		ArrayList<Long> startList = new ArrayList<Long>();
		ArrayList<Long> endList = new ArrayList<Long>();
		while (covScanner.hasNext()) {
			String line = covScanner.nextLine().trim();
			while (line.equals("") && covScanner.hasNext()) {
				line = covScanner.nextLine().trim();
			}
			String[] lineItems = line.split("\t");
			if(chr.equals(lineItems[0])) {
				// Only the literal text "0" counts as zero here; "0.0" starts or extends a block.
				if(lineItems[3].equals("0")) {
					if(highCov) {
						// A true result means the gap start lies outside every low-paired run, so
						// the gap is absorbed into the block. Chromosomes absent from the paired
						// track never bridge.
						if(noPairedCovMap.containsKey(chr) && withinPaired(Long.parseLong(lineItems[1]), noPairedCovMap.get(chr))) {
							end = Long.parseLong(lineItems[2]);
						} else {
							 // Adding one turns the 0-based start into a 1-based one, so a block
							 // read as 99 to 150 prints as chr:100-150.
							 outfile.println(chr + ":" + (start + 1) + "-" + end);
		                     startList.add(start + 1);
		                     endList.add(end);
		                     highCov = false;
						}
					}
				} else {
					if(highCov) {
						end = Long.parseLong(lineItems[2]);
					} else {
						start = Long.parseLong(lineItems[1]);
						end = Long.parseLong(lineItems[2]);
						highCov = true;
					}
				}
			} else {
				if(highCov) {
					outfile.println(chr + ":" + (start + 1) + "-" + end);
                    startList.add(start + 1);
					endList.add(end);
					highCov = false;
				}
				// On the very first line chr is "" and both lists are empty, so nothing is
				// printed.
				getSuperblocks(chr, startList, endList, superOutfile, superLength, superOverlap, maxLength);
				startList.clear();
				endList.clear();
				start = Long.parseLong(lineItems[1]);
				end = Long.parseLong(lineItems[2]);
				chr = lineItems[0];
				if(!lineItems[3].equals("0")) {
					highCov = true;
				}
			}
		}
		if(highCov) {
			outfile.println(chr + ":" + (start + 1) + "-" + end);
            startList.add(start + 1);
			endList.add(end);
		}
		getSuperblocks(chr, startList, endList, superOutfile, superLength, superOverlap, maxLength);
		covScanner.close();
		outfile.close();
		superOutfile.close();
	}
	
	/**
	 * Returns false only when start falls in some run [key, value). With runs {100→200, 300→400},
	 * querying 250 removes the first run and stops at 300, returning true; querying 350 then
	 * returns false.
	 */
	private boolean withinPaired(Long start, LinkedHashMap<Long, Long> noPairedCov) {
        boolean covered = true;

        // entries lying completely before start are dropped, as later queries come in ascending order
        Iterator<Map.Entry<Long, Long>> iter = noPairedCov.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, Long> entry = iter.next();
            if (start < entry.getKey()) {
                break;
            } else {
                if (start < entry.getValue()) {
                    covered = false;
                    break;
                } else {
                    iter.remove();
                }
            }
        }
        return covered;
    }
	
	/**
	 * Walks the 1-based blocks in order, summing covered bases until superLength is reached. It
	 * then prints a superblock, splitting it into maxLength windows if needed. The next superblock
	 * restarts from enough trailing blocks to cover superOverlap.
	 */
	private void getSuperblocks(String chr, ArrayList<Long> startList, ArrayList<Long> endList, PrintWriter superOutfile, int superLength, int superOverlap, int maxLength) {
	    int totalLength;
	    long printedEnd;
		if (!startList.isEmpty ()) {
			long start = startList.get (0);
			printedEnd = 0;
			totalLength = 0;
			
			for (int i = 0; i < startList.size (); i++) {
				long end = endList.get (i);
				// Counts covered bases only; gaps between blocks are not included.
				totalLength += (end - startList.get (i) + 1);
				if( totalLength >= superLength) {
					// With maxLength 2000, overlap 100 and block 1-4500, this prints 1-2001 and
					// 1801-3801, and the line after the loop prints 3601-4500.
					while (totalLength > maxLength) {
						superOutfile.println (chr + ":" + start + "-" + (start + maxLength));
						start += (maxLength - 2 * superOverlap);
						// After a split, totalLength is the span from the new start to end.
						totalLength = (int) (end - start + 1);
					}
					superOutfile.println (chr + ":" + start + "-" + end);
					printedEnd = end;
					totalLength = 0;
					// Restarts the count from block i so the next superblock overlaps the one just
					// printed.
					start = startList.get (i);
					totalLength = (int) (endList.get (i) - start + 1);
					if(totalLength >= superLength) {
                        // Block i alone reaches superLength, so only its last 2*superOverlap bases
                        // are carried over.
                        start = end - 2 * superOverlap;
                        totalLength = 2 * superOverlap;
                    } else {
						// step back over previous blocks until the overlap is long enough
						// with j, so i stays and the loop goes on after block i
						int j = i;
						while (totalLength < superOverlap) {
							j--;
							start = startList.get (j);
							totalLength += (endList.get (j) - start + 1);
							if(totalLength >= superLength) {
		                        start = end - 2 * superOverlap;
		                        totalLength = 2 * superOverlap;
							}
						}
					}
				}
			}  
			// Prints any trailing blocks not yet covered, even when they are shorter than
			// superLength.
			if(printedEnd != endList.get (endList.size() - 1)) {
				superOutfile.println (chr + ":" + start + "-" + endList.get (endList.size() - 1));
			}
		}
	}
}
