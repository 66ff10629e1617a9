/*
 * Declares the storage operations of the pay proxy's order tables. They cover lookups by example,
 * list queries with an optional sort column, inserts, updates keyed on one property, and moves of
 * a pending row into its success table. INSTANCE holds one shared JdbcFacade, and every call on it
 * opens and closes its own connection.
 */
package com.cyvolio.payproxy.facade;

import com.cyvolio.common.util.PagedFliper;
import com.cyvolio.common.util.Sheet;
import com.cyvolio.payproxy.vo.Bizorder;
import com.cyvolio.payproxy.vo.Bizorderok;
import com.cyvolio.payproxy.vo.Copbizinfo;
import com.cyvolio.payproxy.vo.Extbankok;
import com.cyvolio.payproxy.vo.Extbankreq;
import com.cyvolio.payproxy.vo.Extuniononlinepay;
import com.cyvolio.payproxy.vo.Extuniononlinepaybind;
import com.cyvolio.payproxy.vo.Extuniononlinepaybindcancel;
import com.cyvolio.payproxy.vo.Extuniononlinepaybindok;
import com.cyvolio.payproxy.vo.Extuniononlinepayok;

/**
 * The orders of the pay proxy. find gives the first row that matches every non-empty property of
 * the example, query all of them; a move to success inserts the success row and deletes the
 * pending one.
 */
public interface IFacade {

	/**
	 * Created once when the interface is initialized. It can be shared because JdbcFacade keeps no
	 * per-call state in fields.
	 */
	IFacade INSTANCE = new JdbcFacade();

	Bizorder findBizorder(Bizorder bizorder);

	/**
	 * Writes every property, nulls included, to the row with the same xunleipayid.
	 */
	void updateBizorder(Bizorder bizorder);

	Bizorderok findBizorderok(Bizorderok bizorderok);

	Copbizinfo findCopbizinfo(Copbizinfo copbizinfo);

	Extbankok findExtbankok(Extbankok extbankok);

	Sheet<Extbankok> queryExtbankok(Extbankok extbankok, PagedFliper fliper);

	Extbankreq findExtbankreq(Extbankreq extbankreq);

	/**
	 * Returns null for a null or empty order id instead of querying.
	 */
	Extbankreq getExtbankreqByOrderId(String orderId);

	void insertExtbankreq(Extbankreq extbankreq);

	void updateExtbankreq(Extbankreq extbankreq);

	/**
	 * The success row's orderId picks the pending extbankreq row, and that row's columns fill the
	 * success row's null properties.
	 */
	void moveExtbankreqToSuccess(Extbankok extbankok);

	void insertExtuniononlinepay(Extuniononlinepay extuniononlinepay);

	Extuniononlinepay findExtuniononlinepay(Extuniononlinepay extuniononlinepay);

	void updateExtuniononlinepay(Extuniononlinepay extuniononlinepay);

	void moveExtuniononlinepayToSuccess(Extuniononlinepayok extuniononlinepayok);

	Extuniononlinepayok findExtuniononlinepayok(Extuniononlinepayok extuniononlinepayok);

	void insertExtuniononlinepaybind(Extuniononlinepaybind extuniononlinepaybind);

	Extuniononlinepaybind findExtuniononlinepaybind(Extuniononlinepaybind extuniononlinepaybind);

	void moveExtuniononlinepaybindToSuccess(Extuniononlinepaybindok extuniononlinepaybindok);

	Extuniononlinepaybindok findExtuniononlinepaybindok(Extuniononlinepaybindok extuniononlinepaybindok);

	Sheet<Extuniononlinepaybindok> queryExtuniononlinepaybindok(Extuniononlinepaybindok extuniononlinepaybindok, PagedFliper fliper);

	/**
	 * Removes the rows with the given bindId, matched on that property alone.
	 */
	void deleteExtuniononlinepaybindok(Extuniononlinepaybindok extuniononlinepaybindok);

	void insertExtuniononlinepaybindcancel(Extuniononlinepaybindcancel extuniononlinepaybindcancel);

}
