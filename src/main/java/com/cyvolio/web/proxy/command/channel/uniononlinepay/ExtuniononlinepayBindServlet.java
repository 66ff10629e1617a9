/*
 * Serves signed requests that either list a user's stored UnionPay bindings or cancel one.
 * handleRequest reads the type, then verifyRequest checks that the required fields are present and
 * checks the signature with a key looked up by bizNo. After that, execute calls queryBindInfoLocal
 * or unBind. An unbind first asks UnionPay to remove the binding, and only on respCode 00 records
 * a cancel row and deletes the local bindok row. Each outcome, including each caught exception, is
 * rendered by getBindInfoTemplate, which chooses the template by type.
 */
package com.cyvolio.web.proxy.command.channel.uniononlinepay;

import com.cyvolio.common.util.PagedFliper;
import com.cyvolio.common.util.Sheet;
import com.cyvolio.common.util.StringTools;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.util.ProxyHelper;
import com.cyvolio.payproxy.util.SignatureHelper;
import com.cyvolio.payproxy.vo.Extuniononlinepaybindcancel;
import com.cyvolio.payproxy.vo.Extuniononlinepaybindok;
import com.cyvolio.web.payproxy.VelocityServlet;
import com.cyvolio.web.proxy.util.TemplateUtil;
import com.cyvolio.web.proxy.util.VerifyBizUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.uniononlinepay.dictonary.BindInfo;
import org.uniononlinepay.dictonary.UnionDataDictonary;
import org.uniononlinepay.service.UnionPayService;

/**
 * 银联在线绑定相关请求
 * 包括绑定信息查询，解绑
 *
 */
public class ExtuniononlinepayBindServlet extends VelocityServlet {

	private static final long serialVersionUID = -7787153084708029496L;
	private static final Logger LOG= LoggerFactory
			.getLogger(ExtuniononlinepayBindServlet.class);
	/**
	 * The type is read before verification so that error replies still choose the right template.
	 * Every error reply uses result "10" with the error code.
	 */
	@Override
	protected Template handleRequest(HttpServletRequest request,
			HttpServletResponse response, Context ctx) throws Exception {
		response.setContentType("text/xml");
		String type=getFilterParameter(request, "type");
		
		// If type is missing, verifyRequest throws RTN03 and type here is null, so
		// getBindInfoTemplate falls to its non-queryLocal branch and answers with payrequest.html.
		try{
			// The signature is checked before any lookup or unbind is done.
			verifyRequest(request);
			return execute(request, ctx);
			
		}catch(UnionOnlinePayException e){
			LOG.error("",e);
			return getBindInfoTemplate(ctx,"10", e.getErrcode(),null ,type, e.getMessage());
		}catch(Exception e){
			LOG.error("",e);
			return getBindInfoTemplate(ctx,"10", UnionOnlinePayResCode.RTN99.getCode(),null ,type, e.getMessage());
		}		
	}

