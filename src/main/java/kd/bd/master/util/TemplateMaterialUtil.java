/*
 * Builds the SQL text and the SqlParameter arrays that insert material use-range rows and write
 * formal material numbers back to application entries. Each parameter builder reads a DataSet row
 * by row and turns each row, or each matching row, into an array whose order matches one of the
 * INSERT or UPDATE strings returned here. It then closes the DataSet. The seven-value builders
 * also add to the caller's set the use orgs whose fisassign is "1". Callers pair a builder with a
 * getter of the same column layout: seven columns for USEREG tables, four for EXC tables and two
 * for T_BD_MATERIAL_U.
 */
package kd.bd.master.util;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.vo.MaterialValueVo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.SqlParameter;
import kd.bos.util.StringUtils;

public class TemplateMaterialUtil {

	/**
	 * 物料条件拼接工具
	 *
	 * @param materialPks 物料主键数据
	 * @param materialSb  拼接词句
	 * @return 拼接完成的条件语句
	 */
	public static String concatenateCondition(Set<String> materialPks, StringBuffer materialSb) {
		// Each key is appended as " key," so the buffer ends with a trailing comma; for a prefix "
		// fid in (" and keys 1 and 2 it becomes " fid in ( 1, 2," before the closing step, in the
		// set's iteration order.
		for (String pk : materialPks) {
			materialSb.append(" ");
			materialSb.append(pk);
			materialSb.append(",");
		}
		// The last comma in the whole buffer becomes ")", giving " fid in ( 1, 2)"; with an empty
		// set and no comma in the prefix, lastIndexOf returns -1 and replace throws
		// StringIndexOutOfBoundsException, while a comma already in the prefix would be replaced
		// instead.
		materialSb.replace(materialSb.lastIndexOf(","), materialSb.lastIndexOf(",") + 1, ")");
		return materialSb.toString();
	}

	/**
	 * 获取物料适用组织SQL语句所需要参数
	 *
	 * @param materialValueVo 物料对应的最新版本id
	 * @param ds              需要发放使用的物料数据; closed once read
	 * @return insertParams 组装完的参数
	 */
	public static List<Object[]> getMarterialInsertCondition(MaterialValueVo materialValueVo, DataSet ds,
			Set<Long> useOrgIds) {
		// One array per matching row; rows for other materials are skipped, so the list can be
		// empty.
		List<Object[]> insertParams = new ArrayList<>();
		Object[] insertParam = null;
		for (Row row : ds) {
			// The row's fdataid is compared as a string with the value object's key, but the bound
			// fdataid is the object's value, so each matching row is written under the value id
			// instead.
			if (materialValueVo.getKey().equals(row.getString("fdataid"))) {
				// Parameter order must match the column order of the seven-column USEREG inserts,
				// such as getMaterialAllocationDataSql. The array is a SqlParameter[], so storing any
				// other type in it throws ArrayStoreException.
				insertParam = new SqlParameter[7];
				insertParam[0] = new SqlParameter("fuseorgid", Types.BIGINT, row.getLong("fuseorgid"));
				insertParam[1] = new SqlParameter("fdataid", Types.BIGINT, materialValueVo.getValue());
				insertParam[2] = new SqlParameter("fcreateorgid", Types.BIGINT, row.getLong("fcreateorgid"));
				insertParam[3] = new SqlParameter("fadminorgid", Types.BIGINT, row.getLong("fadminorgid"));
				// A null control strategy or assign flag is bound as a single space rather than as
				// null.
				insertParam[4] = new SqlParameter("fctrlstrategy", Types.VARCHAR,
						row.getString("fctrlstrategy") == null ? " " : row.getString("fctrlstrategy"));
				insertParam[5] = new SqlParameter("fisassign", Types.VARCHAR,
						row.getString("fisassign") == null ? " " : row.getString("fisassign"));
				insertParam[6] = new SqlParameter("fassignorgid", Types.BIGINT, row.getLong("fassignorgid"));
				// Side effect on the caller's set: a row with fisassign "1" and fuseorgid 300 adds
				// 300, while a null, empty or any other flag adds nothing; repeated orgs collapse
				// because it is a set.
				if (StringUtils.isNotEmpty(row.getString("fisassign")) && "1".equals(row.getString("fisassign"))) { // 分配标识为1时，将当前使用组织加到组织集合
					useOrgIds.add(row.getLong("fuseorgid"));
				}
				insertParams.add(insertParam);
			}
		}
		// The DataSet is closed only after the loop completes, so the caller must not read it
		// again.
		ds.close();
		return insertParams;
	}

