/*
 * Finds the given userid's success records and returns an XML page for the first one whose success
 * time lies within ABCUtil.reCommitInterval seconds before now. If none qualifies, an error XML
 * template with code 1007 is returned instead. main only prints a sample date reformatted and
 * plays no part in handling requests.
 */
package com.cyvolio.web.proxy.pay.center.commit;

import com.cyvolio.common.util.Sheet;
import com.cyvolio.pay.proxy.center.abc.query.util.ABCUtil;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.vo.Extbankok;
import com.cyvolio.util.Log;
import com.cyvolio.web.payproxy.VelocityServlet;
import com.cyvolio.web.proxy.util.TemplateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.slf4j.Logger;

public class YintForbidenReCommit extends VelocityServlet{
	private static Logger log = Log.getLogger();
	@Override
	protected Template handleRequest(HttpServletRequest request,
			HttpServletResponse response, Context ctx) throws Exception {
		response.setContentType("text/xml");
		String userid = request.getParameter("userid");
		log.debug("userid="+userid);
		Extbankok extbankok=new Extbankok();
		extbankok.setXunleiId(userid);
		Sheet<Extbankok> sheet=IFacade.INSTANCE.queryExtbankok(extbankok, null);
		List<Extbankok> list=sheet.getDatas();
		Extbankok reCommitData=null;
		for(Extbankok b : list){
			String orderTime=b.getSuccessTime();
			// A success time not in this pattern throws ParseException, and a null one throws
			// NullPointerException; either aborts the request.
			Date last=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(orderTime);
			Date now=new Date();
			long lastTime=last.getTime();
			long nowTime=now.getTime();
			log.debug("时间差："+(nowTime-lastTime)/1000);
			// Integer division drops fractions, so success at 12:00:00 and now at 12:00:30.9 gives
			// 30 seconds, which qualifies when the interval exceeds 30. The lastTime check
			// excludes future times, and the first qualifying record in list order wins.
			if((nowTime-lastTime)/1000<ABCUtil.reCommitInterval&&lastTime<nowTime){
				reCommitData=b;
				break;
			}
		}
		if(reCommitData!=null){
			return finalTemplate(ctx,reCommitData,response);
		}
		return TemplateUtil.getErrorXmlTemplate("无最近支付订单", ctx,"1007");
	}
	
	private Template finalTemplate(Context ctx,Extbankok reCommitData,HttpServletResponse response){
		log.debug("订单号为"+reCommitData.getOrderId()+",时间："+reCommitData.getSuccessTime()+",金额:"+reCommitData.getOrderAmt());
		// A match always reports the fixed payresult 1006, while the no-match path uses 1007.
		ctx.put("payresult", "1006");
		ctx.put("xunleiId", reCommitData.getXunleiId());
		ctx.put("productName", reCommitData.getProductName());
		ctx.put("orderId", reCommitData.getOrderId());
		ctx.put("orderAmt", reCommitData.getOrderAmt());
		ctx.put("orderTime", reCommitData.getSuccessTime());
		response.setContentType("text/xml");
		return TemplateUtil.getTemplate("YintReCommitback.html");
	}
	
	/**
	 * Prints "20111221 12:25:23", showing the seconds-precision pattern parsed by handleRequest.
	 */
	public static void main(String[] args) throws ParseException {
		String s="2011-12-21 12:25:23";
		Date date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
		System.out.println(new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(date));
	}

}
