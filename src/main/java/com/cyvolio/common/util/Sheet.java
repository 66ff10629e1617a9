package com.cyvolio.common.util;

import java.util.List;

/**
 * The rows that a query found.
 */
public class Sheet<T> {

	private List<T> datas;

	public Sheet(List<T> datas) {
		this.datas = datas;
	}

	public List<T> getDatas() {
		return datas;
	}

}
