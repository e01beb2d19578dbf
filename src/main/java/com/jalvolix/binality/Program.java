/*
 * Holds one program as a name, a description and a list of Voice objects, parsed from XML either
 * from the bundled programs raw resource by name or from a file, where the first program is taken.
 * Tag and attribute names come from string resources, so the XML vocabulary is defined there. load
 * walks the program elements and builds a Voice from each voice element's length attribute and its
 * timed frequency, base frequency and volume children. length, maxFrequency and maxBaseFrequency
 * scan the voices for their largest values. BinalityService compares length, in seconds, against
 * the playback position.
 */
package com.jalvolix.binality;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

///////////////////////////////////////////////////////////////////////////////////////////////////

public class Program {

	/////////////////////////////////////////////////////////////////////////////////////////////////

	String name_ = "";
	String description_ = "";
	/**
	 * Filled by load, or directly by BinalityService for the Custom program.
	 */
	ArrayList<Voice> voices_ = new ArrayList<Voice>();
	Context context_;
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public Program(Context context) {
		context_ = context;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int length() {
		// The length of the longest voice, or 0 when there are no voices.
		int len = 0;
		for(Voice v : voices_) {
			if(v.length() > len)
				len = v.length();
		}
		return len;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	// returns the maximum frequency found in the program (not base frequencies)
	public double maxFrequency() {
		// Starting at 0 means that no entries, or only negative ones, give 0.
		double max = 0;
		for(Voice v : voices_) {
			for(Voice.Frequency f : v.frequencies_) {
				if(f.frequency_ > max)
					max = f.frequency_;
			}
		}
		return max;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	// returns the maximum base frequency found in the program
	public double maxBaseFrequency() {
		double max = 0;
		for(Voice v : voices_) {
			for(Voice.Frequency f : v.baseFrequencies_) {
				if(f.frequency_ > max)
					max = f.frequency_;
			}
		}
		return max;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

    private String getCDATA(Node node)
    {
    	// Joins the direct text children of the node and ignores other node types; returns an
    	// empty string for null.
    	String result = "";
    	if(node != null) {
        	NodeList list = node.getChildNodes();
        	for (int i = 0; i < list.getLength(); i++) {
        		Node child = list.item(i);
        		if (child.getNodeType() == Node.TEXT_NODE)
        			result += child.getNodeValue();
        	}
    	}
    	return result;
    }
        
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	private boolean load(Document doc, String name) {

		boolean result = false;
    	// Gets all program elements in document order.
    	NodeList programList = doc.getElementsByTagName(context_.getString(R.string.tagProgram));
    	for(int i = 0; i < programList.getLength(); i++) {
    		Node program = programList.item(i);
    		if(program != null) {
    			Node attr = program.getAttributes().getNamedItem(context_.getString(R.string.tagName));
    			if (attr != null) {
    				String stringName = attr.getNodeValue();
            		// An empty name matches the first program that has a name attribute.
            		if(name.equals("") || stringName.equals(name)) {
            			name_ = stringName;
            			attr = program.getAttributes().getNamedItem(context_.getString(R.string.tagDescription));
            			// A program without a description attribute is skipped, and the search
            			// moves on to the next matching program.
            			if (attr != null) {
            				description_ = attr.getNodeValue();
            				NodeList voiceList = program.getChildNodes();
            				// Child nodes include whitespace text nodes; their names never equal
            				// the voice tag, so they are passed over.
            				for(int j = 0; j < voiceList.getLength(); j++) {
            					Node nodeVoice = voiceList.item(j);
			        			try {
				            		if (nodeVoice.getNodeName().equals(context_.getString(R.string.tagVoice))) {
			        					Voice voice = new Voice(context_);
            							attr = nodeVoice.getAttributes().getNamedItem(context_.getString(R.string.tagLength));
			                			// A voice without a length attribute is dropped.
			                			if (attr != null) {
	            							voice.length(Integer.parseInt(attr.getNodeValue()));
            								NodeList subList = nodeVoice.getChildNodes();
		            						// Entries without a time attribute are ignored. A
		            						// number that fails to parse throws, and the catch
		            						// below discards the whole voice before it is added.
		            						for(int k = 0; k < subList.getLength(); k++) {
		            							Node sub = subList.item(k);
		            							if(sub.getNodeName().equals(context_.getString(R.string.tagFrequency))) {
		                							attr = sub.getAttributes().getNamedItem(context_.getString(R.string.tagTime));
		                							if (attr != null) {
		                								int t = Integer.parseInt(attr.getNodeValue());
		                								double f = Double.parseDouble(getCDATA(sub));
		            									voice.addFrequency(t, f);		                								
		                							}
		            							}
                        						else if(sub.getNodeName().equals(context_.getString(R.string.tagBaseFrequency))) {
		                							attr = sub.getAttributes().getNamedItem(context_.getString(R.string.tagTime));
		                							if (attr != null) {
		                								int t = Integer.parseInt(attr.getNodeValue());
		                								double f = Double.parseDouble(getCDATA(sub));
		            									voice.addBaseFrequency(t, f);		                								
		                							}                        							
                        						}
		            							else if(sub.getNodeName().equals(context_.getString(R.string.tagVolume))) {
		                							attr = sub.getAttributes().getNamedItem(context_.getString(R.string.tagTime));
		                							if (attr != null) {
		                								int t = Integer.parseInt(attr.getNodeValue());
		                								double v = Double.parseDouble(getCDATA(sub));
		            									voice.addVolume(t, v);		                								
		                							}
		            							}
		            						}
				        					voices_.add(voice);
			                			}
				            			// The result turns true once any voice has been added.
				            			if(voices_.size() > 0)
			                				result = true;
				            		}
		                		} catch(Exception e) {
		                			// incomplete voice (failed to add to list)
		                			continue;
		                		}
            				}
            				// Returns after the first matching program with a description, so
            				// later programs are never read.
            				return result;
        				}
            		}
        		}
    		}
    	}	
		return result;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////

	// loads a program from the R.raw.programs resource based on the name
    public boolean loadResource(String name) {
    	boolean result = false;
		if(context_ != null) {
			try {
				// The resource is opened and parsed again on every call.
				InputStream resourceStream = context_.getResources().openRawResource(R.raw.programs);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(resourceStream);
				result = load(doc, name);
			} catch (Exception e) {
				// A failure is shown as a toast with the exception message, and the method returns
				// false.
				Toast toast = Toast.makeText(context_, e.getMessage(), Toast.LENGTH_SHORT);
				toast.show();
			}			
		}
		return result;
    }
    
	/////////////////////////////////////////////////////////////////////////////////////////////////
    
	// loads a program from the filesystem
	public boolean loadFile(String name) {
		boolean result = false;
		if(context_ != null) {
			try {
				File file = new File(name);
				// The path comes from the "file" preference; an empty or missing path fails here
				// and is reported by toast.
				FileInputStream fis = new FileInputStream(file);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// reject DOCTYPE declarations so external entities are never resolved
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// parser does not support the feature
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(fis);
				// An empty name makes load take the first program in the file.
				result = load(doc, "");
			} catch (Exception e) {
				if(context_ != null) {
					Toast toast = Toast.makeText(context_, e.getMessage(), Toast.LENGTH_SHORT);
					toast.show();
				}
			}			
		}
		return result;			
	}
    
	///////////////////////////////////////////////////////////////////////////////////////////////
}

///////////////////////////////////////////////////////////////////////////////////////////////////
