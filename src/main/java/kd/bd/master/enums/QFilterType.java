/*
 * Tells queryDuplicatedData whether to match stored records by name or by number.
 */
package kd.bd.master.enums;

/**
 * 已存在数据的查询方式：按名称或按编码
 */
public enum QFilterType {
    ExitNAME, EXITNUMBER
}
