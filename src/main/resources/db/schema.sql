-- Tables that the raw SQL of src/main/java reads or writes (run by the stand-in DB on first use).
-- Upgrade done-flags of RptColMapConfUpgradeUtil: fkey = <scheme number>_<field name>, fvalue '1' when done.
CREATE TABLE IF NOT EXISTS t_cal_dbparam (
    fkey VARCHAR(200) NOT NULL,
    fvalue VARCHAR(200)
);
-- Bill type parameters read by StockAgeReportUtil and BplatReportUtil: fdata is a JSON text.
CREATE TABLE IF NOT EXISTS t_bas_billtypeparameter (
    fbilltypeid BIGINT,
    fformid VARCHAR(100),
    fdata VARCHAR
);
-- Done flags of the preset schemes of RptColMapConfUpgradeUtil, not upgraded yet ('0'); keys already there are kept.
INSERT INTO t_cal_dbparam (fkey, fvalue)
SELECT k, '0' FROM (VALUES ('fi_cal_stock_gather_wbs'), ('fi_cal_stock_age_wbs'), ('fi_cal_stockdiff_sum_gathe_wbs'),
    ('fi_cal_stockdiff_detail_wbs'), ('fi_cal_stock_detail_wbs'), ('fi_cal_stock_costgather_wbs'),
    ('fi_cal_stock_detail_daily_wbs'), ('cal_stockestimate_source_wbs'), ('cal_estimate_source_wbs'),
    ('cal_estimate_dtl_source_wbs'), ('cal_stockestimate_d_source_wbs'),
    ('fi_cal_stock_gath_profitcenter'), ('fi_cal_stock_age_profitcenter'), ('fi_cal_stocgkdiff_profitcenter'),
    ('fi_cal_stockdiff_profitcenter'), ('fi_cal_stock_deta_profitcenter'), ('fi_cal_stock_cost_profitcenter'),
    ('fi_cal_stock_dail_profitcenter'), ('fi_cal_stock_turn_profitcenter')) AS v(k)
WHERE k NOT IN (SELECT fkey FROM t_cal_dbparam);
-- Defaults of the integer switches read unboxed (CalDbParamServiceHelper.getInteger): large stock age query off,
-- report result cache timeout in seconds; keys already there are kept.
INSERT INTO t_cal_dbparam (fkey, fvalue)
SELECT k, v FROM (VALUES ('stock_agequery_large_flag', '0'), ('cal_account4frm_cache_timeout', '600')) AS d(k, v)
WHERE k NOT IN (SELECT fkey FROM t_cal_dbparam);