	/**
	 * 获取物料适用组织停用插入必要的参数
	 *
	 * @param materialValueVo 物料对应的最新版本id
	 * @param ds              需要发放使用的物料数据; closed once read
	 * @return insertParams 组装完的参数
	 */
	public static List<Object[]> getMarterialUInsertCondition(MaterialValueVo materialValueVo, DataSet ds) {
		List<Object[]> insertParams = new ArrayList<>();
		Object[] insertParam = null;
		for (Row row : ds) {
			if (materialValueVo.getKey().equals(row.getString("fdataid"))) {
				// The order is data id first, then use org, which matches
				// getMaterialUAllocationDataSql and is the reverse of the other tables' layouts.
				insertParam = new SqlParameter[2];
				insertParam[0] = new SqlParameter("fdataid", Types.BIGINT, materialValueVo.getValue());
				insertParam[1] = new SqlParameter("fuseorgid", Types.BIGINT, row.getLong("fuseorgid"));
				insertParams.add(insertParam);
			}
		}
		ds.close();
		return insertParams;
	}

	/**
	 * 获取sql语句所需要参数
	 *
	 * @param pksMap pksMap 最新版本id-原始数据的使用组织、管理组织等相关数据
	 * @param ds     需要发放使用的物料数据; closed once read
	 * @return insertParams 组装完的参数
	 */
	public static List<Object[]> getInsertCondition(Map<?, ?> pksMap, DataSet ds, Set<Long> useOrgIds) {
		List<Object[]> insertParams = new ArrayList<>();
		Object[] insertParam = null;
		// Unlike getMarterialInsertCondition, no row is filtered out; every row yields one array.
		for (Row row : ds) {
			insertParam = new SqlParameter[7];
			insertParam[0] = new SqlParameter("fuseorgid", Types.BIGINT, row.getLong("fuseorgid"));
			// The id to bind is looked up by the string concatenation of fdataid and fcreateorgid,
			// so "1001" and "200" give the key "1001200"; the map must be keyed the same way, and
			// a missing key binds null.
			insertParam[1] = new SqlParameter("fdataid", Types.BIGINT,
					pksMap.get(row.getString("fdataid") + row.getString("fcreateorgid")));
			insertParam[2] = new SqlParameter("fcreateorgid", Types.BIGINT, row.getLong("fcreateorgid"));
			insertParam[3] = new SqlParameter("fadminorgid", Types.BIGINT, row.getLong("fadminorgid"));
			insertParam[4] = new SqlParameter("fctrlstrategy", Types.VARCHAR,
					row.getString("fctrlstrategy") == null ? " " : row.getString("fctrlstrategy"));
			insertParam[5] = new SqlParameter("fisassign", Types.VARCHAR,
					row.getString("fisassign") == null ? " " : row.getString("fisassign"));
			insertParam[6] = new SqlParameter("fassignorgid", Types.BIGINT, row.getLong("fassignorgid"));
			// Same rule as getMarterialInsertCondition: only fisassign "1" adds this row's use org
			// to the caller's set.
			if (StringUtils.isNotEmpty(row.getString("fisassign")) && "1".equals(row.getString("fisassign"))) { // 分配标识为1时，将当前使用组织加到组织集合
				useOrgIds.add(row.getLong("fuseorgid"));
			}
			insertParams.add(insertParam);
		}
		ds.close();
		return insertParams;
	}

