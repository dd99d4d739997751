package kd.fi.cal.report.newreport.stockdetailrpt;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

/**
 * 存货收发明细表的查询参数：由存货收发汇总表联查时带入其筛选条件
 */
public class StockDetailRptParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 汇总表的筛选条件，加上联查行的维度值 */
	private FilterCondition condition;

	/** 按辅助属性汇总时联查行的辅助属性 id */
	private Long auxptyId;

	/** 未按辅助属性汇总时，汇总表上的辅助属性过滤分录 */
	private List<Map<String, Object>> auxptyInfos;

	public FilterCondition getCondition() {
		return condition;
	}

	public void setCondition(FilterCondition condition) {
		this.condition = condition;
	}

	public Long getAuxptyId() {
		return auxptyId;
	}

	public void setAuxptyId(Long auxptyId) {
		this.auxptyId = auxptyId;
	}

	public List<Map<String, Object>> getAuxptyInfos() {
		return auxptyInfos;
	}

	public void setAuxptyInfos(List<Map<String, Object>> auxptyInfos) {
		this.auxptyInfos = auxptyInfos;
	}
}
