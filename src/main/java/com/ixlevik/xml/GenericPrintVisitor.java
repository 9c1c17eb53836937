package com.ixlevik.xml;

import java.io.PrintStream;

/**
 * This is a {@link Visitor} that prints each line on the console
 */
public class GenericPrintVisitor implements Visitor<Object>{
	/**
	 * Both constructors assign this field, so it is never left unset unless a null stream is
	 * passed in.
	 */
	PrintStream ps = System.out;
	
	public GenericPrintVisitor(){
		ps = System.out;
	}
	
	public GenericPrintVisitor(PrintStream ps){
		this.ps = ps;
	}
	
	@Override
	public Object visit(GenericItem item) {
		StringBuilder fill = new StringBuilder();
		// The indent is one tab per depth level: depth 2 gives two tabs, depth 0 prints flush
		// left.
		for(long i=0; i<item.getDepth(); i++){
			fill.append("\t");					//number of "\t" according to level
		}
		ps.println(fill+item.getName()+"="+item.getValue());
		for(GenericItem attr: item.getAllAttributes()){
			// Attribute lines begin with "# ", which Parser reads back as comment lines, so
			// re-parsing this output drops the attributes.
			ps.println(fill+"# "+attr.getName()+"=\""+attr.getValue()+"\"");
		}
		return item;
	}

	@Override
	public Object visit(GenericBlock block) {
		StringBuilder fill = new StringBuilder();
		for(long i=0; i<block.getDepth(); i++){
			fill.append("\t");					//number of "\t" according to level
		}
		ps.println(fill+"["+block.getName()+"]");
		for(GenericItem attr: block.getAllAttributes()){
			ps.println(fill+"# "+attr.getName()+"=\""+attr.getValue()+"\"");
		}
		for(int i=0;i< block.getItemCount();i++){
			GenericItem item = block.getItemAt(i);
			item.accept(this);
		}
		// The closing [/name] line matches what Parser.parseBlock takes as the end of a block.
		ps.println(fill+"[/"+block.getName()+"]");

		return block;
	}

}