	/**
	 * 获取sql语句所需要参数
	 *
	 * @param pksMap pksMap 最新版本id-原始数据的使用组织、管理组织等相关数据
	 * @param ds     需要发放使用的物料数据; closed once read
	 * @return insertParams 组装完的参数
	 */
	public static List<Object[]> getInsertExcCondition(Map<?, ?> pksMap, DataSet ds) {
		List<Object[]> insertParams = new ArrayList<>();
		Object[] insertParam = null;
		for (Row row : ds) {
			// Four values in the order FUSEORGID, FDATAID, FCREATEORGID, FNEWDATAID used by each
			// *ExcAllocationDataSql insert; fdataid comes from pksMap by the concatenated key,
			// while fnewdataid is read from the row itself.
			insertParam = new SqlParameter[4];
			insertParam[0] = new SqlParameter("fuseorgid", Types.BIGINT, row.getLong("fuseorgid"));
			insertParam[1] = new SqlParameter("fdataid", Types.BIGINT,
					pksMap.get(row.getString("fdataid") + row.getString("fcreateorgid")));
			insertParam[2] = new SqlParameter("fcreateorgid", Types.BIGINT, row.getLong("fcreateorgid"));
			insertParam[3] = new SqlParameter("fnewdataid", Types.BIGINT, row.getLong("fnewdataid"));
			insertParams.add(insertParam);
		}
		ds.close();
		return insertParams;
	}

	/**
	 * 物料使用发放SQL语句
	 *
	 * @return sql
	 */
	public static String getMaterialAllocationDataSql() {
		// Seven placeholders in the order filled by getMarterialInsertCondition and
		// getInsertCondition; the other USEREG getters below share this layout and change only the
		// table name.
		StringBuilder sql = new StringBuilder(
				"INSERT INTO T_BD_MATERIALUSEREG(FUSEORGID,FDATAID,FCREATEORGID,FADMINORGID,FCTRLSTRATEGY,FISASSIGN,FASSIGNORGID)VALUES(?,?,?,?,?,?,?)");
		return sql.toString();
	}

	/**
	 * 物料使用停用SQL语句
	 *
	 * @return sql
	 */
	public static String getMaterialUAllocationDataSql() {
		// Two placeholders, data id first, filled by getMarterialUInsertCondition.
		StringBuilder sql = new StringBuilder("INSERT INTO T_BD_MATERIAL_U(FDATAID,FUSEORGID)VALUES(?,?)");
		return sql.toString();
	}

	/**
	 * 存货信息使用发放
	 *
	 * @return SQL
	 */
	public static String getMaterialinvinfoAllocationDataSql() {
		StringBuilder sql = new StringBuilder(
				"INSERT INTO T_BD_MATERIALINVINFOUSEREG(FUSEORGID,FDATAID,FCREATEORGID,FADMINORGID,FCTRLSTRATEGY,FISASSIGN,FASSIGNORGID)VALUES(?,?,?,?,?,?,?)");
		return sql.toString();
	}

	/**
	 * 存货信息停用
	 *
	 * @return sql
	 */
	public static String getMaterialinvinfoExcAllocationDataSql() {
		// Four placeholders filled by getInsertExcCondition; the other EXC getters share this
		// layout.
		StringBuilder sql = new StringBuilder("INSERT INTO T_BD_MATERIALINVINFOEXC(FUSEORGID,FDATAID,FCREATEORGID,FNEWDATAID)VALUES(?,?,?,?)");
		return sql.toString();
	}

	/**
	 * 采购信息使用
	 *
	 * @return sql
	 */
	public static String getMaterialpurinfoAllocationDataSql() {
		StringBuilder sql = new StringBuilder(
				"INSERT INTO T_BD_MATERIALPURINFOUSEREG(FUSEORGID,FDATAID,FCREATEORGID,FADMINORGID,FCTRLSTRATEGY,FISASSIGN,FASSIGNORGID)VALUES(?,?,?,?,?,?,?)");
		return sql.toString();
	}

