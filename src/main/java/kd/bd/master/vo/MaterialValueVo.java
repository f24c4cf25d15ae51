/*
 * Holds a string key and a long id value, both set once in the constructor and exposed read-only.
 */
package kd.bd.master.vo;

/**
 * 模板物料id与新物料id的对应关系
 */
public class MaterialValueVo {
    private String key;
    private long value;

    public MaterialValueVo(String key, long value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public long getValue() {
        return value;
    }
}
