/*
 * Filters cost record rows, keeping a row unless its target document matches the user's exclusion
 * range. A row is dropped when it matches either of two tests. The first is a transaction-type
 * test for the codes A and B found in mulnojoinsumrange; the second checks against the document
 * entities derived from that range. In both tests, a non-empty mulnosumbiztypeIdSet adds the
 * requirement that the target business type id be in it.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

public class NoInOutCostRecordFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    
    private Set<Long> mulnosumbiztypeIdSet;
    
    private String mulnojoinsumrange;
    

    public NoInOutCostRecordFilterFunction(RowMeta rowMeta,Set<Long> mulnosumbiztypeIdSet,String mulnojoinsumrange) {
    	this.rowMeta = rowMeta;
    	this.mulnosumbiztypeIdSet=mulnosumbiztypeIdSet;
    	this.mulnojoinsumrange=mulnojoinsumrange;
    }

    @Override
    public boolean test(RowX rowX) {
    	boolean lostFlag = true;
    	//单据集合
    	Set<String>mulbizbillstrSet=BplatReportUtil.getOtherBizentityobjectSet(mulnojoinsumrange, true);
    	//单据类型集合
    	Set<String>transtypeSet = new HashSet<>(16);
    	if (mulnojoinsumrange.contains("A")) {
    		transtypeSet.add("A");
    	}
    	if (mulnojoinsumrange.contains("B")) {
    		transtypeSet.add("B");
    	}
    	//目标事务类型
    	int tartranstypeIndex = rowMeta.getFieldIndex("tartranstype");
		String tartranstype = rowX.getString(tartranstypeIndex);
		//目标单据类型
        int tarbiztypeIndex = rowMeta.getFieldIndex("tarbiztype");
        long tarbiztype =  rowX.getLong(tarbiztypeIndex);
        //目标单据实体
        int tarbizentityobjectIndex = rowMeta.getFieldIndex("tarbizentityobject");
        String tarbizentityobject =  rowX.getString(tarbizentityobjectIndex);
        boolean transtypeflag = false;
        // Transaction-type test: the target entity must be in
        // BplatReportUtil.getTransBizentityobjectSet() and the target transaction type must be one
        // of the selected codes; e.g. a range containing A, an empty id set and tartranstype A on
        // such an entity make the flag true.
        if(!transtypeSet.isEmpty()) {
        	boolean tarbiztypeflag = false;
        	if (mulnosumbiztypeIdSet!=null && mulnosumbiztypeIdSet.size()>0) {
        		tarbiztypeflag = mulnosumbiztypeIdSet.contains(tarbiztype);
        	}
        	//是否是特殊单据
        	boolean tarbizentityobjectflag = false;
        	tarbizentityobjectflag = BplatReportUtil.getTransBizentityobjectSet().contains(tarbizentityobject);
        	boolean tartranstypeflag = false;
        	if(StringUtils.isNotEmpty(tartranstype)) {
        		tartranstypeflag=transtypeSet.contains(tartranstype);
        	}
 			if(mulnosumbiztypeIdSet!=null && mulnosumbiztypeIdSet.size()>0) {
 				if(tarbiztypeflag && tarbizentityobjectflag && tartranstypeflag) {
 					transtypeflag = true;
 				}
 				
 			}else{
 				if(tarbizentityobjectflag && tartranstypeflag) {
 					transtypeflag = true;
 				}
 			}
		}
        
        
        //判断是否为勾选的其他单据类型
        boolean othertypeflag = false;
        if(mulbizbillstrSet!=null && mulbizbillstrSet.size()>0) {
        	boolean otherbiztypeflag = false;
        	if(mulnosumbiztypeIdSet!=null && mulnosumbiztypeIdSet.size()>0) {
        		otherbiztypeflag = mulnosumbiztypeIdSet.contains(tarbiztype);
        		// For sales outbound targets, each selected business type id enables one fixed
        		// inventory scheme id, and the row only matches if its target inventory scheme is
        		// among those enabled; with neither id selected the set stays empty and the row
        		// cannot match here.
        		if(mulbizbillstrSet.contains("im_saloutbill") && "im_saloutbill".equals(tarbizentityobject)) {
        			Long tarinvscheme =  rowX.getLong(rowMeta.getFieldIndex("tarinvscheme"));
        			Set<Long>invschemeSet= new HashSet<>(16);
            		if(mulnosumbiztypeIdSet.contains(688860294365375488L)) {
            			invschemeSet.add(688857787480045568L);
            		}
            		if(mulnosumbiztypeIdSet.contains(688861035985431552L)) {
            			invschemeSet.add(688859375443539968L);
            		}
            		//按目标库存事务过滤
            		if(!invschemeSet.contains(tarinvscheme)) {
            			otherbiztypeflag = false;
            		}
        		} 		
        	}
        	boolean tarbizentityobjectflag = false;
    		tarbizentityobjectflag = mulbizbillstrSet.contains(tarbizentityobject);
        	// Without business type ids, membership of the target entity in the derived set alone
        	// decides the match.
        	if(mulnosumbiztypeIdSet!=null && mulnosumbiztypeIdSet.size()>0) {
        		if(otherbiztypeflag && tarbizentityobjectflag) {
        			othertypeflag = true;
        		}
        	}else {
        		othertypeflag = tarbizentityobjectflag;
        	}
        }
        // Returning false removes the row, so a match in either test excludes it from the result.
        if(transtypeflag || othertypeflag) {
        	lostFlag=false;
        }
        return lostFlag;
    }

}