	/**
	 * 采购信息停用
	 *
	 * @return sql
	 */
	public static String getMaterialpurinfoExcAllocationDataSql() {
		StringBuilder sql = new StringBuilder("INSERT INTO T_BD_MATERIALPURINFOEXC(FUSEORGID,FDATAID,FCREATEORGID,FNEWDATAID)VALUES(?,?,?,?)");
		return sql.toString();
	}

	/**
	 * 检验方案使用
	 *
	 * @return sql
	 */
	public static String getInspectcfgAllocationDataSql() {
		StringBuilder sql = new StringBuilder(
				"INSERT INTO T_BD_INSPECT_CFGUSEREG(FUSEORGID,FDATAID,FCREATEORGID,FADMINORGID,FCTRLSTRATEGY,FISASSIGN,FASSIGNORGID)VALUES(?,?,?,?,?,?,?)");
		return sql.toString();
	}

	/**
	 * 检验方案停用
	 *
	 * @return sql
	 */
	public static String getInspectcfgExcAllocationDataSql() {
		StringBuilder sql = new StringBuilder("INSERT INTO T_BD_INSPECT_CFGEXC(FUSEORGID,FDATAID,FCREATEORGID,FNEWDATAID)VALUES(?,?,?,?)");
		return sql.toString();
	}

	/**
	 * 生产信息使用
	 *
	 * @return sql
	 */
	public static String getMaterialmftinfoAllocationDataSql() {
		StringBuilder sql = new StringBuilder(
				"INSERT INTO T_BD_MATERIALMFTINFOUSEREG(FUSEORGID,FDATAID,FCREATEORGID,FADMINORGID,FCTRLSTRATEGY,FISASSIGN,FASSIGNORGID)VALUES(?,?,?,?,?,?,?)");
		return sql.toString();
	}

	/**
	 * 生产信息停用
	 *
	 * @return sql
	 */
	public static String getMaterialmftinfoExcAllocationDataSql() {
		StringBuilder sql = new StringBuilder("INSERT INTO T_BD_MATERIALMFTINFOEXC(FUSEORGID,FDATAID,FCREATEORGID,FNEWDATAID)VALUES(?,?,?,?)");
		return sql.toString();
	}

	/** 物料成本信息使用 */
	public static String getMaterialcalinfoAllocationDataSql() {
		StringBuilder sql = new StringBuilder(
				"INSERT INTO T_BD_MATERIALCALINFOUSEREG(FUSEORGID,FDATAID,FCREATEORGID,FADMINORGID,FCTRLSTRATEGY,FISASSIGN,FASSIGNORGID)VALUES(?,?,?,?,?,?,?)");
		return sql.toString();
	}

	/** 物料成本信息停用 */
	public static String getMaterialcalinfoExcAllocationDataSql() {
		StringBuilder sql = new StringBuilder("INSERT INTO T_BD_MATERIALCALINFOEXC(FUSEORGID,FDATAID,FCREATEORGID,FNEWDATAID)VALUES(?,?,?,?)");
		return sql.toString();
	}

	/** 销售信息使用 */
	public static String getMaterialsalinfoAllocationDataSql() {
		StringBuilder sql = new StringBuilder(
				"INSERT INTO T_BD_MATERIALSALINFOUSEREG(FUSEORGID,FDATAID,FCREATEORGID,FADMINORGID,FCTRLSTRATEGY,FISASSIGN,FASSIGNORGID)VALUES(?,?,?,?,?,?,?)");
		return sql.toString();
	}

	/** 销售信息停用 */
	public static String getMaterialsalinfoExcAllocationDataSql() {
		StringBuilder sql = new StringBuilder("INSERT INTO T_BD_MATERIALSALINFOEXC(FUSEORGID,FDATAID,FCREATEORGID,FNEWDATAID)VALUES(?,?,?,?)");
		return sql.toString();
	}

