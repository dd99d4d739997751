/*
 * Checks the one-time upgrade that appends a new report column to the preset field maps of a
 * report scheme. Each test starts from reset, which empties the in-memory store and leaves one
 * flag row set to "0". data() then seeds one scheme whose two source entries point at a preset map
 * (21) and a user map (22), both holding only the MAP column, over a source entity whose shape
 * each test chooses. mapInfo reads the stored map JSON back and flag reads the flag row, so the
 * tests can see what the upgrade changed.
 */
package kd.fi.cal.report.newreport.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.ReportHost;
import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;

public class RptColMapConfUpgradeUtilTest {

	/**
	 * Scheme id the upgrade acts on; any other id, such as 42 below, is expected to leave the maps
	 * and the flag alone.
	 */
	private static final long GATHER = 1396390510918265856L;
	private static final String MAP = "{\"repocol\":[\"qty\"],\"srccol\":[\"baseqty\"],\"fullsrccol\":[\"entry.baseqty\"],\"defval\":[\"\"],\"remark\":[\"\"]}";

	@Before
	public void reset() {
		MemoryStore.clear();
		// Delete before load, so exactly one "0" flag row exists whatever an earlier test, or a
		// call to reset inside a test, left behind.
		DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam where fkey = ?", new Object[]{"fi_cal_stock_gather_wbs"});
		DB.loadRows("t_cal_dbparam", JSON.parseArray("[{\"fkey\":\"fi_cal_stock_gather_wbs\",\"fvalue\":\"0\"}]"));
	}

	// A preset scheme with a preset map (source field in an entry) and a user map; the source entity is given by
	// srcEntity's one document.
	private static JSONObject data(String srcEntityDoc) {
		JSONObject data = new JSONObject();
		data.put("scmc_report_conf", JSON.parseArray("[{\"id\":" + GATHER + ",\"srcentry\":[{\"id\":11,\"colmap\":{\"id\":21}},{\"id\":12,\"colmap\":{\"id\":22}}]}]"));
		JSONArray maps = new JSONArray();
		maps.add(colMap(21, true));
		maps.add(colMap(22, false));
		data.put("scmc_report_colmap", maps);
		data.put("cal_costrecord", JSON.parseArray("[" + srcEntityDoc + "]"));
		return data;
	}

	private static JSONObject colMap(long id, boolean sysData) {
		JSONObject map = JSON.parseObject("{\"srcentity\":{\"id\":\"cal_costrecord\"}}");
		map.put("id", id);
		// sysdata true marks the preset map, the only kind the tests expect the upgrade to change.
		map.put("sysdata", sysData);
		map.put("mapinfo_tag", MAP);
		return map;
	}

	private static JSONObject mapInfo(long id) {
		for (JSONObject doc : MemoryStore.getDocuments("scmc_report_colmap")) {
			if (doc.getLongValue("id") == id) {
				return JSON.parseObject(doc.getString("mapinfo_tag"));
			}
		}
		return null;
	}

	private static String flag() {
		// Reads the first row for the key; the tests expect "1" after a successful upgrade and "0"
		// whenever nothing was changed.
		try (DataSet ds = DB.queryDataSet("test", DBRoute.of("cal"), "select fvalue from t_cal_dbparam where fkey = ?", new Object[]{"fi_cal_stock_gather_wbs"})) {
			return ds.next().getString("fvalue");
		}
	}

	@Test
	public void upgradesPresetMapsOnceThroughHost() throws Exception {
		JSONObject input = new JSONObject();
		input.put("data", data("{\"id\":1,\"entry\":[{\"id\":2,\"subentry\":[{\"id\":3,\"wbs\":{\"id\":5},\"baseqty\":4}]}]}"));
		input.put("show", JSON.parseArray("[\"scmc_report_colmap\"]"));
		input.put("showSql", "select fvalue from t_cal_dbparam where fkey = 'fi_cal_stock_gather_wbs'");
		String call = "{\"do\":\"service\",\"class\":\"" + RptColMapConfUpgradeUtil.class.getName()
				+ "\",\"method\":\"upgradeColMapConf\",\"args\":[" + GATHER + ",\"wbs\"]}";
		// The same service call runs twice before show, so the size-2 checks below prove that the
		// second call appends nothing more.
		input.put("actions", JSON.parseArray("[" + call + "," + call + ",{\"do\":\"show\"}]"));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		new ReportHost(input, new PrintStream(buf, true, "UTF-8")).run();
		String out = new String(buf.toByteArray(), StandardCharsets.UTF_8);

		// The output prints the stored mapinfo_tag string inside JSON, hence the escaped quotes;
		// the full source path follows the entry and subentry that hold wbs in the source
		// document.
		assertTrue(out, out.contains("\\\"entry.baseqty\\\",\\\"entry.subentry.wbs\\\"]"));
		assertTrue(out, out.endsWith("== select fvalue from t_cal_dbparam where fkey = 'fi_cal_stock_gather_wbs'\n1\n"));
		JSONObject preset = mapInfo(21);
		for (String key : new String[]{"repocol", "srccol", "fullsrccol", "defval", "remark"}) {
			assertEquals(key, 2, preset.getJSONArray(key).size());
		}
		assertEquals("[\"qty\",\"wbs\"]", preset.getJSONArray("repocol").toJSONString());
		assertEquals("[\"baseqty\",\"wbs\"]", preset.getJSONArray("srccol").toJSONString());
		assertEquals("[\"\",\"\"]", preset.getJSONArray("defval").toJSONString());
		// The user map, with sysdata false, must keep its single original column.
		assertEquals(JSON.parseObject(MAP), mapInfo(22));
	}

	@Test
	public void changesNothingWhenUpgradedUnknownOrFieldMissing() {
		MemoryStore.load(data("{\"id\":1,\"wbs\":{\"id\":5},\"entry\":[{\"id\":2,\"baseqty\":4}]}"));
		// already upgraded: a row with value 1 for the key
		DB.loadRows("t_cal_dbparam", JSON.parseArray("[{\"fkey\":\"fi_cal_stock_gather_wbs\",\"fvalue\":\"1\"}]"));
		RptColMapConfUpgradeUtil.upgradeColMapConf(GATHER, "wbs");
		assertEquals(JSON.parseObject(MAP), mapInfo(21));
		reset();

		// a scheme id the util does not name
		MemoryStore.load(data("{\"id\":1,\"wbs\":{\"id\":5}}"));
		RptColMapConfUpgradeUtil.upgradeColMapConf(42L, "wbs");
		assertEquals(JSON.parseObject(MAP), mapInfo(21));
		assertEquals("0", flag());
		reset();

		// the source entity has no such field
		MemoryStore.load(data("{\"id\":1,\"entry\":[{\"id\":2,\"baseqty\":4}]}"));
		try {
			// With no wbs field anywhere in the source entity, the upgrade throws a business
			// exception and, as the checks after it show, writes neither the map nor the flag.
			RptColMapConfUpgradeUtil.upgradeColMapConf(GATHER, "wbs");
			fail();
		} catch (KDBizException e) {
			assertEquals("报表字段映射配置更新异常，请查看后台日志。", e.getMessage());
		}
		assertEquals(JSON.parseObject(MAP), mapInfo(21));
		assertEquals("0", flag());
	}
}
