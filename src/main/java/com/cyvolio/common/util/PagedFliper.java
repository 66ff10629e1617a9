package com.cyvolio.common.util;

/**
 * Paging options of a query: the column it is ordered by.
 */
public class PagedFliper {

	private String sortColumn;

	public String getSortColumn() {
		return sortColumn;
	}

	public void setSortColumnIfEmpty(String sortColumn) {
		if (StringTools.isEmpty(this.sortColumn)) {
			this.sortColumn = sortColumn;
		}
	}

}
