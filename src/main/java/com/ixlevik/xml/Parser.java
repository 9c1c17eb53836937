package com.ixlevik.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * This class parses the input file and forms an object model of the contents of the file. The object model uses {@link GenericItem}
 * and {@link GenericBlock} to represent the contents. Note that the parser does not do any transformation of the input
 * The parsed list can be obtained by calling the getRootBlock method. 
 */
public class Parser {

	/**
	 * If the input file is not a valid file.
	 */
	public static final String ERR_INVALID_FILE = "Invalid File";

	/**
	 * Repeated parse calls without a reset keep adding to this root and to fileContents.
	 */
	protected GenericBlock parsedList = new GenericBlock();
	protected StringBuffer fileContents = new StringBuffer();
	private List<String> errors = new ArrayList<String>();

	/**
	 * returns true when the line is an empty line in the config or ini file
	 * considers the line empty when it only has an comment. 
	 * Anything after a # is considered a comment from that point on, at any location in the line 
	 * @param line
	 */
	private boolean isEmptyLine(String line) {
        int i = 0;
        boolean ws = true;

        // Only a '#' before the first non-whitespace character marks a comment line; in "a=1 # x"
        // the '#' stays part of the value.
        while ((ws) && (line.length() > i)) {
            char c = line.charAt(i);

            // Character.isWhitespace(c) Returns: true if the specified character
            // is white space, false otherwise.
            if (c == '#') {
                break;
            }if (Character.isWhitespace(c)) {
                i++;
            } else {
                ws = false; // found a non-whitespace character
            }
        }
        // True for an empty string, a blank line, or a line whose first visible character is '#'.
        return ws;
    }

	/**
	 * Reads the next non empty line from the BufferedReader. Also throws the IOException if there was problem reading the 
	 * file contents.
	 * The content is also stored in a StringBuffer for later access to the fileContents.
	 * @param br the BufferedReader on the input file
	 * @return String with the next line from the file or the null if the file ends
	 * @throws IOException if the is some problem with reading the file contents.
	 */
	private String readNextNonEmptyLine(BufferedReader br) throws IOException {
		String line = br.readLine();
		if(line != null){
			// Every line read, skipped ones included, is stored with its line end replaced by
			// "\n".
			this.fileContents.append(line+"\n");
		}
		while (line != null && this.isEmptyLine(line)) { //skip over the empty lines
			 line = br.readLine();
			 if(line != null){
					this.fileContents.append(line+"\n");
				}
		}
		if(line != null){
			// Blank lines were skipped, so a returned line is never empty after trimming and
			// callers can read charAt(0).
			line = line.trim();
		}
		return line;
	}

	/**
	 * Parses the input stream and creates the object model which is the parsed list.
	 * The parse method generally does not do any validations but for some specific cases like invalid name value pair etc
	 * it returns false. The stream is read as UTF-8.
	 * @param fileStream
	 * @return true when the parse operation was successful, false otherwise.
	 * @throws IOException on a file read error
	 */
	public boolean parse(InputStream fileStream) throws IOException{
		BufferedReader br = new BufferedReader(new InputStreamReader(fileStream, StandardCharsets.UTF_8));
		int equal, endBlock;
		String name,value,line="";
		String blockName;
		GenericBlock bl = null;
		GenericItem item = null;
		//read any properties before the first section
		while ( line  != null) {
			// Lines with '=' before the first other line become root items with trimmed name and
			// value.
			line = this.readNextNonEmptyLine(br);
			if (line == null){
				// Input of pairs only gives true; empty input gives false.
				return item != null;
			}
			equal = line.indexOf('=');
			// The first line without '=' stays in line and is handled by the loop below.
			if (equal==-1){
				// no name-value pair was found. That means we have started reading from the first section
				break;
			}
			item = new GenericItem();
			name = line.substring(0, equal);
			name = name.trim();
			value = line.substring(equal + 1, line.length());
			value = value.trim();
			item.setName(name);
			item.setValue(value);
			this.parsedList.add(item);
		}
		
		//start reading the name-value pairs one by one, there could be multiple nested blocks also
		while ( line != null) {
			if (line.charAt(0) == '['){			
				/* start a new block with the name of the block from the line content here*/
				bl  = new GenericBlock();
				// Text after the first ']' is ignored, so "[a] x" names the block a.
				endBlock = line.indexOf(']');
				if (endBlock == -1){
					return false;
				}
				blockName = line.substring(1, endBlock);
				// Top-level block names keep their case; parseBlock lowercases nested block names
				// and item names.
				bl.setName(blockName);

				//add bl to the parsed list
				this.parsedList.add(bl);
				if(!this.parseBlock(br, bl)){					
					return false;
				}
			}
			else {
				equal = line.indexOf('=');
				if (equal==-1){
					// A top-level line that is neither a block header nor a pair ends parsing with
					// false, and items already added remain.
					return false;
				}
				item = new GenericItem();
				// Like the leading pairs, the name and value are trimmed.
				name = line.substring(0, equal);
				value = line.substring(equal + 1, line.length());
				item.setName(name.trim());
				item.setValue(value.trim());
				this.parsedList.add(item);				
			}
			line = this.readNextNonEmptyLine(br);
		}

		return true;
	}

