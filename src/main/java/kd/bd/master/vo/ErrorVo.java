/*
 * Pairs a checked record with one error kind. The checks return a list of these, one per error, so
 * a record with both a repeated number and a missing id number appears twice.
 */
package kd.bd.master.vo;

import kd.bd.master.enums.MasterUniquenessError;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 校验不通过的数据及其错误类型
 */
public class ErrorVo {
    private ExtendedDataEntity extendedDataEntity;
    private MasterUniquenessError error;

    public ErrorVo(ExtendedDataEntity extendedDataEntity, MasterUniquenessError error) {
        this.extendedDataEntity = extendedDataEntity;
        this.error = error;
    }

    public ExtendedDataEntity getExtendedDataEntity() {
        return extendedDataEntity;
    }

    public MasterUniquenessError getError() {
        return error;
    }
}
