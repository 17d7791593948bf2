/*
 * Reads a storage index XML with SAX and collects files old enough to be deletion candidates,
 * handing them in batches to LocationFunctions.executeValidateOrphan. The handler rebuilds each
 * file's path from the enclosing dir elements. It ignores all dirs and files when the store
 * timestamp is more than seven days old. Each file must pass two age limits: the configured
 * listing age and the buffer's ageOverwrite. Batches are flushed at 5000 entries and once more
 * when the store element ends, and the counts returned are summed into orphanNb.
 */
package com.lanvebex.fcs.backend;

import com.matrixone.fcs.common.DeleteData;
import com.matrixone.fcs.common.FcsResources;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FcsIndexBuff {
	
	/**
	 * Only the path, size and date are set in each DeleteData.
	 */
	private List<DeleteData> buffHashname;
	private long ageOverwrite;
	/**
	 * Seven days in milliseconds, 604800000.
	 */
	private static long maxIndexAge=7l*24l*60l*60l*1000l;
	
	public FcsIndexBuff(long ageOverwrite){
		buffHashname = new ArrayList<DeleteData>();
		this.ageOverwrite=ageOverwrite;
	}
	
	public long getSize(){
		return buffHashname.size();
	}
	
	/**
	 * Keeps the file only if it is strictly older than ageOverwrite. With ageOverwrite 1000, a
	 * file dated 1500 ms ago is added and one dated 1000 ms ago is not.
	 */
	public void addFile(String path, long size, long dateGarbage){
		if(System.currentTimeMillis() - dateGarbage > ageOverwrite){ 
			DeleteData dataDelete = new DeleteData( null, null, path, Long.valueOf(size), Long.valueOf(dateGarbage), null);
			buffHashname.add(dataDelete);
		}
	}
	

	
	public static class FcsIndexBuffHandler extends DefaultHandler{

		private FcsIndexBuff buffer;
		private LocationFunctions locFun;
		private String currDir;
		private boolean doDelete;
		private boolean verbose;
                private int count;
                private long orphanNb;
                public String prefix;
                public boolean tooOld;
		
		public FcsIndexBuffHandler(LocationFunctions locFun, String prefix, boolean doDelete, boolean verbose, long ageOverwrite){
			buffer = new FcsIndexBuff(ageOverwrite);
			this.locFun=locFun;
			currDir = "";
			this.doDelete=doDelete;
			this.verbose=verbose;
			this.count=0;
                        this.orphanNb=0;
                        this.prefix=prefix;
		}
		
		/**
		 * While tooOld is true, dir and file elements are skipped, so nothing is buffered.
		 */
		public void isUpToDateIndex(long timestamp) {
                    if(System.currentTimeMillis()-timestamp>maxIndexAge) tooOld=true;
                    else tooOld=false;
                }
		
		public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)throws SAXException{
			if (qName == "store"){
                            // The store element must carry a numeric timestamp, otherwise
                            // parseLong throws.
                            isUpToDateIndex(Long.parseLong(attrs.getValue("timestamp")));
                        }else if (qName == "dir" && !tooOld){
				// currDir always ends with '/' after a dir opens.
				currDir = currDir
						+ attrs.getValue("name") + "/";
			}else if (qName == "file" && !tooOld){
				// Flushes before adding, and executeValidateOrphan reads the batch through
				// getBufferedFiles on this handler. A fresh buffer keeps the same ageOverwrite.
				// Checked exceptions are wrapped because this method may only throw SAXException.
				if(buffer.getSize() >= 5000){
					try {
                                                orphanNb+= locFun.executeValidateOrphan(this);
						buffer = new FcsIndexBuff(buffer.ageOverwrite);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				long dateGarbage = Long.parseLong(attrs.getValue("date"));
				// The default age is 864000 ms.
				long age=FcsResources.get("ematrix.fcs.listStorageAge", 864000l);
				// for file locations, ematrix.fcs.listStorageEBSAge overrides the age
				
				if(locFun.getLocation().getProtocol().equals("file")){
    				    age = FcsResources.get("ematrix.fcs.listStorageEBSAge", age);
				}
				
				// A file is buffered only if it is at least this old and also passes addFile's
				// ageOverwrite check.
				if( System.currentTimeMillis() - dateGarbage >= age ){
					buffer.addFile(currDir + attrs.getValue("name"), 
							Long.parseLong(attrs.getValue("size")), 
							dateGarbage);
			     }
			}
		}

		public void endElement(String namespaceURI, String sName, String qName	) throws SAXException {
			// Final flush of whatever is left when the store closes.
			if(qName == "store" && buffer.getSize() != 0){
				try {
                                	orphanNb+= locFun.executeValidateOrphan(this);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			} else if(qName == "dir" && !tooOld){ 
				// Removes the last path segment: "a/b/" splits to ["a","b"] and becomes "a/". "a/"
				// splits to ["a"], so currDir becomes "".
				String[] temp = currDir.split("/");
				currDir = "";
				if(temp.length > 1){
					for (int i = 0; i <= temp.length - 2; i++) {
						currDir = currDir
								+ temp[i] + "/";
					}
				}
			}
		}
		
		public void characters(char buf[], int offset, int len) throws SAXException {
		}
	
		public List<DeleteData> getBufferedFiles(){
			return buffer.buffHashname;
		}
		
		public boolean getDoDelete(){
			return doDelete;
		}
		
		public boolean getVerbose(){
			return verbose;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public long getOrphanNb() {
			return orphanNb;
		}
	}
	
}