	/**
	 * Parses the input stream. If resetParser is passed true then this method initializes the data members before parsing.
	 * For documentation of the parsing and return type see parse(InputStream fileStream) method.
	 * @param fileStream
	 * @param resetParser
	 * @return true when the parsing was successful, false otherwise.
	 * @throws IOException 
	 */
	public boolean parse(InputStream fileStream, boolean resetParser) throws IOException{
		if(resetParser){
			this.reset();
		}
		return parse(fileStream);		
	}
	
	/**
	 * Parses the input string contents 
	 * @param ip
	 * @return true when the parsing was successful, false otherwise.
	 */
	public boolean parse(String ip){
		boolean result = false;
		try{
			result = this.parse(new ByteArrayInputStream(ip.getBytes("UTF-8")));
		}catch(Exception e){
			// Any exception, read errors included, becomes an entry in errors and a false result;
			// a null message is not recorded.
			this.addError(e.getMessage());
			XMLLogger.error("Error in parsing: ",e);
		}
		return result;
	}

	/**
	 * Parses the input string. If resetParser is passed true then this method initializes the data members before parsing.
	 * For documentation of the parsing and return type see parse(InputStream fileStream) method.
	 * @param ip
	 * @param resetParser
	 * @return  true when the parsing was successful, false otherwise.
	 */
	public boolean parse(String ip , boolean resetParser){
		if(resetParser){
			this.reset();
		}
		return parse(ip);		
	}
	
	/**
	 * Parses the contents of a block
	 * @param br the BufferedReader to read input from
	 * @param currBlock the Block whose contents are begin parsed
	 * @return boolean true when the parse was successful, false otherwise
	 * @throws IOException incase of a read problem or something 
	 */
	private boolean parseBlock(BufferedReader br, GenericBlock currBlock ) throws IOException{

		int equal, endBlock;
		String name,value,line;
		String blockName;
		GenericBlock bl = null;
		GenericItem item = null;
		
		
		//start reading the name-value pairs one by one, there could be multiple nested blocks also
		line = this.readNextNonEmptyLine(br);
		while ( line != null) {
			if (line.charAt(0) == '['){	
				// Any line starting with "[/" closes the current block; the name after the slash
				// is not compared with this block's name.
				if(line.startsWith("[/")){
					//end of block
					break;
				}

				/* start a new block with the name of the block from the line content here*/
				bl  = new GenericBlock();
				endBlock = line.indexOf(']');
				if (endBlock == -1){
					return false;
				}
				blockName = line.substring(1, endBlock);
				bl.setName(blockName.toLowerCase());

				//add bl to the parsed list
				currBlock.add(bl);
				// Each nested block adds one recursive call, so nesting depth is bounded by the
				// thread stack.
				if(!this.parseBlock(br, bl)){					
					return false;
				}
			}
			else {
				equal = line.indexOf('=');
				if (equal==-1){
					return false;
				}
				item = new GenericItem();
				name = line.substring(0, equal);
				value = line.substring(equal + 1, line.length());
				item.setName(name.trim().toLowerCase());
				item.setValue(value.trim());
				currBlock.add(item);				
			}
			line = this.readNextNonEmptyLine(br);
		}
		//if the line returned is null or empty then return false
		if(line == null || line.length() <=0){
			// Reaching the end of input before a closing line means the block was never closed.
			return false;
		}
		return true;
	}
	
	/**
	 * returns the parsedlist of items
	 * @return GenericBlock the root block of parsed items. 
	 */
	public GenericBlock getRootBlock(){
		// This returns the live root; reset replaces it rather than clearing it, so a reference
		// held from before keeps the old results.
		return this.parsedList;
	}

	/**
	 * Returns the raw contents of the file as read by the parser
	 * @return the unparsed contents of the file
	 */
	public String getFileContents(){
		return this.fileContents.toString();
	}
	
	/**
	 * Returns the list of errors that occured during the parsing.
	 * @return
	 */
	public List<String> getErrors() {
		// This returns the live list; reset swaps in a new one, so references taken earlier do not
		// see later errors.
		return errors;
	}

	/**
	 * Returns the error messages that were generated when parsing the file as a String
	 * @return
	 */
	public String getErrorMessages() {
		return this.errors.toString();
	}

	/**
	 * Resets the data members to initial state
	 */
	protected void reset(){
		this.parsedList = new GenericBlock();
		this.fileContents = new StringBuffer();
		this.errors = new ArrayList<String>();
	}
	
	/**
	 * File type txt
	 * @return
	 */
	public String getFileType(){
		return ParserConstants.FILE_TYPE_TEXT;
	}

	/**
	 * Adds an error message in the list of errors
	 * @param s
	 */
	public void addError(String s){
		if(s!=null){
			this.errors.add(s);
		}
	}

}
