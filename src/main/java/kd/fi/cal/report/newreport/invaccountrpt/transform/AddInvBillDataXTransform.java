/*
 * Adds inventory bill rows to the unioned report data. It reads the balance update rules of the
 * inventory period balance, splits the active ones into in rules and out rules, and turns each
 * rule into an ORM query on its source bill, with fields and filter mapped onto the report's
 * columns. The queried rows are padded to the source layout and appended to the source data. The
 * inventory block's column map, read in doTransform, is shared state that addInvBillDataInput and
 * QfilterFunction rely on, so doTransform must set it first.
 */
package kd.fi.cal.report.newreport.invaccountrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.UnknownType;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptHelper;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

public class AddInvBillDataXTransform implements IDataXTransform{
	
	private InvAccountRptParam rptParam;
	private ReportDataCtx ctx;
	private Map<String, String> repoColSrcColMap = null;
	private SrcBlockConf invBlockConf = null;
	
	public AddInvBillDataXTransform(InvAccountRptParam rptParam, ReportDataCtx ctx,  SrcBlockConf invBlockConf) {
		this.rptParam = rptParam;
		this.ctx = ctx;
		this.invBlockConf = invBlockConf;
	}
	
	@Override
	public DataSetX doTransform(DataSetX srcData) {
	    // With no column map there is nothing to map bill fields onto, so the data passes through
	    // unchanged. The same happens when no rules or no inputs remain.
	    repoColSrcColMap = invBlockConf.getRepoColSrcColMap();
		if (repoColSrcColMap == null || repoColSrcColMap.isEmpty()) {
			return srcData;
		}

		new BalanceUpdateRuleReader();
		List<BalanceUpdateRuleElement> ruleElements = BalanceUpdateRuleReader.loadRulesByBalance("im_cal_periodbalance");
		if (ruleElements.isEmpty()) {
			return srcData;
		}
		
		List<BalanceUpdateRuleElement> inElements = new ArrayList<>(16);
		List<BalanceUpdateRuleElement> outElements = new ArrayList<>(16);
		// Rules with customer status "2" are skipped. Period quantity type "2" goes to the in
		// list, "3" goes to the out list, and any other type is ignored.
		for (BalanceUpdateRuleElement element : ruleElements) {
			if (element.getCustStatus().equals("2")) {
				continue;
			}
			
			if (element.getPeriodQtyType().equals("2")) {
				inElements.add(element);
			} else if (element.getPeriodQtyType().equals("3")) {
				outElements.add(element);
			}
			
		}
		
		List<OrmInput> invBillIOs = new ArrayList<>(16);
		invBillIOs = addInvBillDataInput(inElements, invBillIOs, "IN");
		invBillIOs = addInvBillDataInput(outElements, invBillIOs, "OUT");
		
		if (invBillIOs.isEmpty()) {
			return srcData;
		}
		
		DataSetX invBillDataSetX = ctx.getCurrentJob().fromInput(invBillIOs.toArray(new OrmInput[0]));
		RowMeta srcRowMeta = srcData.getRowMeta();
		RowMeta invBillRowMeta = invBillDataSetX.getRowMeta();
		Set<String> srcDataFieldList = new HashSet<>(Arrays.asList(srcRowMeta.getFieldNames()));
		Set<String> invBillDataFieldList = new HashSet<>(Arrays.asList(invBillRowMeta.getFieldNames()));
		
		// fields of unknown type take the type of the matching source field
		for (String field : invBillDataFieldList) {
		    DataType fieldDataType = invBillRowMeta.getField(field).getDataType();
		    if (fieldDataType instanceof UnknownType){
		        DataType srcFiledDataType = srcRowMeta.getField(field).getDataType();
		        invBillDataSetX.getRowMeta().getField(field).setDataType(srcFiledDataType);
            }
		}
		
		
		// Source fields that the bill rows lack are added as constants: zero for decimals, 0L for
		// longs, an empty string for strings and null otherwise, so the bill rows carry every
		// source column.
		srcDataFieldList.removeAll(invBillDataFieldList);
		if (!srcDataFieldList.isEmpty()) {
			List<Field> newfields = new ArrayList<>(16);
			List<Object> fieldsValues = new ArrayList<>(16);
			for (String fieldName : srcDataFieldList) {
				Field field = srcData.getRowMeta().getField(fieldName);
				DataType fieldType = field.getDataType();
				newfields.add(new Field(fieldName,fieldType));
				if (fieldType instanceof BigDecimalType) {
					fieldsValues.add(BigDecimal.ZERO);
				} else if (fieldType instanceof LongType) {
					fieldsValues.add(0L);
				} else if (fieldType instanceof StringType) {
					fieldsValues.add("");
				} else {
					fieldsValues.add(null);
				}
			}
			invBillDataSetX = invBillDataSetX.addFields(newfields.toArray(new Field[0]), fieldsValues.toArray());
		}
		
		// Selecting in the source field order lines the bill columns up with the source columns
		// before union appends the rows.
		srcData = srcData.union(invBillDataSetX.select(srcData.getRowMeta().getFieldNames()));
		
		return srcData;


	}

