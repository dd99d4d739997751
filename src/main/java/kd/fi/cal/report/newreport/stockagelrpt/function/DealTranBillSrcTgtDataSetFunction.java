/*
 * Pairs the outbound and inbound stock rows of one group and emits, for each pair, a row that
 * names the location on both sides along with its transtype. reduce first splits the group by
 * calbilltype. Inbound rows are keyed by bizbillentryid, and all other rows are keyed both by
 * bizbillentryid and by srcbizbillentryid. It then walks the inbound rows looking for a partner.
 * Output follows HashMap iteration order, and a row that finds no partner produces nothing.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;

/**
 * 划转单出入库行配对
 *
 */
public class DealTranBillSrcTgtDataSetFunction extends ReduceGroupFunction {
	
	private static final long serialVersionUID = 1L;


	@Override
    public Iterator<Object[]> reduce(Iterator<Row> iter) {
        List<Object[]> dataList = new ArrayList<>(16);
    	RowMeta resultRowMeta = getResultRowMeta();

		int transTypeIndex = resultRowMeta.getFieldIndex("transtype");
		int inGroupIndex = resultRowMeta.getFieldIndex("ingroup");
		int inWarehouseIndex = resultRowMeta.getFieldIndex("inwarehouse");
		int inLocationIndex = resultRowMeta.getFieldIndex("inlocation");
		int inOwnerIndex = resultRowMeta.getFieldIndex("inowner");
		int bizBillEntryidIndex = resultRowMeta.getFieldIndex("bizbillentryid");
		int materialIndex = resultRowMeta.getFieldIndex("material");
		int calBillTypeIndex = resultRowMeta.getFieldIndex("calbilltype");
		
		int outGroupIndex = resultRowMeta.getFieldIndex("outgroup");
		int outWarehouseIndex = resultRowMeta.getFieldIndex("outwarehouse");
		int outLocationIndex = resultRowMeta.getFieldIndex("outlocation");
		int outOwnerIndex = resultRowMeta.getFieldIndex("outowner");
		int outCostAcctIndex = resultRowMeta.getFieldIndex("outcostaccount");
		int outcalrangeIndex = resultRowMeta.getFieldIndex("outcalrange");
        
        Map<Long, Row> inBizBillEntryIdRowMap = new HashMap<>(16);
        Map<Long, Row> outBizBillEntryIdSrcRowMap = new HashMap<>(16);
        Map<Long, Row> outSrcBizBillEntryIdSrcRowMap = new HashMap<>(16);
        while (iter.hasNext()) {
            Row srcRow = iter.next();
            String calBillType = srcRow.getString("calbilltype");
            boolean isInCalBill = "IN".equals(calBillType);
            Long bizBillEntryId = srcRow.getLong("bizbillentryid");
            Long srcBizBillEntryId = srcRow.getLong("srcbizbillentryid");
            // Within a group, a repeated key overwrites the earlier row in that map, so only the
            // last row read for each entry id takes part in pairing.
            if (isInCalBill) {
                inBizBillEntryIdRowMap.put(bizBillEntryId, srcRow);
            } else {
                outBizBillEntryIdSrcRowMap.put(bizBillEntryId, srcRow);
                outSrcBizBillEntryIdSrcRowMap.put(srcBizBillEntryId, srcRow);
            }
        }
        // An inbound row is matched first to the outbound row that shares its bizbillentryid, and
        // otherwise to the outbound row whose srcbizbillentryid equals its own srcbizbillentryid.
        for (Map.Entry<Long, Row> entry : inBizBillEntryIdRowMap.entrySet()) {
            Long inBizBillEntryId = entry.getKey();
            Row tgtInRow = entry.getValue();
            Row srcOutRow = outBizBillEntryIdSrcRowMap.get(inBizBillEntryId);
            // Only the fallback lookup happens here; a pair found this way yields just the single
            // row built further down.
            if (srcOutRow == null) {
            	Long srcBizBillEntryId = tgtInRow.getLong("srcbizbillentryid");
            	srcOutRow = outSrcBizBillEntryIdSrcRowMap.get(srcBizBillEntryId);
            } else {
    			// A direct match on bizbillentryid yields two rows. This one takes transtype, the
    			// in-side fields, bizbillentryid, material and calbilltype from the outbound row,
    			// and the out-side fields, cost account and calrange from the inbound row. The
    			// block below then writes the mirror image.
    			Object[] newRow = new Object[resultRowMeta.getFieldCount()];

    			newRow[transTypeIndex] = srcOutRow.getString("transtype");

    			newRow[inGroupIndex] = srcOutRow.getLong("warehousegroup");
    			newRow[inWarehouseIndex] = srcOutRow.getLong("warehouse");
    			newRow[inLocationIndex] = srcOutRow.getLong("location");
    			newRow[inOwnerIndex] = srcOutRow.getLong("owner");
    			newRow[bizBillEntryidIndex] = srcOutRow.getLong("bizbillentryid");
    			newRow[materialIndex] = srcOutRow.getLong("material");
    			newRow[calBillTypeIndex] = srcOutRow.getString("calbilltype");
    			
    			newRow[outGroupIndex] = tgtInRow.getLong("warehousegroup");
    			newRow[outWarehouseIndex] = tgtInRow.getLong("warehouse");
    			newRow[outLocationIndex] = tgtInRow.getLong("location");
    			newRow[outOwnerIndex] = tgtInRow.getLong("owner");
    			newRow[outCostAcctIndex] = tgtInRow.getLong("costaccount");
    			newRow[outcalrangeIndex] = tgtInRow.getLong("calrange");
    			

				String transType = (String)newRow[transTypeIndex];
				// This row is kept only if the outbound row's transtype passes
				// StringUtils.isNotEmpty.
				if (StringUtils.isNotEmpty(transType)) {
					dataList.add(newRow);
				}
            }
            
            // Reached for both direct and fallback matches: the inbound row fills transtype, the
            // in-side fields and the identifying fields, and the outbound row fills the out-side
            // fields, cost account and calrange.
            if (srcOutRow != null) {
    			Object[] newRow = new Object[resultRowMeta.getFieldCount()];

    			newRow[transTypeIndex] = tgtInRow.getString("transtype");

    			newRow[inGroupIndex] = tgtInRow.getLong("warehousegroup");
    			newRow[inWarehouseIndex] = tgtInRow.getLong("warehouse");
    			newRow[inLocationIndex] = tgtInRow.getLong("location");
    			newRow[inOwnerIndex] = tgtInRow.getLong("owner");
    			newRow[bizBillEntryidIndex] = tgtInRow.getLong("bizbillentryid");
    			newRow[materialIndex] = tgtInRow.getLong("material");
    			newRow[calBillTypeIndex] = tgtInRow.getString("calbilltype");
    			
    			newRow[outGroupIndex] = srcOutRow.getLong("warehousegroup");
    			newRow[outWarehouseIndex] = srcOutRow.getLong("warehouse");
    			newRow[outLocationIndex] = srcOutRow.getLong("location");
    			newRow[outOwnerIndex] = srcOutRow.getLong("owner");
    			newRow[outCostAcctIndex] = srcOutRow.getLong("costaccount");
    			newRow[outcalrangeIndex] = srcOutRow.getLong("calrange");
    			

				// Here transtype comes from the inbound row, so the two rows of a direct match
				// pass or fail this filter independently.
				String transType = (String)newRow[transTypeIndex];
				if (StringUtils.isNotEmpty(transType)) {
					dataList.add(newRow);
				}
            }
        }
        return dataList.iterator();
    }

    /**
     * Builds a fresh 14-field layout on every call; reduce calls it once per group and reads every
     * target index from it.
     */
    public RowMeta getResultRowMeta() {
        Field[] fields = {
    			new Field("transtype",	DataType.StringType),
    			new Field("ingroup",	DataType.LongType),
    			new Field("outgroup",	DataType.LongType),
    			new Field("inwarehouse", DataType.LongType),
    			new Field("outwarehouse", DataType.LongType),
    			new Field("inlocation", DataType.LongType),
    			new Field("outlocation", DataType.LongType),
    			new Field("inowner", DataType.LongType),
    			new Field("outowner", DataType.LongType),
    			new Field("outcostaccount", DataType.LongType),
    			new Field("outcalrange", DataType.LongType),
    			new Field("bizbillentryid", DataType.LongType),
    			new Field("material", DataType.LongType),
    			new Field("calbilltype", DataType.StringType)
    			
        };
        return new RowMeta(fields);
    }

}
