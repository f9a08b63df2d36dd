/*
 * Copies every field of an existing Record through its getters and adds a selected flag taken from
 * the constructor argument.
 */
package app.okey;

public final class SelectableRecord extends Record {

	boolean selected;
	
	public SelectableRecord(Record root, boolean checkState) {
		
		super(
				root.getName(),
				root.getDescription(),
				root.getTag(),
				root.getUrl(),
				root.getCount(),
				root.getKind());
				
		selected = checkState;
	}
}
