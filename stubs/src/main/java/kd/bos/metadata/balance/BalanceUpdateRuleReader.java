// Stand-in for the platform's balance update rule reader: reads bal_updaterule documents from the store (stubs/, not the real platform).
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.DataFilterPolicy;
import kd.bos.orm.impl.MemoryStore;

/*
 * bal_updaterule { "id": 1, "balanceentity": "im_cal_periodbalance", "sourceentity": "im_purinbill",
 *                  "custstatus": "1", "periodqtytype": "2",
 *                  "fieldmap": [ { "sourcefield": "billentry.material", "targetfield": "material" } ],
 *                  "filterrows": [ { "fieldname": "billstatus", "comparetype": "EQUAL", "values": ["C"], "logic": "and" } ] }
 * (comparetype: a CompareTypeEnum id; logic, optional: how the row joins the rows before it)
 */
public class BalanceUpdateRuleReader {

    public static List<BalanceUpdateRuleElement> loadRulesByBalance(String balanceEntity) {
        List<BalanceUpdateRuleElement> rules = new ArrayList<>();
        for (JSONObject doc : MemoryStore.getDocuments("bal_updaterule")) {
            if (!balanceEntity.equals(doc.getString("balanceentity"))) {
                continue;
            }
            BalanceUpdateRuleElement rule = new BalanceUpdateRuleElement();
            rule.setSourceEntityNumber(doc.getString("sourceentity"));
            rule.setCustStatus(doc.getString("custstatus"));
            rule.setPeriodQtyType(doc.getString("periodqtytype"));
            JSONArray fieldMap = doc.getJSONArray("fieldmap");
            if (fieldMap != null) {
                for (int i = 0; i < fieldMap.size(); i++) {
                    JSONObject item = fieldMap.getJSONObject(i);
                    rule.getFieldMapPolicy().getBalanceFieldMapItems()
                            .add(new BalanceFieldMapItem(item.getString("sourcefield"), item.getString("targetfield")));
                }
            }
            FilterCondition condition = new FilterCondition();
            JSONArray rows = doc.getJSONArray("filterrows");
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    SimpleFilterRow filterRow = new SimpleFilterRow();
                    filterRow.setFieldName(row.getString("fieldname"));
                    filterRow.setCompareType(row.getString("comparetype"));
                    if (row.getString("logic") != null) {
                        filterRow.setLogic(row.getString("logic"));
                    }
                    JSONArray values = row.getJSONArray("values");
                    if (values != null) {
                        for (Object value : values) {
                            filterRow.getValue().add(new FilterValue(value));
                        }
                    }
                    condition.getFilterRow().add(filterRow);
                }
            }
            rule.setDfPolicy(new DataFilterPolicy(new BalanceCondition(condition)));
            rules.add(rule);
        }
        return rules;
    }
}