	/** 计划信息使用 */
	public static String getMaterialplaninfoAllocationDataSql() {
		// The plan info tables use the T_MPDM prefix but keep the same seven-column layout.
		StringBuilder sql = new StringBuilder(
				"INSERT INTO T_MPDM_MATERIALPLANUSEREG(FUSEORGID,FDATAID,FCREATEORGID,FADMINORGID,FCTRLSTRATEGY,FISASSIGN,FASSIGNORGID)VALUES(?,?,?,?,?,?,?)");
		return sql.toString();
	}

	/** 计划信息停用 */
	public static String getMaterialplaninfoExcAllocationDataSql() {
		StringBuilder sql = new StringBuilder("INSERT INTO T_MPDM_MATERIALPLANEXC(FUSEORGID,FDATAID,FCREATEORGID,FNEWDATAID)VALUES(?,?,?,?)");
		return sql.toString();
	}

	/** 获取sql语句所需要参数物料复核后需要回填物料编码到申请单分录上 */
	public static List<Object[]> getUpdateCondition(Map<String, String> numberMap) {
		// Sized to the map because each entry yields exactly one array.
		List<Object[]> updateParams = new ArrayList<>(numberMap.size());
		Object[] updateParam = null;
		for (Map.Entry<String, String> map : numberMap.entrySet()) {
			updateParam = new SqlParameter[2];
			updateParam[0] = new SqlParameter("FFORMALMATERIALNUMBER", Types.NVARCHAR, map.getValue());
			// Map keys must parse as a long, or NumberFormatException is thrown. The order matches
			// SET ... WHERE in getAppmaterialsEntryDataSql.
			updateParam[1] = new SqlParameter("FENTRYID", Types.BIGINT, Long.parseLong(map.getKey()));
			updateParams.add(updateParam);
		}
		return updateParams;
	}

	/**
	 * 物料复核后需要回填物料编码到申请单分录上sql语句
	 *
	 * @return str
	 */
	public static String getAppmaterialsEntryDataSql() {
		// Two placeholders, the number to write and then the entry id, in the order
		// getUpdateCondition fills them.
		StringBuilder sql = new StringBuilder("UPDATE T_BD_APPMATERIALSENTRY SET FFORMALMATERIALNUMBER=? WHERE FENTRYID=?");
		return sql.toString();
	}

	/**
	 * Builds one INSERT ... SELECT that copies FDATAID and FUSEORGID pairs from table_usereg into
	 * table_u for the listed data ids, skipping ids already present in table_u or table_exc. Three
	 * ? placeholders filter table_usereg, table_u and table_exc by FUSEORGID in that order, and
	 * each needs a value. dataIds is pasted into IN(...) as text, so "101,102" gives FDATAID
	 * IN(101,102).
	 */
	public static String getUseRangeTable(String dataIds, String table_usereg, String table_u, String table_exc) {
		StringBuilder useRangeTable = new StringBuilder();
		// 获取已经分配的使用组织停用使用组织
		useRangeTable.append(" INSERT INTO ").append(table_u).append(" (FDATAID, FUSEORGID)");
		useRangeTable.append(" SELECT FDATAID AS FDATAID,FUSEORGID AS FUSEORGID FROM ").append(table_usereg)
				.append(" WHERE FUSEORGID =? ").append(" AND FDATAID IN(").append(dataIds).append(')');
		// Correlated on FDATAID: a usereg row is skipped when table_u already holds that FDATAID
		// for the second bound org.
		useRangeTable.append(" AND NOT EXISTS( SELECT ").append(table_u).append(".FDATAID FROM ").append(table_u)
				.append(" WHERE ").append(table_u).append(".FUSEORGID =?  AND ").append(table_usereg)
				.append(".FDATAID = ").append(table_u).append(".FDATAID").append(") AND NOT EXISTS( SELECT ");
		// A row is also skipped when table_exc holds that FDATAID for the third bound org; the
		// statement text ends with a semicolon.
		useRangeTable.append(table_exc).append(".FDATAID FROM ").append(table_exc).append(" WHERE ").append(table_exc)
				.append(".FUSEORGID =? ").append(" AND ").append(table_exc).append(".FDATAID =").append(table_usereg)
				.append(".FDATAID);");
		return useRangeTable.toString();
	}
}
