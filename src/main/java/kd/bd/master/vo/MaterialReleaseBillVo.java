/*
 * Carries one application's entry rows together with the proposer id. Creation makes one material
 * per entry and records the proposer as each new material's creator.
 */
package kd.bd.master.vo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料申请单：申请分录与申请人
 */
public class MaterialReleaseBillVo {
    private List<DynamicObject> datas;
    private String proposer;

    public MaterialReleaseBillVo(List<DynamicObject> datas, String proposer) {
        this.datas = datas;
        this.proposer = proposer;
    }

    public List<DynamicObject> getDatas() {
        return datas;
    }

    public String getProposer() {
        return proposer;
    }
}
