/*
 * Walks a storage index XML with SAX to find which of the given files are absent or have a
 * different size. One cursor moves through the input list as file entries arrive, so the list must
 * be sorted by hashname in the same order in which the index lists full paths. Parsing stops early
 * with BreakSAXException once the list is used up. Each subindex's creation time is recorded under
 * the name of the directory that holds it. An index older than 15 times indexGenAge (default one
 * day) is ignored.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.matrixone.fcs.common.FcsResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FcsIndexTreeExistHandler extends DefaultHandler {

	private long indexGenAge;
	private List<PhysicalFile> files=new ArrayList<PhysicalFile> ();
	private HashMap<String,Long> prefixdate=new HashMap<String,Long>();
	private List<PhysicalFile> missing=new ArrayList<PhysicalFile> ();
	private String currDir;
	private String currNameDir;
	private int index;
	public boolean tooOld;
	
	public static class BreakSAXException extends SAXException { 
		
	}
	
	public FcsIndexTreeExistHandler(List<PhysicalFile> fileToTest){
			files=fileToTest;
			currDir = "";
			indexGenAge=FcsResources.get("ematrix.fcs.indexGenAge", 3600000l*24l);
	}
	
	
	
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)throws SAXException{
		if (qName == "store"){
			long indexAge=System.currentTimeMillis()-Long.parseLong(attrs.getValue("timestamp"));
			// With the default age the limit is 15 days.
			if(indexAge>(indexGenAge)*15) tooOld=true;
			else tooOld=false;
		}else if (qName == "subindex" && !tooOld){
			prefixdate.put(currNameDir, Long.parseLong(attrs.getValue("creation")));
		}else if (qName == "dir" && !tooOld){
			currNameDir=attrs.getValue("name");
			currDir = currDir+ currNameDir+ "/";
		}else if (qName == "file" && !tooOld){
			String name=currDir + attrs.getValue("name");
			while(index<files.size() ){
			   // If comp is negative, the listed file sorts before this entry and can no longer
			   // appear, so it is missing. If comp is zero, a size mismatch also counts as
			   // missing. If comp is positive, the file waits for a later entry.
			   int comp=files.get(index).hashname.compareTo(name);
			   if(comp<0) missing.add(files.get(index++));
			   else {
				   if(comp==0){
					   if(files.get(index).logical.size!=Long.parseLong(attrs.getValue("size")))	   
					   missing.add(files.get(index));
					   index++;
				   }
				   break;
			   }
			}
			// BreakSAXException is a SAXException, so it propagates out of the parser to end the
			// walk.
			if(index>=files.size() ) throw new BreakSAXException();  
		}
	}

	public void endElement(String namespaceURI, String sName, String qName	) throws SAXException {
		if(qName == "dir" && !tooOld){ 
			String[] temp = currDir.split("/");
			currDir = "";
			if(temp.length > 1){
				for (int i = 0; i <= temp.length - 2; i++) {
					currDir = currDir
							+ temp[i] + "/";
				}
			}
		} else if(qName == "store" && !tooOld){ 
			// Files still unmatched when the store closes are missing.
			while(index<files.size()) {
				missing.add(files.get(index));
				index++;
			}
		}
	}
		
	public void characters(char buf[], int offset, int len) throws SAXException {
	}

	public List<PhysicalFile> getMissing(){
		return missing;
	}

	public HashMap<String, Long> getPrefixdate(){
		return prefixdate;
	}
}
