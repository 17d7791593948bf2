package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.matrixone.fcs.common.FcsResources;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * Simple callback class to print any error to a printer and to increment a counter.
 */
public class ValidateCallback{
	private static final String MISSING="FAILED: validating existence of file ";
	private static final String BAD_SIZE="FAILED: validating size of file ";
	private static final String BAD_CKSUM="FAILED: validating checksum of file ";


	/**
	 * When set, each error appends the file id, location and store, one per line, to this file.
	 */
	private String restorefile;
	private Consumer<String> printer;
	private int nbError=0;
    
	/**
	 * 
	 * @param restore if valid, then every file error are written into this file
	 * @param addLine a printer which will receive a message for each error
	 * @throws IOException
	 */
	public ValidateCallback(String restore, Consumer<String> addLine) throws IOException {
		
		this.printer=addLine;
		this.restorefile=restore;
	}

	public void missingFile(PhysicalFile file) throws Exception {
		print(MISSING,"",file);
		nbError++;
	}

	public void incorrectSize(PhysicalFile file) throws Exception {
		print(BAD_SIZE,"",file);
		nbError++;
	}

	public void incorrectCkSum(PhysicalFile file, String runtime) throws Exception {
		// The checksum detail adds the logical name and both checksum values to the message.
		print(BAD_CKSUM+" "+file.logical.name," record="+file.logical.checksum+" runtime="+runtime,file);
		nbError++;
	}

	public void ok(PhysicalFile file) {
		//do nothing
	}

	private void print(String msg,String detail,PhysicalFile file) throws Exception {

		StringBuilder b=new StringBuilder();

		b.append(msg);
		b.append(" alias ");
		b.append(file.hashname);
		b.append(" at store ");
		b.append(file.logical.store);
		b.append(" location ");
		b.append(file.location);
		b.append(detail);
		
		printer.accept(b.toString());
		
		if(!FcsResources.isNull(restorefile)) {
			// The file is opened in append mode for every error, so earlier runs' entries are
			// kept.
			try (BufferedWriter log = new BufferedWriter(new FileWriter(restorefile,true))){
				log.write(file.logical.fileID);
				log.newLine();
				log.write(file.location);
				log.newLine();
				log.write(file.logical.store);
				log.newLine();
			}
		}
	}

	/**
	 * Counts the missing, bad size and bad checksum reports; ok() adds nothing.
	 */
	public int getNbError() {
		return nbError;
	}
}