	/**
	 * 执行具体的绑定信息查询或者解绑操作
	 * @param request
	 * @param ctx
	 * @return
	 * @throws Exception
	 */
	private Template execute(HttpServletRequest request, Context ctx)
			throws Exception {
		// These are read with getParameter, while verifyRequest used getFilterParameter.
		// verifyRequest has already required type and xunleiId to be non-empty, and bindId as well
		// when type is unBind.
		String type=request.getParameter("type");
		String xunleiid=request.getParameter("xunleiId");
		String bindid=request.getParameter("bindId");
		// Optional; when it is empty, unBind uses "01" instead.
		String cancelfrom=request.getParameter("cancelFrom");//解绑来源
		
		if("queryLocal".equals(type)){
			List<BindInfo> bindlist=queryBindInfoLocal(xunleiid);
			// A null list means no records, and the reply is result 10 with RTN15. A list, which
			// is never empty, gives result 00 with RTN00.
			if(bindlist==null){
				String msg = "xunleiid:" + xunleiid + " has no bind record!";
				return getBindInfoTemplate(ctx, "10",
						UnionOnlinePayResCode.RTN15.getCode(), null, "queryLocal", msg);
			}else{
				return getBindInfoTemplate(ctx, "00",
						UnionOnlinePayResCode.RTN00.getCode(), bindlist, "queryLocal", "");
			}
		}else if("unBind".equals(type)){
			unBind(bindid, xunleiid,cancelfrom);
			return getBindInfoTemplate(ctx, "00",
					UnionOnlinePayResCode.RTN00.getCode(), null, "unBind", "success");
		}else{
			// Any type other than queryLocal or unBind is rejected with RTN01.
			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN01);
		}
	}
	
	/**
	 * 银联在线解绑
	 * @param bindid
	 * @param xunleiid
	 * @param cancelfrom
	 * @throws Exception
	 */
	private void unBind(String bindid,String xunleiid,String cancelfrom)throws Exception{
		// The lock is the interned bindId string, so two unbind calls for the same bindId in this
		// JVM run one after the other. For example, a second call for the same bindId enters once
		// the first has deleted the row, and its lookup then throws RTN08.
		synchronized (bindid.intern()) {
			//从本地将绑定信息查询出来
			Extuniononlinepaybindok bindok=getBindInfo(bindid, xunleiid, "");
			if(bindok==null){
				throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN04);
			}
			
			// The request dictionary carries the merchant id, a transaction time and the bindId.
			// The face file name selects the unbind request layout used by UnionPayService.
			UnionDataDictonary data=new UnionDataDictonary();
			data.setMerId(PropertieUtil.merId);
			// Each unbind request carries a newly generated order id.
			data.setOrderId(ProxyHelper.getXunleiPayId());
			data.setTxnTime(ExtuniononlinepayUtil.getTxnTime());
			data.setBindId(bindid);
			data.setFaceFileName("unionpayUnBindReq.xml");
			
			//直接通知银联删除绑定信息
			Map<String, String> resMap=UnionPayService.dirServiceRes(data);
			LOG.info("ExtuniononlinepayBindServlet unbind Uniononlinepay Response:{}",resMap);
			
			String respCode=resMap.get("respCode");
			String respMsg=resMap.get("respMsg");
			// A missing or non-00 respCode is reported as RTN10, with the code and message
			// UnionPay returned.
			if((respCode==null)||(!"00".equals(respCode))){
				String message = "Uniononlinepay response[respCode:" + respCode + ",respMsg:" + respMsg + "]";
						throw new UnionOnlinePayException(message,
								UnionOnlinePayResCode.RTN10.getCode());
			}
			
			//如果删除成功，则将本地绑定信息删除
			if(StringTools.isEmpty(cancelfrom)){
				cancelfrom="01";//默认解绑来源
			}
			//将解绑记录保存
			saveBindcancelRecord(bindok,cancelfrom);
			
			//将本地绑定信息删除
			IFacade.INSTANCE.deleteExtuniononlinepaybindok(bindok);
		}
		
	}
	
	/**
	 * 查询本地的绑定信息记录
	 * @param xunleiid
	 * @return 
	 * result <==> null--无绑定记录,非null-有绑定记录
	 */
	private List<BindInfo> queryBindInfoLocal(String xunleiid){
		// Only xunleiid is set on the example, so the query covers every binding the user has,
		// whatever its status.
		Extuniononlinepaybindok bind=new Extuniononlinepaybindok();
		bind.setXunleiid(xunleiid);
		PagedFliper fliper=new PagedFliper();
		// The newest binding comes first.
		fliper.setSortColumnIfEmpty("bindtime desc");
		Sheet<Extuniononlinepaybindok> sheet=IFacade.INSTANCE.queryExtuniononlinepaybindok(bind, fliper);
		List<BindInfo> bindList=new ArrayList<BindInfo>();
		Collection<Extuniononlinepaybindok> col=sheet.getDatas();
		// Null is returned rather than an empty list. execute depends on this to choose the RTN15
		// reply.
		if(col==null||col.size()==0){
			LOG.info("=====xunleiid:{},has no bind record!======",xunleiid);
			return null;
		}
		
		Iterator<Extuniononlinepaybindok> it=col.iterator();
		while(it.hasNext()){
			Extuniononlinepaybindok bindok=it.next();
			// The stored mobile is passed through changeMobile first, and the raw stored value is
			// not put in the reply.
			String mobile=ExtuniononlinepayUtil.changeMobile(bindok.getMobile());
			BindInfo bindInfo=new BindInfo();
			bindInfo.setBindid(bindok.getBindId());
			bindInfo.setMobile(mobile);
			bindInfo.setAcctno(bindok.getAcctNo());
			bindInfo.setIssueCode(bindok.getIssueCode());
			bindInfo.setAcctType(bindok.getAcctType());
			bindInfo.setBindtime(bindok.getBindtime());
			bindInfo.setStatus(bindok.getStatus());
			bindList.add(bindInfo);
		}
		
		return bindList;
	}
	
	/**
	 * 向银联服务器请求绑定记录信息
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private List<BindInfo> queryBindInfoRemote(HttpServletRequest request)throws Exception{
		String xunleiid=request.getParameter("xunleiId");
		UnionDataDictonary data=new UnionDataDictonary();
		data.setFaceFileName("unionpayBindQueryReq.xml");
		data.setMerId(PropertieUtil.merId);
		data.setOrderId(ProxyHelper.getXunleiPayId());
		data.setTxnTime(ExtuniononlinepayUtil.getTxnTime());
		
		//不根据bindid，根据迅雷号查询用户绑定信息
		String bindid=getBindInfo("", xunleiid, "").getBindId();
		data.setBindId(bindid);
		Map<String, String> resMap=UnionPayService.dirServiceRes(data);
		LOG.info("ExtuniononlinepayBindServlet queryRemote Uniononlinepay Response:{}",resMap);
		
		String respCode=resMap.get("respCode");
		String respMsg=resMap.get("respMsg");
		if((respCode==null)||(!"00".equals(respCode))){
			String message = "Uniononlinepay response[respCode:" + respCode + ",respMsg:" + respMsg + "]";
			throw new UnionOnlinePayException(message,
					UnionOnlinePayResCode.RTN10.getCode());
		}
		
		String bindInfoQty=resMap.get("bindInfoQty");
		String bindInfoList=resMap.get("bindInfoList");
		LOG.info("=====一共返回了" + bindInfoQty + "条绑定信息=====");
		return analyBindInfoList(bindInfoList);
	}
	
	/**
	 * 参数合法性校验
	 * @param request
	 * @throws Exception
	 */
	private void verifyRequest(HttpServletRequest request)throws Exception{
		String type=getFilterParameter(request,"type");
		String xunleiid=getFilterParameter(request,"xunleiId");
		String bizNo=getFilterParameter(request,"bizNo");
		String signMsg=getFilterParameter(request,"signMsg");
		String bindid=getFilterParameter(request,"bindId");//解绑的时候才传
		String cancelfrom=getFilterParameter(request,"cancelFrom");//解绑来源，可选
		
		// Each missing required field gives RTN03, with a message built from the field's name. The
		// first missing field in this order is the one reported.
		if(StringTools.isEmpty(type)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("type"), UnionOnlinePayResCode.RTN03.getCode());
		}
		
		if(StringTools.isEmpty(xunleiid)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("xunleiId"), UnionOnlinePayResCode.RTN03.getCode());
		}
		
		if(StringTools.isEmpty(bizNo)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("bizNo"), UnionOnlinePayResCode.RTN03.getCode());
		}
		
		if(StringTools.isEmpty(signMsg)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("signMsg"), UnionOnlinePayResCode.RTN03.getCode());
		}
		
		// bindId is only required for unBind. A queryLocal request may omit it.
		if("unBind".equals(type)&&StringTools.isEmpty(bindid)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.getIllegalMsg("bindid"), UnionOnlinePayResCode.RTN03.getCode());
		}
		
		//获取业务验签密钥
		String bizKey=VerifyBizUtil.getBizKey(bizNo);
		// An unknown bizNo has no key and is rejected with RTN19.
		if(bizKey==null){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN19);
		}
		
		// The signed field set depends on type. For queryLocal it is type, xunleiId, bizNo and
		// signMsg. unBind adds bindId, and also cancelFrom when it is non-empty, so an empty
		// cancelFrom is left out of the check.
		Map<String, String> signMap = new HashMap<String, String>();
		signMap.put("type", type);
		signMap.put("xunleiId", xunleiid);
		signMap.put("bizNo", bizNo);
		signMap.put("signMsg", signMsg);
		if("unBind".equals(type)){
			signMap.put("bindId", bindid);
			if(StringTools.isNotEmpty(cancelfrom)){
				signMap.put("cancelFrom", cancelfrom);
			}
		}

		// A signature that does not match the map and bizKey gives RTN13, and nothing is looked up
		// or changed.
		if (!SignatureHelper.checkSign(signMap, bizKey)) {
			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN13);
		}
	}
	
	/**
	 * 解析银联返回的绑定信息的数据
	 * @param bindInfoList
	 * @return
	 * @throws Exception 
	 */
	private List<BindInfo> analyBindInfoList(String bindInfoList)throws Exception{
		// A null or empty list gives RTN26.
		if(bindInfoList==null||"".equals(bindInfoList)){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN26);
		}
		
		// Entries are separated by commas, and each entry is wrapped in one character at each end.
		// For example "[a|b|c],[d|e|f]" splits into "[a|b|c]" and "[d|e|f]". Dropping the ends
		// gives "a|b|c", which splits into a, b and c, so the mobile is a and the acctno is c.
		String[] bindInfoLists = bindInfoList.split(",");
		List<BindInfo> bindInfos = new ArrayList<BindInfo>();
		//解析每条绑定信息的数据
		for(int i=0 ; i<bindInfoLists.length ;i++){
			//去掉首尾字符，再使用|分隔
			String bindInfoArray =bindInfoLists[i].substring(1, bindInfoLists[i].length() -1);
			String[] bindInfoRes = bindInfoArray.split("\\|");
			BindInfo bindinfo=new BindInfo();
			// Only fields 0 and 2 are read. An entry with fewer than three fields throws
			// ArrayIndexOutOfBoundsException, which handleRequest answers with RTN99.
			bindinfo.setMobile(bindInfoRes[0]);
			bindinfo.setAcctno(bindInfoRes[2]);
			bindInfos.add(bindinfo);
		}
		return bindInfos;
	}
	
	
	/**
	 * 查询绑定信息
	 * @param bindid 
	 * @param xunleiid
	 * @param status  状态
	 * @return
	 * @throws Exception
	 */
	private Extuniononlinepaybindok getBindInfo(String bindid,String xunleiid,String status)throws Exception{
		// All three fields form the query example, and the callers here pass "" as the status. The
		// method throws RTN08 instead of returning null, so its callers always receive a row.
		Extuniononlinepaybindok bindok=new Extuniononlinepaybindok();
		bindok.setBindId(bindid);
		bindok.setStatus(status);
		bindok.setXunleiid(xunleiid);
		bindok=IFacade.INSTANCE.findExtuniononlinepaybindok(bindok);
		if(bindok==null){
			throw new UnionOnlinePayException(UnionOnlinePayResCode.RTN08);
		}
		
		return bindok;
	}
	
	/**
	 * 保存解绑操作记录信息
	 * @param data
	 * @param cancelfrom
	 * @throws Exception
	 */
	private void saveBindcancelRecord(Extuniononlinepaybindok data,String cancelfrom)throws Exception{
		// Each field of the bindok row is copied, and the cancel time and cancel source are added.
		Extuniononlinepaybindcancel bindcancel=new Extuniononlinepaybindcancel();
		bindcancel.setAcctNo(data.getAcctNo());
		bindcancel.setBindId(data.getBindId());
		bindcancel.setExt1(data.getExt1());
		bindcancel.setExt2(data.getExt2());
		bindcancel.setIssueCode(data.getIssueCode());
		bindcancel.setMobile(data.getMobile());
		bindcancel.setRemark(data.getRemark());
		bindcancel.setUsershow(data.getUsershow());
		bindcancel.setXunleiid(data.getXunleiid());
		bindcancel.setBindtime(data.getBindtime());
		bindcancel.setCanceltime(ExtuniononlinepayUtil.getTime());
		bindcancel.setAcctType(data.getAcctType());
		bindcancel.setCancelfrom(cancelfrom);
		
		IFacade.INSTANCE.insertExtuniononlinepaybindcancel(bindcancel);
	}
	
	/**
	 * 生成返回页面
	 * @param ctx
	 * @param result
	 * @param errcode
	 * @param bindlist
	 * @param type
	 * @param msg
	 * @return
	 */
	private Template getBindInfoTemplate(Context ctx, String result,
			String errcode, List<BindInfo> bindlist, String type,String msg) {
		
		// Only queryLocal uses uniononlinepaybindInfoRes.html and exposes bindlist. Any other
		// type, including unBind and a null type from the error path, uses payrequest.html.
		if("queryLocal".equals(type)){
			ctx.put("result", result);
			ctx.put("errcode", errcode);
			ctx.put("bindlist", bindlist);
			
			String bindString="";
			if(bindlist==null){
				bindString="";
			}else{
				// The list is flattened to a string only for the log line below.
				bindString=Arrays.toString(bindlist.toArray());
			}
			Object[] params={result,errcode,bindString,msg};
			LOG.info("=====ExtuniononlinepayBindServlet queryLocal response [result:{},errorCode:{},bindlist:{},msg:{}]======",params);
			return TemplateUtil.getTemplate("uniononlinepaybindInfoRes.html");
		}else{
			ctx.put("result", result);
			ctx.put("errcode", errcode);
			// errmsg is always put as "". The msg argument is only logged and never reaches the
			// template.
			ctx.put("errmsg", "");
			
			LOG.info("=====ExtuniononlinepayBindServlet unBind response[payresult:{},errcode:{},errmsg:{}]======",
					new Object[] { result, errcode, msg });
			return TemplateUtil.getTemplate("payrequest.html");
		}
		
	}

}