	/**
	 * For each rule, maps balance fields to bill field paths, builds the select list and the bill
	 * filter, and appends one OrmInput to invBillIOs, which is returned. A source field on an
	 * entry gets the entry name as a prefix, and one on a subentry gets both entry and subentry,
	 * so a field qty on entry billentry becomes billentry.qty.
	 */
	private List<OrmInput> addInvBillDataInput(List<BalanceUpdateRuleElement> elements, List<OrmInput> invBillIOs, String type) {
		for (BalanceUpdateRuleElement element : elements) {
			String invBillEntityNumber = element.getSourceEntityNumber();
			Map<String, String> balanceFieldMap = new HashMap<>(16);
			MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(invBillEntityNumber);
			// Ends up holding the entry of the last mapped entry field, which is passed to the
			// select builder.
			String entryName = "";
			for (BalanceFieldMapItem item : element.getFieldMapPolicy().getBalanceFieldMapItems()) {
					String sourceFieldName = item.getSourceField();
					// Only the part before the first dot is looked up in the bill metadata, while
					// the full source path is kept in the mapped name. Fields that are not found
					// are skipped.
					if (sourceFieldName.contains(".")) {
                    String[] splits = sourceFieldName.split("\\.");
                    sourceFieldName = splits[0];
					}
					IDataEntityProperty fieldProperty = billEntity.findProperty(sourceFieldName);
                if (fieldProperty == null) {
                    continue;
                }
					
					String newFieldName = null;
					if (fieldProperty.getParent() instanceof EntryType) {
						if (fieldProperty.getParent().getParent() instanceof EntryType) {
							entryName = fieldProperty.getParent().getParent().getName() +"." + fieldProperty.getParent().getName();
							newFieldName = entryName + "." + item.getSourceField();
						} else {
							entryName = fieldProperty.getParent().getName();
							newFieldName = entryName +"." +item.getSourceField();
						}
					} else {
						newFieldName = item.getSourceField();
					}
					balanceFieldMap.put(item.getTargetField(), newFieldName);
			}
			// The bizentityobject column is mapped to the bill entity number itself rather than to
			// a bill field.
			balanceFieldMap.put("bizentityobject", element.getSourceEntityNumber());
			
			MainEntityType repoColEntity = MetadataServiceHelper.getDataEntityType("cal_invaccount_cols");
			Map<String, IDataEntityProperty> repoColFieldMap = repoColEntity.getFields();
			String selectFields = InvAccountRptHelper.getInvBillSelect(balanceFieldMap, repoColSrcColMap, repoColFieldMap, entryName, type);			
			
			// Starts from the rule's own balance condition, built into a QFilter against the bill
			// entity.
			FilterCondition filterCondition = element.getDfPolicy().getBalanceCondition().getFilterCondition();
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(invBillEntityNumber);
			FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
			filterBuilder.buildFilter();
			QFilter billQ = filterBuilder.getQFilter();
			
			// 修改单据字段条件
			billQ = InvAccountRptHelper.getInvBillQ(billQ,balanceFieldMap,rptParam);
			
			// The report's common filters are copied and rewritten onto bill fields by
			// QfilterFunction before they are ANDed in.
			if (ctx.getCommonFs() != null) {
				QFilter billcommonQ = ctx.getCommonFs().copy();// 库存单据QFilter

				 QfilterFunction Qfunc = new QfilterFunction(balanceFieldMap, repoColSrcColMap);
	        	 billcommonQ = billcommonQ.trans(Qfunc);
	        	 if (billcommonQ != null) {
	        	     billQ.and(billcommonQ);
	        	 }
			}
			
			// Bill entities whose number contains im_mdc_ are further limited to bill types whose
			// form number equals the entity number.
			if (invBillEntityNumber.contains("im_mdc_")) {
				billQ.and("billtype.billformid.number", "=", invBillEntityNumber);
			}
			
			OrmInput input = new OrmInput(this.getClass().getName(), invBillEntityNumber, selectFields, billQ.toArray());
			invBillIOs.add(input);
		}
		return invBillIOs;
	}

	/**
	 * Rewrites a report filter onto bill fields by sending the first segment of the property
	 * through the report column map and then the balance field map. For example, with material
	 * mapped to material and then to billentry.material, material.number becomes
	 * billentry.material.number. If either lookup fails, the filter becomes 1 = 1, which matches
	 * every row, so that condition is dropped instead of failing the query.
	 */
	private static class QfilterFunction implements Function<QFilter, QFilter> {

        Map<String, String> repoColSrcColMap;
        Map<String, String> balanceFieldMap;

        public QfilterFunction(Map<String, String> balanceFieldMap, Map<String, String> repoColSrcColMap) {
            super();
            this.balanceFieldMap = balanceFieldMap;
            this.repoColSrcColMap = repoColSrcColMap;
        }

        @Override
        public QFilter apply(QFilter f) {

            String repoCol = f.getProperty();
            Object value = f.getValue();
            Object realVal = null;
            // A multi base data value is replaced by its inner value when that inner value is not
            // null.
            if (value instanceof MultiBaseDataFilterValue) {
            	MultiBaseDataFilterValue multiBaseDataFilterValue = (MultiBaseDataFilterValue)value;
                Object realValue = multiBaseDataFilterValue.getValue();
                if (realValue != null) {
                    realVal = realValue;
                }
            }
            String[] splitCols = repoCol.split("\\.");
            String balanceFiled = this.repoColSrcColMap.get(splitCols[0]);
            if (balanceFiled == null) {
                return new QFilter("1", "=", 1);
            }
            String invBillField = this.balanceFieldMap.get(balanceFiled);
            if (invBillField == null) {
                return new QFilter("1", "=", 1);
            }
            splitCols[0] = invBillField;

            f.__setProperty(String.join(".", splitCols));
            
            if (realVal != null) {
                f.__setValue(realVal);
            }

            return f;
        }

    }
}
