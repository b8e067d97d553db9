package uk.ac.belveno.ph.hep.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import uk.ac.belveno.ph.hep.datamodel.CandidateRun;

public class Util {
	/**
	 * Reads candidate runs from a file with one run per line, each line holding
	 * exactly four whitespace-separated fields.
	 */
	public static List<CandidateRun> getAvailableRunType(String fileLocation) throws IOException {
		FileReader fr = new FileReader(new File(fileLocation));
		try (BufferedReader br = new BufferedReader(fr)) {

			String inputLine;
			List<CandidateRun> candidateRuns = new ArrayList<CandidateRun>();
			// A line with fewer than four fields, including a blank line, makes nextToken throw
			// NoSuchElementException, so no runs are returned.
			while ((inputLine = br.readLine()) != null) {
				StringTokenizer lineTokenizer = new StringTokenizer(inputLine);
				String[] lineArray = { lineTokenizer.nextToken(), lineTokenizer.nextToken(), lineTokenizer.nextToken(),
						lineTokenizer.nextToken() };
				CandidateRun candidate = new CandidateRun(lineArray[0], lineArray[1], lineArray[2], lineArray[3]);
				// A fifth field aborts the whole read with a RuntimeException and discards the
				// runs already parsed.
				if (lineTokenizer.hasMoreElements()) {
					throw new RuntimeException("StringTokenizer reports more elements!");
				}
				candidateRuns.add(candidate);
			}

			return candidateRuns;
		}
	}

}
