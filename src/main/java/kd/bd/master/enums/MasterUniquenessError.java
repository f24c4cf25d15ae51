/*
 * Defines the error kinds the uniqueness checks report. The create-org, name/number and person
 * name-plus-id-number cases each carry a default prompt text.
 */
package kd.bd.master.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 主数据唯一性校验的错误类型，保存与提交的提示语各一
 */
public enum MasterUniquenessError {
    ORGNOEXIST("创建组织不存在，请填写。"),
    ORGNUMBEREXIT("创建组织下编码已存在，请修改后保存。"),
    ORGNUMBEREXITSUMBIT("创建组织下编码已存在，请修改后提交。"),
    ORGNAMEEXIT("创建组织下名称已存在，请修改后保存。"),
    ORGNAMEEXITSUMBIT("创建组织下名称已存在，请修改后提交。"),
    IDCARDNOEXIST("证件号码不存在，请填写。"),
    NAMEANDIDCARDEXIT("姓名和证件号码已存在，请修改后保存。"),
    NAMEANDIDCARDEXITSUMBIT("姓名和证件号码已存在，请修改后提交。");

    private String message;

    MasterUniquenessError(String message) {
        this.message = message;
    }

    /**
     * Loads localized text under the key MasterUniquenessError_ plus the constant name in
     * bd-master-business, with the stored text as default, so renaming a constant changes its key.
     */
    public String getMessage() {
        return ResManager.loadKDString(message, "MasterUniquenessError_" + name(), "bd-master-business");
    }
}
