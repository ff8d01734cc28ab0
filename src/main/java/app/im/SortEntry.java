/*
 * Pairs a Contact with a rank and an index so that contacts can be sorted. Order goes by rank,
 * then by approval state, then by status, then by preferred name.
 */
package app.im;

import app.messenger.Contact;

public class SortEntry implements Comparable {
	Contact item;
	int rank;
	int index;

	public SortEntry(Contact item,int rank,int index) {
		this.item=item;
		this.rank=rank;
		this.index=index;
	}
	public Contact getItem() {
		return item;
	}
	public int getRank() {
		return rank;
	}
	public int getIndex() {
		return index;
	}
	public String toString(){
		return item.toString();
	}
	
	public boolean equals(Object ob2){
		SortEntry target = (SortEntry) ob2;
		// Two entries are equal only when the user id, the rank and the index all match.
		return ((item.getUserId()==target.item.getUserId())&&(rank==target.rank)&&(index==target.index));
	}
	
	/**
	 * Example: ranks 1 and 2 give -1 at once. The name is compared, ignoring case, only when rank,
	 * approval state and status all tie.
	 */
	public int compareTo(Object item2){
		SortEntry item= (SortEntry) item2;
		if (rank > item.rank) return 1;
		if (rank < item.rank) return -1;
		if (this.item.getApprovalState() > item.item.getApprovalState()) return 1;
		if (this.item.getApprovalState() < item.item.getApprovalState()) return -1;
		if (this.item.getStatus() > item.item.getStatus()) return 1;
		if (this.item.getStatus() < item.item.getStatus()) return -1;
		return this.item.getPreferredName().compareToIgnoreCase(item.item.getPreferredName());
	}
}
